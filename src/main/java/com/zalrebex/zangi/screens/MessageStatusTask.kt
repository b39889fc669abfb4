package com.zalrebex.zangi.screens

import com.zalrebex.zangi.data.cache.CacheImpl

internal class MessageStatusTask(private val entry: CacheImpl.Entry) : Runnable {
    override fun run() {
        // This is skipped silently when the conversation fragment is no longer referenced.
        val fragment = ConversationManager.getConversationFragmentRef()?.get()
        fragment?.onRecordStateChanged(entry)
    }
}
