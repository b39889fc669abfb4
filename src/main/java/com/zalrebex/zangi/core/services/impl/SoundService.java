package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Vibrator;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.common.Logger;

/**
 * The app's sounds: the call tones (ringtone, ringback, hold, busy, the end-of-call tone), the chat
 * sounds and the message sound. Raw sounds play through MediaPlayer, the network tones through
 * ToneGenerator. A sound that cannot be loaded is skipped.
 */
public class SoundService {

    private static final String TAG = SoundService.class.getSimpleName();
    private static final int TONE_VOLUME = 80;
    private static final int BUSY_TONE_DURATION = 3000;
    private static final int SHORT_TONE_DURATION = 150;
    private static final long[] VIBRATE_PATTERN = {0, 1000, 1000};

    private int deleteSound;
    private int messageSound;
    private int ringtone;
    private int inCallSound;

    private MediaPlayer ringTonePlayer;
    private MediaPlayer tonePlayer;
    private MediaPlayer holdTonePlayer;
    private MediaPlayer loopPlayer;
    private ToneGenerator ringBackTone;
    private ToneGenerator busyTone;
    private boolean vibrating;
    private boolean ringing;

    private static Context context() {
        return ZangiApplication.getContext();
    }

    // ---- the sounds set at engine start

    public synchronized void setDeleteSound(int rawRes) {
        deleteSound = rawRes;
    }

    public synchronized void setMessageSound(int rawRes) {
        messageSound = rawRes;
    }

    public synchronized void setRingtone(int rawRes) {
        ringtone = rawRes;
    }

    /** The ringtone of a call arriving while another call is in progress. */
    public synchronized void setInCallSound(int rawRes) {
        inCallSound = rawRes;
    }

    // ---- ringing

    /** Rings with rawRes (0: the ringtone set at start); a call in progress rings with the in-call sound. */
    public synchronized void startRingTone(int rawRes) {
        stopRingToneOnly();
        boolean inCall = ZangiEngine.getInstance().getCallService().isCallActive() && inCallSound != 0;
        int sound = inCall ? inCallSound : (rawRes != 0 ? rawRes : ringtone);
        ringTonePlayer = createPlayer(sound, inCall ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_RING, true);
        ringing = true;
        if (ringTonePlayer != null) {
            ringTonePlayer.start();
        }
    }

    /** Rings with the sound at uri (the phone's ringtone); a call in progress rings with the in-call sound. */
    public synchronized void startRingTone(Uri uri) {
        if (ZangiEngine.getInstance().getCallService().isCallActive() && inCallSound != 0) {
            startRingTone(0);
            return;
        }
        stopRingToneOnly();
        ringTonePlayer = new MediaPlayer();
        try {
            ringTonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
            ringTonePlayer.setDataSource(context(), uri);
            ringTonePlayer.setLooping(true);
            ringTonePlayer.prepare();
            ringTonePlayer.start();
        } catch (Exception e) {
            Logger.w(TAG, "ringtone " + uri + " not played: " + e.getMessage());
            ringTonePlayer.release();
            ringTonePlayer = null;
        }
        ringing = true;
    }

    /** Stops the ringtone and the ringing vibration. */
    public synchronized void stopRingTone() {
        stopRingToneOnly();
        stopVibrate();
    }

    private void stopRingToneOnly() {
        ringing = false;
        ringTonePlayer = stopPlayer(ringTonePlayer);
    }

    /** True from startRingTone until the ringing is stopped (also when the sound could not be loaded). */
    public synchronized boolean isRinging() {
        return ringing || vibrating;
    }

