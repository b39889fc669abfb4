package com.zalrebex.zangi.record.impl;

/**
 * The voice-message states the record service reports: recording, or not; playing a recording, or
 * stopped.
 */
public final class RecordStates {

    private RecordStates() {
    }

    public enum PlayRecordState {
        RECORDING,
        STOP_RECORDING,
        IN_PLAY,
        STOPED_PLAY
    }
}
