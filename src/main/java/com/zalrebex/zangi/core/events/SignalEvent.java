package com.zalrebex.zangi.core.events;

/**
 * Call session events reported by the engine (ZangiInviteEventArgs.getEventType()).
 */
public enum SignalEvent {
    CONNECTED,
    INCOMING,
    OUTGOING,
    INPROGRESS,
    RINGING,
    INFO,
    OTHER,
    UNAVAILABLE,
    SERVER_FAILURE,
    NO_AUDIO,
    AUDIO,
    NOT_FOUND,
    INCOMPLETEADDRESS,
    REMOTE_HOLD,
    REMOTE_RESUME,
    LOCAL_HOLD_OK,
    TERMWAIT,
    TERMINATED,
    LOCAL_RESUME_OK,
    BUSY,
    NOCREDIT,
    POOR_CONNECTION,
    VIDEO_ON,
    RESULT_CALL,
    REQUEST_TIME_OUT,
    CLOSE_ANSWERING,
    FAILED,
    CLOSE_CALL_RESULT,
    EARLY_MEDIA,
    MEDIA_UPDATED
}
