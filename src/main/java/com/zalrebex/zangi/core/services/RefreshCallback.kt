/*
 * Declares one callback, onRefresh, that implementers run when notified of a refresh.
 */
package com.zalrebex.zangi.core.services

interface RefreshCallback {
    fun onRefresh()
}
