package com.zalrebex.zangi.interfaces

/**
 * Implemented by the conversation screen: tells how wide a message row may be drawn.
 */
interface ConversationListenerA {
    fun getContentWidth(): Int
}
