package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;

/**
 * The messaging side that ServiceRegistry hands built messages to: store, send, refresh the chat.
 * Implemented by core.services.impl.MessagingService.
 */
public interface MessageSender {

    /** Stores a new outgoing message in its conversation. */
    void addMessage(ZangiMessage message);

    /** Sends a stored message through the engine. */
    void sendMessage(ZangiMessage message);

    /** Tells the open chat screen that the message changed. */
    void refreshMessage(ZangiMessage message);
}
