package com.zalrebex.zangi.core.signal;

/**
 * State names of a call session (SignalState.getState()).
 */
public final class SignalTypes {
    private SignalTypes() {
    }

    public enum ContactLabelType {
        NONE,
        INCOMING,
        OUTGOING,
        RINGING,
        INCALL,
        TERMINATED
    }
}
