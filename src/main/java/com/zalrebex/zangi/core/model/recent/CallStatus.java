package com.zalrebex.zangi.core.model.recent;

/**
 * How a call in the call log went; stored as its ordinal (recents.status).
 */
public enum CallStatus {
    OUTGOING,
    INCOMING,
    MISSED,
    CANCELED,
    ZANGI_OUT,
    CALLBACK
}
