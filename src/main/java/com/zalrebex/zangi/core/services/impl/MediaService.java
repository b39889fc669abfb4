package com.zalrebex.zangi.core.services.impl;

import android.media.AudioManager;
import android.media.RingtoneManager;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.common.AppSettings;
import com.zalrebex.zangi.core.signal.SignalState;

/**
 * The call's media routing: ringing an incoming call (through the sound service, so every stop of
 * the ringtone ends it), the loudspeaker and the call audio mode of the device.
 */
public class MediaService {

    private boolean audioModeActive;

    private static SoundService sounds() {
        return ZangiEngine.getInstance().getSoundService();
    }

    // ---- ringing

    /** Rings as the notification settings say: not with call sound off, else the phone's ringtone or rawRes (the app's). */
    public void playRingtone(int rawRes) {
        if (!AppSettings.getBoolean("com.x2one.flow.CALL_SOUND", true)) {
            return;
        }
        if (AppSettings.getBoolean("com.x2one.flow.CALL_SOUND_TYPE", true)) {
            sounds().startRingTone(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        } else {
            sounds().startRingTone(rawRes);
        }
    }

    /** Vibrates unless call vibration is off in the notification settings. */
    public void startVibrate() {
        if (AppSettings.getBoolean("com.x2one.flow.CALL_VIBRATE", true)) {
            sounds().startVibrate();
        }
    }

    public boolean isRinging() {
        return sounds().isRinging();
    }

    /** Stops the ringtone and its vibration. */
    public void stopRinging() {
        sounds().stopRingTone();
    }

    public void stopRingtone() {
        stopRinging();
    }

    public void stopRingback() {
        sounds().stopRingBackTone();
    }

    /** True while a call is answered and not yet ended. */
    public boolean isCallActive() {
        return SignalState.isCallActive();
    }

    // ---- routing

    /** Turns the loudspeaker on when it is off, off when it is on. */
    public void toggleSpeaker() {
        AudioManager audioManager = ZangiApplication.getAudioManager();
        audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
    }

    public synchronized boolean isAudioModeActive() {
        return audioModeActive;
    }

    /** Switches the device into the voice-call audio mode (or back to normal). */
    public synchronized void setAudioModeActive(boolean active) {
        audioModeActive = active;
        ZangiApplication.getAudioManager().setMode(active ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
    }
}
