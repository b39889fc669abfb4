package com.zalrebex.zangi.core.common

import android.os.Handler
import android.os.Looper

/**
 * The app's own event bus. Observers are kept per owner and event; an event posted off the main
 * thread is delivered on the main thread. EventCenter.EventBus, core.common.EventBus and the
 * method names add/register/subscribe, remove/unregister/unsubscribe and post/postEvent/sendEvent
 * all reach this one bus. Events are matched by their name, so EventName, EventType and
 * EventBus.EventName constants of the same name are the same event.
 */
object EventCenter {

    enum class EventName {
        CONVERSATION_CHANGED,
        CONVERSATION_BADGES_CHANGED,
        CONVERSATION_DELETED,
        UPDATE_ALL_CONVERSATIONS,
        CONNECTION_STATUS_CHANGED,
        MUTE_CHANGED,
        GROUP_CHANGED,
        GROUP_IMAGE_CHANGED,
        GROUP_AVATAR_CHANGED,
        CONTACT_LIST_CHANGED,
        CONTACT_CHANGED,
        PROFILE_CHANGED,
        REMOVE_BITMAP_FROM_CACHE,
        UPDATE_RECENT_ITEM,
        REGISTRATION_EVENT,
        MISSED_NOTIFICATION,
        GIF_OPENED,
        CREATE_TRANSFER_ID,
        FILE_DELETED,
        ADD_FAVORITE,
        CALL_CLOSED,
        BECOME_BACKGROUND,
        ACTION_UI_EVENT
    }

    /** The same events under the name some callers use. */
    enum class EventType {
        CREATE_TRANSFER_ID,
        FILE_DELETED,
        ADD_FAVORITE
    }

    private class Entry(val owner: Any, val event: String, val callback: (Any?) -> Unit)

    private val entries = ArrayList<Entry>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun addObserver(owner: Any, event: Enum<*>, callback: (Any?) -> Unit) {
        synchronized(entries) {
            entries.add(Entry(owner, event.name, callback))
        }
    }

    @JvmStatic
    fun register(owner: Any, event: Enum<*>, callback: (Any?) -> Unit) = addObserver(owner, event, callback)

    @JvmStatic
    fun subscribe(owner: Any, event: Enum<*>, callback: (Any?) -> Unit) = addObserver(owner, event, callback)

    /** Adds one callback for each of the given events. */
    @JvmStatic
    fun registerAll(owner: Any, callback: (Any?) -> Unit, events: Array<out Enum<*>>) {
        for (event in events) {
            addObserver(owner, event, callback)
        }
    }

    /** Removes every callback the owner added. */
    @JvmStatic
    fun removeObserver(owner: Any) {
        synchronized(entries) {
            entries.removeAll { it.owner === owner }
        }
    }

    /** Removes the owner's callbacks for one event. */
    @JvmStatic
    fun removeObserver(owner: Any, event: Enum<*>) {
        synchronized(entries) {
            entries.removeAll { it.owner === owner && it.event == event.name }
        }
    }

    @JvmStatic
    fun unregister(owner: Any) = removeObserver(owner)

    @JvmStatic
    fun unsubscribe(owner: Any) = removeObserver(owner)

    @JvmStatic
    fun unsubscribe(owner: Any, event: Enum<*>) = removeObserver(owner, event)

    @JvmStatic
    fun unsubscribeAll(owner: Any) = removeObserver(owner)

    /** Delivers data to every callback of the event, on the main thread. */
    @JvmStatic
    fun post(event: Enum<*>, data: Any?) {
        val callbacks = synchronized(entries) {
            entries.filter { it.event == event.name }
        }
        if (callbacks.isEmpty()) {
            return
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callbacks.forEach { it.callback(data) }
        } else {
            // A callback removed before the delivery runs (its screen closed meanwhile) is not called.
            mainHandler.post { callbacks.filter { synchronized(entries) { entries.contains(it) } }.forEach { it.callback(data) } }
        }
    }

    @JvmStatic
    fun postEvent(event: Enum<*>, data: Any?) = post(event, data)

    @JvmStatic
    fun sendEvent(event: Enum<*>, data: Any?) = post(event, data)

    /** The bus under the name EventCenter.EventBus. */
    object EventBus {
        @JvmStatic
        fun addObserver(owner: Any, event: Enum<*>, callback: (Any?) -> Unit) = EventCenter.addObserver(owner, event, callback)

        @JvmStatic
        fun register(owner: Any, event: Enum<*>, callback: (Any?) -> Unit) = EventCenter.addObserver(owner, event, callback)

        @JvmStatic
        fun subscribe(owner: Any, event: Enum<*>, callback: (Any?) -> Unit) = EventCenter.addObserver(owner, event, callback)

        @JvmStatic
        fun registerAll(owner: Any, callback: (Any?) -> Unit, events: Array<out Enum<*>>) = EventCenter.registerAll(owner, callback, events)

        @JvmStatic
        fun removeObserver(owner: Any) = EventCenter.removeObserver(owner)

        @JvmStatic
        fun removeObserver(owner: Any, event: Enum<*>) = EventCenter.removeObserver(owner, event)

        @JvmStatic
        fun unregister(owner: Any) = EventCenter.removeObserver(owner)

        @JvmStatic
        fun unsubscribe(owner: Any, event: Enum<*>) = EventCenter.removeObserver(owner, event)

        @JvmStatic
        fun unsubscribeAll(owner: Any) = EventCenter.removeObserver(owner)

        @JvmStatic
        fun post(event: Enum<*>, data: Any?) = EventCenter.post(event, data)

        @JvmStatic
        fun postEvent(event: Enum<*>, data: Any?) = EventCenter.post(event, data)
    }
}
