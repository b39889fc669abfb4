/*
 * Contract for registering Listener objects and publishing a named event with an optional value to
 * them.
 */
package com.zalrebex.zangi.core.util

interface Broadcaster {
    fun register(listener: Listener)
    fun publish(event: String, value: Any?)
}
