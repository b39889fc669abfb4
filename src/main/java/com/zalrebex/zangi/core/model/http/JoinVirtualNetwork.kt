/*
 * Wraps the id of the network to join; the id may be null.
 */
package com.zalrebex.zangi.core.model.http

data class JoinVirtualNetwork(val networkId: Long?)
