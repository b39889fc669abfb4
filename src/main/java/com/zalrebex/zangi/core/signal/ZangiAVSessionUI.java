package com.zalrebex.zangi.core.signal;

/**
 * The call screen's view of a call session, taken when a call event is handed to the screen.
 */
public class ZangiAVSessionUI {
    private final String sessionId;
    private final String number;
    private final long callDuration;
    private final boolean audioStarted;
    private final boolean accepted;
    private final boolean incoming;

    ZangiAVSessionUI(SignalState session) {
        sessionId = session.getSessionId();
        number = session.getRemoteNumber();
        callDuration = session.getCallDuration();
        audioStarted = session.hasAudio();
        accepted = session.isAccepted();
        incoming = session.isIncoming();
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getNumber() {
        return number;
    }

    /** Milliseconds since the call was connected, 0 for a call never connected. */
    public long getCallDuration() {
        return callDuration;
    }

    public boolean isAudioStarted() {
        return audioStarted;
    }

    /** A failure screen is shown for an outgoing call that never got through. */
    public boolean shouldShowFailure() {
        return !accepted && !incoming;
    }

    /** An unanswered call closes on timeout without showing a failure. */
    public boolean shouldCloseOnTimeout() {
        return !accepted;
    }
}
