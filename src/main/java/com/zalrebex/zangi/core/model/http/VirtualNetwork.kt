/*
 * Describes one virtual network by nickname, description and id, all nullable.
 */
package com.zalrebex.zangi.core.model.http

data class VirtualNetwork(val nickname: String?, val description: String?, val networkId: Long?)
