package com.zalrebex.zangi.core.signal;

/**
 * Call-count questions asked by the chat screen; answered from the live call sessions.
 */
public final class CallingSignal {
    private CallingSignal() {
    }

    public static boolean isInCall() {
        return SignalState.hasActiveCall();
    }

    public static int getCallCount() {
        return SignalState.getSessionCount();
    }
}
