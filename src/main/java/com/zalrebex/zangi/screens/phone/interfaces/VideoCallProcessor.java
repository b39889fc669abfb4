package com.zalrebex.zangi.screens.phone.interfaces;

/** Follows video changes of a call: the phrase of MEDIA_UPDATED ("true" = video on) and of POOR_CONNECTION. */
public interface VideoCallProcessor {
    void processVideoCall(String phrase);

    void processVideoCallConnection(String phrase);
}
