package com.zalrebex.zangi.core.common

/**
 * The app's event bus under the name core.common.EventBus (not greenrobot's): every call goes to
 * EventCenter, so an event posted here reaches observers added there and the other way round.
 */
class EventBus private constructor() {

    /** The events this name's callers use; matched to EventCenter.EventName by name. */
    enum class EventName {
        ADD_FAVORITE,
        CONTACT_LIST_CHANGED
    }

    fun addObserver(owner: Any, event: Enum<*>, callback: (Any?) -> Unit) = EventCenter.addObserver(owner, event, callback)

    fun removeObserver(owner: Any) = EventCenter.removeObserver(owner)

    fun post(event: Enum<*>, data: Any?) = EventCenter.post(event, data)

    companion object {
        @JvmField
        val INSTANCE = EventBus()
    }
}
