/*
 * Relays native engine callbacks into the app. Registration changes and call events become
 * broadcasts limited to this package, carrying ZangiEventArgs under EXTRA_ARGS. Message
 * acknowledgements and incoming messages go straight to MessagingService. An incoming call creates
 * a SignalState session, and later call events for session ids with no session are dropped. When
 * an incoming call that was never accepted ends, a missed-call broadcast with the remote number
 * and the time follows the call-event broadcast.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.events.RegistrationEventType;
import com.zalrebex.zangi.core.events.SignalEvent;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.signal.SignalState;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.receivers.MissedPushNotificationReceiver;

import java.text.DateFormat;
import java.util.Date;

/**
 * Takes what the native engine reports and passes it on: registration and call events as the
 * app's broadcasts (received by NativeService's receivers), messages to the messaging service,
 * and an unanswered incoming call as a missed call.
 */
public final class NativeEngineBridge implements ZangiWrapper.EngineCallback {

    /**
     * Created when the class loads; getInstance always returns this one object.
     */
    private static final NativeEngineBridge instance = new NativeEngineBridge();

    private NativeEngineBridge() {
    }

    public static NativeEngineBridge getInstance() {
        return instance;
    }

    private static void broadcast(String action, ZangiEventArgs args) {
        Context context = ZangiApplication.getContext();
        Intent intent = new Intent(action);
        // Limits delivery to receivers inside this app's own package.
        intent.setPackage(context.getPackageName());
        intent.putExtra(ZangiEventArgs.EXTRA_ARGS, args);
        context.sendBroadcast(intent);
    }

    @Override
    public void onRegistrationEvent(RegistrationEventType type) {
        broadcast(ZangiRegistrationEventArgs.ACTION_REGISTRATION_CHANGED, new ZangiRegistrationEventArgs(type));
    }

    @Override
    public void onMessageAcknowledged(String msgId, String to) {
        MessagingService.getInstance().onMessageDelivered(msgId, to);
    }

    @Override
    public void onMessageReceived(String msgId, String from, String to, String body, boolean group, long time) {
        MessagingService.getInstance().onIncomingMessage(msgId, from, to, body, group, time);
    }

    @Override
    public void onIncomingCall(String sessionId, String from, boolean video) {
        // The session is created before the broadcast so its media type, taken from the video
        // flag, can go into the event.
        SignalState session = SignalState.createIncomingSession(sessionId, from, video);
        broadcast(ZangiInviteEventArgs.ACTION_INVITE_EVENT, new ZangiInviteEventArgs(sessionId, SignalEvent.INCOMING, session.getMediaType(), from));
    }

    @Override
    public void onCallEvent(String sessionId, SignalEvent event, String extra) {
        SignalState session = SignalState.getSession(sessionId);
        // No SignalState for this id, so no call-event or missed-call broadcast is sent.
        if (session == null) {
            return;
        }
        broadcast(ZangiInviteEventArgs.ACTION_INVITE_EVENT, new ZangiInviteEventArgs(sessionId, event, session.getMediaType(), extra));
        // The ordinary call event is broadcast first; a missed call also needs the session to be
        // incoming and unaccepted, and the event to end the call.
        if (session.isIncoming() && !session.isAccepted() && event.isCallEnd()) {
            Context context = ZangiApplication.getContext();
            Intent missed = new Intent(AppConstants.missedPushNotifyAction);
            missed.setPackage(context.getPackageName());
            missed.putExtra(MissedPushNotificationReceiver.EXTRA_NUMBER, session.getRemoteNumber());
            // Formats only the current local time, in the default locale's short style, taken when
            // the end event arrives.
            missed.putExtra(MissedPushNotificationReceiver.EXTRA_DATE, DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()));
            context.sendBroadcast(missed);
        }
    }
}
