/*
 * Receiver of events published through Broadcaster, given the event name and an optional value.
 */
package com.zalrebex.zangi.core.util

interface Listener {
    fun onEvent(event: String, value: Any?)
}
