package com.zalrebex.zangi.core.services.impl;

import android.media.AudioManager;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;

/**
 * The device audio an outgoing call holds while it is being set up: the audio focus (other apps'
 * sound pauses) and the voice-call audio mode. The focus is given back once the call has its own
 * audio or ends; the audio mode stays until the call ends (SoundService.resetAudio).
 */
public class CallAudioService {

    /** The call keeps its audio whatever other apps do with the focus meanwhile. */
    private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
    };
    private boolean started;

    public synchronized void startCallAudio() {
        if (started) {
            return;
        }
        started = true;
        ZangiApplication.getAudioManager().requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        ZangiEngine.getInstance().getMediaService().setAudioModeActive(true);
    }

    public synchronized void stopCallAudio() {
        if (!started) {
            return;
        }
        started = false;
        ZangiApplication.getAudioManager().abandonAudioFocus(focusListener);
    }
}
