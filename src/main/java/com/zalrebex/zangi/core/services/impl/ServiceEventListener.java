package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

/**
 * What the engine reports to the app's UI side (ConversationManager), added with
 * MessagingService.addListener.
 */
public interface ServiceEventListener {

    /** True when messages of this chat are being looked at (no notification is needed). */
    boolean isAllowedJid(String jid);

    void onContactUpdated(String msgId);

    void onMessageNotification(MsgNotification notification, ZangiMessage message);

    void onRegistrationEvent(ZangiRegistrationEventArgs args);

    void onInviteEventPosted(ZangiInviteEventArgs args, int ctxId);

    void onNetworkChanged(ZangiNetworkChangeEventArgs args);

    void onServiceError(String error, String errorType, String errorReason);
}
