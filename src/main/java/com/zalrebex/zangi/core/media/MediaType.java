package com.zalrebex.zangi.core.media;

/**
 * Media of a call session.
 */
public enum MediaType {
    NONE,
    AUDIO,
    VIDEO,
    AUDIO_VIDEO;

    /** True for a call that carries audio or video, i.e. a voice or video call. */
    public static boolean isAudioVideo(MediaType type) {
        return type == AUDIO || type == VIDEO || type == AUDIO_VIDEO;
    }
}