    /** Vibrates in the ringing rhythm until stopRingTone, unless the phone is set to silent. */
    public synchronized void startVibrate() {
        AudioManager audioManager = ZangiApplication.getAudioManager();
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            return;
        }
        Vibrator vibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VIBRATE_PATTERN, 1);
            vibrating = true;
        }
    }

    public synchronized void stopVibrate() {
        if (!vibrating) {
            return;
        }
        vibrating = false;
        Vibrator vibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    // ---- the outgoing call's tones

    /** The ringback the caller hears until the call is answered. */
    public synchronized void startRingBackTone() {
        stopRingBackTone();
        ringBackTone = createToneGenerator(AudioManager.STREAM_VOICE_CALL);
        if (ringBackTone != null) {
            ringBackTone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        }
    }

    public synchronized void stopRingBackTone() {
        if (ringBackTone != null) {
            ringBackTone.stopTone();
            ringBackTone.release();
            ringBackTone = null;
        }
    }

    public synchronized void playBusyTone() {
        if (busyTone != null) {
            busyTone.release();
        }
        busyTone = createToneGenerator(AudioManager.STREAM_VOICE_CALL);
        if (busyTone != null) {
            busyTone.startTone(ToneGenerator.TONE_SUP_BUSY, BUSY_TONE_DURATION);
        }
    }

    /** Loads the one-off call tone (call drop, hang up) that playTone plays. */
    public synchronized void prepareTone(int rawRes) {
        tonePlayer = stopPlayer(tonePlayer);
        tonePlayer = createPlayer(rawRes, AudioManager.STREAM_VOICE_CALL, false);
    }

    public synchronized void playTone() {
        MediaPlayer player = tonePlayer;
        if (player == null) {
            return;
        }
        // The tone belongs to the player now; it is released once it has played.
        tonePlayer = null;
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }

    /** Loads the tone that plays, repeated, while the other side holds the call. */
    public synchronized void prepareHoldTone(int rawRes) {
        holdTonePlayer = stopPlayer(holdTonePlayer);
        holdTonePlayer = createPlayer(rawRes, AudioManager.STREAM_VOICE_CALL, true);
    }

    public synchronized void playHoldTone() {
        if (holdTonePlayer != null && !holdTonePlayer.isPlaying()) {
            holdTonePlayer.start();
        }
    }

    public synchronized void stopHoldTone() {
        holdTonePlayer = stopPlayer(holdTonePlayer);
    }

    /** After a call: audio back to normal (no call mode, speaker off, microphone on), no vibration. */
    public void resetAudio() {
        stopVibrate();
        MediaService mediaService = ZangiEngine.getInstance().getMediaService();
        mediaService.setAudioModeActive(false);
        AudioManager audioManager = ZangiApplication.getAudioManager();
        if (audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(false);
        }
        ZangiEngine.getInstance().setMuted(false);
    }

    // ---- chat sounds

    /** Plays rawRes once. */
    public void playSound(int rawRes) {
        MediaPlayer player = createPlayer(rawRes, AudioManager.STREAM_MUSIC, false);
        if (player != null) {
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }

    public void playOnce(int rawRes) {
        playSound(rawRes);
    }

    /** Plays rawRes over and over until stopSound or release. */
    public synchronized void playLoop(int rawRes) {
        loopPlayer = stopPlayer(loopPlayer);
        loopPlayer = createPlayer(rawRes, AudioManager.STREAM_MUSIC, true);
        if (loopPlayer != null) {
            loopPlayer.start();
        }
    }

    /** Stops the repeated sound. */
    public synchronized void stopSound() {
        loopPlayer = stopPlayer(loopPlayer);
    }

    /** Frees the players that are not playing a sound to its end. */
    public synchronized void release() {
        loopPlayer = stopPlayer(loopPlayer);
        tonePlayer = stopPlayer(tonePlayer);
        if (busyTone != null) {
            busyTone.release();
            busyTone = null;
        }
    }

    public void playMessageSound() {
        if (messageSound != 0) {
            MediaPlayer player = createPlayer(messageSound, AudioManager.STREAM_NOTIFICATION, false);
            if (player != null) {
                player.setOnCompletionListener(MediaPlayer::release);
                player.start();
            }
        }
    }

    public void playNotificationSound() {
        playMessageSound();
    }

    public void playSentSound() {
        playShortTone(ToneGenerator.TONE_PROP_ACK);
    }

    public void playReceivedSound() {
        playShortTone(ToneGenerator.TONE_PROP_BEEP2);
    }

    private void playShortTone(int tone) {
        final ToneGenerator generator = createToneGenerator(AudioManager.STREAM_NOTIFICATION);
        if (generator != null) {
            generator.startTone(tone, SHORT_TONE_DURATION);
            ZangiApplication.getMainHandler().postDelayed(generator::release, SHORT_TONE_DURATION * 2);
        }
    }

    // ---- players

    /** A prepared player for the raw sound, or null when it cannot be loaded. */
    private static MediaPlayer createPlayer(int rawRes, int streamType, boolean looping) {
        if (rawRes == 0) {
            return null;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioStreamType(streamType);
            AssetFileDescriptor afd = context().getResources().openRawResourceFd(rawRes);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
            player.setLooping(looping);
            player.prepare();
            return player;
        } catch (Exception e) {
            Logger.w(TAG, "sound " + rawRes + " not played: " + e.getMessage());
            player.release();
            return null;
        }
    }

    private static MediaPlayer stopPlayer(MediaPlayer player) {
        if (player != null) {
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
            } catch (IllegalStateException e) {
                Logger.w(TAG, "stop " + e.getMessage());
            }
            player.release();
        }
        return null;
    }

    private static ToneGenerator createToneGenerator(int streamType) {
        try {
            return new ToneGenerator(streamType, TONE_VOLUME);
        } catch (RuntimeException e) {
            Logger.w(TAG, "tone generator " + e.getMessage());
            return null;
        }
    }
}
