/*
 * Refreshes the conversation fragment's play items and then its voice play state. The weak
 * reference is read again before each call.
 */
package com.zalrebex.zangi.screens

internal object SmsRefreshAllTask : Runnable {
    override fun run() {
        val fragment = ConversationManager.getConversationFragmentRef()?.get()
        fragment?.refreshPlayItems()
        val fragmentAgain = ConversationManager.getConversationFragmentRef()?.get()
        fragmentAgain?.updatePlayVoiceState()
    }
}
