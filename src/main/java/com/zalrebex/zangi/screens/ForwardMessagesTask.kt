/*
 * Forwards each queued message to one jid through ConversationManager.forwardMessage with the same
 * flag, then empties the list and notifies the callback.
 */
package com.zalrebex.zangi.screens

import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.model.sms.ZangiMessage

import java.util.ArrayList

internal class ForwardMessagesTask(
    private val messages: ArrayList<ZangiMessage>,
    private val jid: String,
    private val flag: Boolean,
    private val callback: ConversationManager.ForwardCallback?
) : Runnable {

    override fun run() {
        Logger.d(ConversationManager.TAG, "FORWARD -> forwardMessage is Async Task")
        for (message in messages) {
            ConversationManager.forwardMessage(jid, message, flag)
        }
        // This clears the caller's own list object, so running the same task again forwards
        // nothing.
        messages.clear()
        callback?.onForwarded()
    }
}
