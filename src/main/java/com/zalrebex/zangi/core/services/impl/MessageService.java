/*
 * Every default method fetches its service from ZangiEngine.getInstance() at call time rather than
 * holding a reference, so an implementer needs no setup. The screen's requests flow through these
 * defaults to MessagingService, which then reports back through the abstract callbacks. Sticker
 * and location sends depend on the implementer's getCurrentConversation and do nothing while it
 * returns null.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Context;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.sms.ConversationMember;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The chat screen's side of the messaging service (ConversationPresenter implements it): the
 * messaging service reports message and conversation changes through it, and the screen sends
 * through it. The default methods hand the screen's requests to the engine's services.
 */
public interface MessageService {

    // ---- reported by the messaging service

    void requestAvatar(String key);

    void avatarLoaded(String key);

    void updateConversationWithMessage(ZangiMessage message);

    /**
     * Both ids come with the chat jid, so a shown message can be found by its old id and re-keyed.
     */
    void messageIdChanged(String jid, String oldMsgId, String newMsgId);

    void messageRemoved(String msgId);

    void messageDeleted(ZangiMessage message);

    void messageFailed(ZangiMessage message);

    void registrationEvent(ZangiRegistrationEventArgs args);

    /**
     * Reports a transfer stage for msgId; state takes one of
     * ConnectionService.ConnectionEventType's values.
     */
    void messageStateChanged(ConnectionService.ConnectionEventType state, int code, String msgId);

    void historyCleared();

    void conversationChanged(SmsConversation conversation, String action);

    void onlineStatusChanged(InstantMessage onlineStatus);

    void unreadCountChanged(int unreadCount);

    void messageRead(ZangiMessage message);

    void deliveryChanged(boolean success, ZangiMessage message);

    void messageReceived(ZangiMessage message);

    void groupMembersChanged(String jid, List<ConversationMember> members);

    void messageResent(ZangiMessage message);

    // ---- asked by the chat screen

    void sendMessagesSeen(String jid);

    void sendReadStatus(boolean sendRead, String to);

    ZangiMessage createLocationMessage(String location, boolean isNeedSubmit, String msg, ZangiMessage replyMessage);

    ZangiMessage createImageMessage(String imagePath, String compType, String to, boolean isNeedSubmit,
                                    Map<String, Integer> ids, ZangiMessage replyMessage, boolean sendGeoLocation);

    SmsConversation getConversationByNumber(String number);

    /**
     * The callback is a Kotlin function type taking a String and returning Unit.
     */
    void setIncompleteText(SmsConversation conversation, CharSequence text, Function1<? super String, Unit> callback);

    /**
     * timestamp is a boxed Long, so it may be passed as null.
     */
    List<ZangiMessage> getMessages(String jid, int rowIndex, int pageSize, Long timestamp);

    int getMessagesCount(String to);

    SmsConversation getCurrentConversation();

    ZangiMessage getLastMessage(String to);

    void updateConversation(SmsConversation conversation);

    void sendImageMessage(ZangiMessage message, String phone, Context context, ZangiMessage replyMessage);

    void sendLocationMessage(ZangiMessage message, ZangiMessage replyMessage);

    void sendMessageByKey(String key, boolean active, ZangiMessage replyMessage);

    // ---- the engine's services, and requests handed to them

    default ConfigurationService configStorage() {
        return ZangiEngine.getInstance().getConfigurationService();
    }

    default SoundService soundService() {
        return ZangiEngine.getInstance().getSoundService();
    }

    default MessagingService messagingService() {
        return ZangiEngine.getInstance().getMessagingService();
    }

    default StorageService storageService() {
        return ZangiEngine.getInstance().getStorageService();
    }

    /**
     * This and the next three methods forward unchanged to the messaging service.
     */
    default int getUnreadCount(String jid) {
        return messagingService().getUnreadCount(jid);
    }

    default void requestOnlineStatus(String jid) {
        messagingService().requestOnlineStatus(jid);
    }

    default void deleteConversation(SmsConversation conversation) {
        messagingService().deleteConversation(conversation);
    }

    default ZangiMessage getMessageById(String msgId) {
        return messagingService().getMessageById(msgId);
    }

    /** Sends the sticker whose info is key to the current chat. */
    default void sendKeyedMessage(String key, boolean isGroup, ZangiMessage replyMessage) {
        // With no current conversation the sticker is not sent and nothing reports it; the chat
        // jid comes from the implementer's getCurrentConversation.
        SmsConversation conversation = getCurrentConversation();
        if (conversation != null) {
            messagingService().sendSticker(conversation.getConversationJid(), key, isGroup, replyMessage);
        }
    }

    default void sendLocationMessage(String location, boolean isGroup, String text, ZangiMessage replyMessage) {
        // Same rule as sendKeyedMessage: without a current conversation the location is dropped.
        SmsConversation conversation = getCurrentConversation();
        if (conversation != null) {
            messagingService().sendLocation(conversation.getConversationJid(), location, isGroup, text, replyMessage);
        }
    }

    default void sendMediaMessage(ZangiMessage message, String path, Context context, ZangiMessage replyMessage) {
        // A null path leaves the message's existing file path in place.
        if (path != null) {
            message.setFilePath(path);
        }
        messagingService().sendMediaMessage(message, replyMessage);
    }

    /**
     * ConnectionService.sendMessage ends in the same sendMessage call, but it reaches
     * MessagingService through getInstance() rather than through the engine.
     */
    default void sendMessage(ZangiMessage message, ZangiMessage replyMessage) {
        messagingService().sendMessage(message, replyMessage);
    }

    default void sendTextMessage(String jid, String text, String email, boolean isGroup, Map<String, Integer> info,
                                 ZangiMessage replyMessage, boolean outgoingSms) {
        messagingService().sendTextMessage(jid, text, email, isGroup, info, replyMessage, outgoingSms);
    }

    default void syncConversation(String jid) {
        messagingService().syncConversation(jid);
    }

    /**
     * The argument order flips: updateState takes composing first, while setComposing takes the
     * jid first.
     */
    default void updateState(boolean composing, String jid) {
        messagingService().setComposing(jid, composing);
    }
}
