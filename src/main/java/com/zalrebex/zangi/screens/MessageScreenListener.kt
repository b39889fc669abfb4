/*
 * Declares the callbacks through which a message screen is told about incoming, sent, updated,
 * read, failed, deleted and resent messages, and about conversation status, delivery, avatars,
 * unread counts, group membership, service errors and registration events. No implementation or
 * caller appears here, so the order and threads in which these calls arrive are set by whoever
 * drives the listener.
 */
package com.zalrebex.zangi.screens

import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs
import com.zalrebex.zangi.core.model.sms.InstantMessage
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ConnectionService

interface MessageScreenListener {
    fun onMessageReceived(message: InstantMessage)

    fun onOnlineStatusReceived(message: InstantMessage)

    fun onMessageSent(message: ZangiMessage)

    /**
     * The updated message may be null, while the packet id it previously had is always given.
     */
    fun onMessageUpdated(message: ZangiMessage?, oldPacketId: String)

    fun onStatusChanged(conversation: SmsConversation, status: String)

    /**
     * Reports a connection service failure of the given event type, together with an integer
     * message id and a result string.
     */
    fun onServiceError(type: ConnectionService.ConnectionEventType, messageId: Int, result: String)

    /**
     * Both the old and the new message ids are passed so existing references can be remapped.
     */
    fun onMessageIdChanged(jid: String?, oldMsgId: String, newMsgId: String)

    fun onDeliveryChanged(pending: Boolean, m: ZangiMessage)

    fun onAvatarLoaded(id: String?)

    fun onMessageRead(zangiMessage: ZangiMessage)

    fun onMessageRemoved(msgId: String)

    fun onClearHistory()

    fun onMessageFailed(zangiMessage: ZangiMessage)

    fun onMessageDeleted(zangiMessage: ZangiMessage)

    fun onMessageResent(zangiMessage: ZangiMessage)

    fun onUnreadCountChanged(unreadCount: Int)

    fun onGroupMembersChanged()

    fun onRegistrationEvent(args: ZangiRegistrationEventArgs?)
}
