/*
 * Hands a play-record state to the conversation fragment if ConversationManager's weak reference
 * still holds one; otherwise it does nothing.
 */
package com.zalrebex.zangi.screens

import com.zalrebex.zangi.record.impl.RecordStates

internal class MessageStatusTask(private val entry: RecordStates.PlayRecordState) : Runnable {
    override fun run() {
        val fragment = ConversationManager.getConversationFragmentRef()?.get()
        fragment?.onRecordStateChanged(entry)
    }
}
