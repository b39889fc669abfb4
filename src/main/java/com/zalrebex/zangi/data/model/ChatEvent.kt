package com.zalrebex.zangi.data.model

/**
 * Events about the open chat that ConversationManager relays to the conversation screen.
 */
class ChatEvent {
    enum class Type {
        COMPOSING,
        STOPPED_COMPOSING
    }
}
