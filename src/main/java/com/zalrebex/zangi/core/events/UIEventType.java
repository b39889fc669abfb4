/*
 * Call events in the form the call screen receives them. There is no INPROGRESS or EARLY_MEDIA,
 * and CLOSE_ANSWERING is split by call direction.
 */
package com.zalrebex.zangi.core.events;

/**
 * Call events as the call screen sees them (ZangiUIEventArgs.getEventType()).
 */
public enum UIEventType {
    /**
     * ZangiUIEventArgs parcels these constants by ordinal, so inserting or reordering one changes
     * what a parcelled event decodes to.
     */
    CONNECTED,
    INCOMING,
    OUTGOING,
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
    TERMINATED,
    TERMWAIT,
    LOCAL_RESUME_OK,
    BUSY,
    NOCREDIT,
    POOR_CONNECTION,
    VIDEO_ON,
    RESULT_CALL,
    REQUEST_TIME_OUT,
    CLOSE_ANSWERING_OUTGOING,
    CLOSE_ANSWERING_INCOMING,
    FAILED,
    CLOSE_CALL_RESULT,
    MEDIA_UPDATED
}
