package com.zalrebex.zangi.record.impl;

/**
 * The voice-message states the record service reports: recording, or not; playing a recording, or
 * stopped. The screens name the one state type under several names (State, PlayState,
 * PlaybackState here, RecordPlayer.PlayState, RecordServiceImpl.RecordState,
 * AudioRecorder.State); each of those holds the same values of {@link PlayRecordState}.
 */
public final class CacheImpl {

    private CacheImpl() {
    }

    public enum PlayRecordState {
        RECORDING,
        STOP_RECORDING,
        IN_PLAY,
        STOPED_PLAY
    }

    public static final class State {
        public static final PlayRecordState RECORDING = PlayRecordState.RECORDING;
        public static final PlayRecordState STOP_RECORDING = PlayRecordState.STOP_RECORDING;
        public static final PlayRecordState IN_PLAY = PlayRecordState.IN_PLAY;
        public static final PlayRecordState STOPED_PLAY = PlayRecordState.STOPED_PLAY;

        private State() {
        }
    }

    public static final class PlayState {
        public static final PlayRecordState IN_PLAY = PlayRecordState.IN_PLAY;
        public static final PlayRecordState STOPED_PLAY = PlayRecordState.STOPED_PLAY;

        private PlayState() {
        }
    }

    public static final class PlaybackState {
        public static final PlayRecordState IN_PLAY = PlayRecordState.IN_PLAY;
        public static final PlayRecordState STOPED_PLAY = PlayRecordState.STOPED_PLAY;

        private PlaybackState() {
        }
    }
}
