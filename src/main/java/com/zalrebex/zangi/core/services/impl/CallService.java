package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.events.SignalEvent;
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangi.core.model.recent.CallStatus;
import com.zalrebex.zangi.core.signal.SignalState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The call (AV) service: hands the engine's call events to its listeners (ConversationManager),
 * keeps the call's audio state (call audio mode once connected, the microphone mute) and writes
 * each ended call to the call log.
 */
public class CallService {

    private final List<ServiceEventListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean muted;

    public void addListener(ServiceEventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** A call event of the engine: the call's own upkeep first, then every listener hears it. */
    public void dispatchInviteEvent(ZangiInviteEventArgs args, int ctxId) {
        SignalState session = SignalState.getSession(args.getSessionId());
        if (session != null) {
            onCallEvent(session, args.getEventType());
        }
        for (ServiceEventListener listener : listeners) {
            listener.onInviteEventPosted(args, ctxId);
        }
    }

    private void onCallEvent(SignalState session, SignalEvent event) {
        switch (event) {
            case CONNECTED:
                ZangiEngine.getInstance().getMediaService().setAudioModeActive(true);
                if (muted) {
                    muteMicrophone(true);
                }
                break;
            default:
                if (event.isCallEnd()) {
                    logCall(session);
                }
                break;
        }
    }

    /** An incoming call never answered is missed; an answered one is logged from its connection on. */
    private static void logCall(SignalState session) {
        long end = System.currentTimeMillis();
        long start = end - session.getCallDuration();
        CallStatus status;
        if (session.isIncoming()) {
            status = session.isAccepted() ? CallStatus.INCOMING : CallStatus.MISSED;
        } else {
            status = CallStatus.OUTGOING;
        }
        ZangiEngine.getInstance().getRecentService().addCall(status, session.getRemoteNumber(), null, start, end, session.getCallId());
    }

    // ---- sounds

    public void setInCallSound(int rawRes) {
        ZangiEngine.getInstance().getSoundService().setInCallSound(rawRes);
    }

    public void setInCallRingtone(int rawRes) {
        setInCallSound(rawRes);
    }

    // ---- state

    /** True while a call is answered and not yet ended. */
    public boolean isCallActive() {
        return SignalState.isCallActive();
    }

    public boolean isRinging() {
        return ZangiEngine.getInstance().getSoundService().isRinging();
    }

    // ---- mute

    /** Mutes (or unmutes) the device microphone. */
    public void muteMicrophone(boolean mute) {
        ZangiApplication.getAudioManager().setMicrophoneMute(mute);
    }

    /** Keeps the mute for the call: a call that connects later starts with the microphone muted. */
    public void applyMute(boolean mute) {
        muted = mute;
    }
}
