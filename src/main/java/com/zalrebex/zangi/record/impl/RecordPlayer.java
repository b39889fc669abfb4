/*
 * Plays one voice message at a time. toggle starts, pauses or resumes an item, seekTo moves it or
 * stores the seek for later, and stop or completion release the player. While an item plays, a
 * ticker on the main looper runs every 100 ms; it moves the waveform view and tells the listener
 * whenever the shown m:ss time changes. The current item is matched by path and message id
 * together. The view is held weakly, so it may be gone when the ticker runs.
 */
package com.zalrebex.zangi.record.impl;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.record.impl.RecordStates.PlayRecordState;
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Plays voice messages, one at a time, with MediaPlayer. The item playing is known by its file and
 * message id; its waveform view (when one is given) follows the playback position. A paused item
 * resumes where it stopped; a seek on an item that is not playing is kept for when it plays.
 */
public class RecordPlayer {

    private static final String TAG = RecordPlayer.class.getSimpleName();
    private static final long TICK = 100;

    /** Told when the item playing or its state changes, and each time the shown play time changes. */
    public interface PlaybackListener {
        void onPlaybackChanged();
    }

    /**
     * Because this handler uses the main looper, the ticker and its view updates run on the UI
     * thread, whichever thread calls toggle.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds seeks, in milliseconds, for items that are not loaded, keyed by key(). Each one is
     * used once, when that item next starts.
     */
    private final Map<String, Integer> pendingSeeks = new HashMap<>();
    private final PlaybackListener listener;
    private MediaPlayer mediaPlayer;
    private String path;
    private String msgId;
    private WeakReference<View> view = new WeakReference<>(null);
    private PlayRecordState state = PlayRecordState.STOPED_PLAY;
    private String currentPlayTime = formatTime(0);

    /**
     * Reposts itself every TICK ms while updatePosition reports the item still in play. Pause and
     * stop remove it.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (updatePosition()) {
                handler.postDelayed(this, TICK);
            }
        }
    };

    public RecordPlayer(PlaybackListener listener) {
        this.listener = listener;
    }

    /** Plays the item, or pauses it when it is the one playing. */
    public synchronized void toggle(String path, String msgId, View view) {
        // When the same item is still loaded, this only pauses or resumes it and keeps its
        // position. The latest view given becomes the one that follows playback.
        if (isCurrent(path, msgId) && mediaPlayer != null) {
            this.view = new WeakReference<>(view);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                state = PlayRecordState.STOPED_PLAY;
                handler.removeCallbacks(ticker);
            } else {
                mediaPlayer.start();
                state = PlayRecordState.IN_PLAY;
                handler.post(ticker);
            }
            listener.onPlaybackChanged();
            return;
        }
        // For any other item, the old player is released first, which resets its waveform and
        // tells the listener, before the new one is prepared.
        stop();
        if (path == null) {
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(path);
            // prepare() is synchronous, so the caller waits until the file is ready. On failure
            // the new player is freed and nothing plays.
            player.prepare();
        } catch (Exception e) {
            Logger.w(TAG, "cannot play " + path + ": " + e.getMessage());
            player.release();
            return;
        }
        // A pending seek for this item, for example 5000 ms, is applied before start and removed
        // from the map.
        Integer seek = pendingSeeks.remove(key(path, msgId));
        if (seek != null) {
            player.seekTo(seek);
        }
        // The callback passes its own player, so onCompleted can ignore a player that has already
        // been replaced.
        player.setOnCompletionListener(mp -> onCompleted(mp));
        mediaPlayer = player;
        this.path = path;
        this.msgId = msgId;
        this.view = new WeakReference<>(view);
        player.start();
        state = PlayRecordState.IN_PLAY;
        handler.post(ticker);
        listener.onPlaybackChanged();
    }

    /** Moves the item to progress (0..100) of its length. */
    public synchronized void seekTo(String path, String msgId, View view, int progress) {
        if (isCurrent(path, msgId) && mediaPlayer != null) {
            this.view = new WeakReference<>(view);
            // Progress is a percent of the duration: 40 on a 12000 ms file gives 12000*40/100 =
            // 4800 ms. Multiplying first keeps integer division from rounding the result to 0.
            mediaPlayer.seekTo(mediaPlayer.getDuration() * progress / 100);
            updatePosition();
        } else if (path != null) {
            // The target comes from the file's metadata length and waits in pendingSeeks. A file
            // that cannot be read gives 0.
            pendingSeeks.put(key(path, msgId), RecordServiceImpl.durationOf(path) * progress / 100);
        }
    }

    /** Stops the item playing (its waveform goes back to the start). */
    public synchronized void stop() {
        handler.removeCallbacks(ticker);
        if (mediaPlayer == null) {
            return;
        }
        // A failed stop() is only logged, and the player is released either way.
        try {
            mediaPlayer.stop();
        } catch (IllegalStateException e) {
            Logger.w(TAG, "stop " + e.getMessage());
        }
        mediaPlayer.release();
        mediaPlayer = null;
        finish();
    }

    private synchronized void onCompleted(MediaPlayer player) {
        // A completion from a player that is no longer current is ignored.
        if (player != mediaPlayer) {
            return;
        }
        handler.removeCallbacks(ticker);
        mediaPlayer.release();
        mediaPlayer = null;
        finish();
    }

    /**
     * stop and onCompleted call this with the lock held. Clearing path and msgId means isCurrent
     * no longer matches, so the next toggle prepares the item afresh.
     */
    private void finish() {
        state = PlayRecordState.STOPED_PLAY;
        currentPlayTime = formatTime(0);
        View v = view.get();
        if (v instanceof AudioWaveView) {
            ((AudioWaveView) v).setProgress(0f);
        }
        path = null;
        msgId = null;
        listener.onPlaybackChanged();
    }

    /** Shows the playback position; false once nothing plays. */
    private synchronized boolean updatePosition() {
        if (mediaPlayer == null) {
            return false;
        }
        int position = mediaPlayer.getCurrentPosition();
        int duration = mediaPlayer.getDuration();
        View v = view.get();
        // A duration of 0 or less skips the view, so nothing is divided by it. For example, 3000
        // of 12000 ms gives 25.
        if (v instanceof AudioWaveView && duration > 0) {
            ((AudioWaveView) v).setProgress(position * 100f / duration);
        }
        String time = formatTime(position);
        // The listener hears only when the shown second changes, not on every tick.
        if (!time.equals(currentPlayTime)) {
            currentPlayTime = time;
            listener.onPlaybackChanged();
        }
        // While paused this returns false, so the ticker stops reposting.
        return state == PlayRecordState.IN_PLAY;
    }

    private boolean isCurrent(String path, String msgId) {
        // Two null msgIds count as the same item. A null path never matches.
        return path != null && path.equals(this.path) && (msgId == null ? this.msgId == null : msgId.equals(this.msgId));
    }

    private static String key(String path, String msgId) {
        // A null msgId becomes "null" in the key.
        return msgId + "|" + path;
    }

    static String formatTime(long ms) {
        // Whole seconds, rounded down: 65400 ms gives 65 s, shown as "1:05".
        long seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public synchronized PlayRecordState getState() {
        return state;
    }

    public synchronized boolean isPlaying() {
        return state == PlayRecordState.IN_PLAY;
    }

    public synchronized String getPlayingMsgId() {
        return msgId;
    }

    /** The playback position of the item playing, as m:ss. */
    public synchronized String getCurrentPlayTime() {
        return currentPlayTime;
    }
}
