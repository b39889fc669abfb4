package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

/**
 * The engine's signalling connection: whether it is signed in, and how long a call screen waits
 * for it (first phase: the "connecting" notice; second phase: the call gives up).
 */
public class SignallingService {

    static final long FIRST_CHECK_PHASE_MS = 5000;
    static final long SECOND_CHECK_PHASE_MS = 15000;

    private static final SignallingService instance = new SignallingService();

    private SignallingService() {
    }

    public static SignallingService getInstance() {
        return instance;
    }

    public boolean isConnected() {
        return ZangiWrapper.isRegistered();
    }

    public Boolean getConnectionStatus() {
        return isConnected();
    }

    public boolean hasFirstCheckPhase() {
        return FIRST_CHECK_PHASE_MS > 0;
    }

    public long getFirstCheckPhaseActualDuration() {
        return FIRST_CHECK_PHASE_MS;
    }

    public long getSecondCheckPhaseActualDuration() {
        return SECOND_CHECK_PHASE_MS;
    }
}
