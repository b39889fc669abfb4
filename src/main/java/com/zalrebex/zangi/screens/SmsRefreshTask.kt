/*
 * Asks the conversation fragment, if it is still referenced, to update its background.
 */
package com.zalrebex.zangi.screens

internal object SmsRefreshTask : Runnable {
    override fun run() {
        val fragment = ConversationManager.getConversationFragmentRef()?.get()
        fragment?.updateBackground()
    }
}
