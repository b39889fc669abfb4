package com.zalrebex.zangi.core.events;

/**
 * Why a call ended on the error screen.
 */
public enum CallEventReason {
    NOT_FOUND
}
