/*
 * Holds a single leave flag, which may be true, false or null.
 */
package com.zalrebex.zangi.core.model.http

data class LeaveVirtualNetwork(val leave: Boolean?)
