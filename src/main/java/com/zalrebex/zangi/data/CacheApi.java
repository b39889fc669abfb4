package com.zalrebex.zangi.data;

/**
 * The engine's data store as the invite handler reaches it.
 */
public interface CacheApi {

    /** Removes the "contact is calling / wants to join" notification. */
    void cancelIncomingCallNotification();
}
