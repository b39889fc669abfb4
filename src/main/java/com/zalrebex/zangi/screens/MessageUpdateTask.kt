/*
 * Asks the conversation fragment, while it is still referenced, to redraw the item for one
 * message; otherwise it does nothing.
 */
package com.zalrebex.zangi.screens

import com.zalrebex.zangi.core.model.sms.ZangiMessage

internal class MessageUpdateTask(private val message: ZangiMessage) : Runnable {
    override fun run() {
        val fragment = ConversationManager.getConversationFragmentRef()?.get()
        fragment?.updateMessageItem(message)
    }
}
