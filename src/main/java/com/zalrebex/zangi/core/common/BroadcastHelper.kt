package com.zalrebex.zangi.core.common

import android.content.Intent

/**
 * Sends the app's in-process broadcasts: the intent goes out on the app's event bus (EventCenter)
 * as the event of the same name.
 */
object BroadcastHelper {

    enum class Action {
        ACTION_UI_EVENT
    }

    @JvmStatic
    fun sendBroadcast(action: Action, intent: Intent) {
        intent.action = "com.x2one.flow." + action.name
        EventCenter.post(action, intent)
    }
}
