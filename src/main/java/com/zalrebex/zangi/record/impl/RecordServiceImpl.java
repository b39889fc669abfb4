package com.zalrebex.zangi.record.impl;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.view.View;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.record.impl.RecordStates.PlayRecordState;
import com.zalrebex.zangi.recorder.audio.AudioRecorder;
import com.zalrebex.zangi.screens.MessageStatusTask;
import com.zalrebex.zangi.screens.SmsRefreshAllTask;

import java.io.File;

/**
 * Voice messages: records one (a new .m4a file under the files folder) and plays recordings back.
 * Recording state changes reach the open conversation (MessageStatusTask), playback changes make
 * it refresh its voice items and preview (SmsRefreshAllTask).
 */
public class RecordServiceImpl implements RecordPlayer.PlaybackListener {

    private final AudioRecorder recorder = new AudioRecorder();
    private final RecordPlayer player = new RecordPlayer(this);
    private volatile PlayRecordState recordState = PlayRecordState.STOP_RECORDING;
    private volatile String recordPath;
    private volatile Runnable recordFinishedCallback;

    // ---- recording

    /** Starts a new recording (any playback stops first). */
    public void start() {
        player.stop();
        String path = new File(StoragePaths.FILES_DIR, "voice_" + System.currentTimeMillis() + ".m4a").getAbsolutePath();
        synchronized (this) {
            if (recordState == PlayRecordState.RECORDING) {
                return;
            }
            recordPath = null;
            if (!recorder.start(path)) {
                return;
            }
            recordPath = path;
            recordState = PlayRecordState.RECORDING;
        }
        ZangiApplication.getMainHandler().post(new MessageStatusTask(PlayRecordState.RECORDING));
    }

    /**
     * Stops the recording. The output file name is this recording's only: when nothing was recording,
     * or nothing usable was recorded (the file is removed), it becomes null. Then onStopped and the
     * finish callback run.
     */
    public void stop(Runnable onStopped) {
        Runnable finished;
        boolean wasRecording;
        synchronized (this) {
            wasRecording = recordState == PlayRecordState.RECORDING;
            if (!wasRecording) {
                recordPath = null;
            }
            boolean recorded = wasRecording && recorder.stop();
            recordState = PlayRecordState.STOP_RECORDING;
            File file = recordPath != null ? new File(recordPath) : null;
            if (!recorded || file == null || !file.isFile() || file.length() == 0) {
                if (file != null) {
                    file.delete();
                }
                recordPath = null;
            }
            finished = recordFinishedCallback;
        }
        if (wasRecording) {
            ZangiApplication.getMainHandler().post(new MessageStatusTask(PlayRecordState.STOP_RECORDING));
        }
        if (onStopped != null) {
            onStopped.run();
        }
        if (finished != null) {
            finished.run();
        }
    }

    /** Run after each recording stops (null: none). */
    public void setRecordFinishedCallback(Runnable callback) {
        recordFinishedCallback = callback;
    }

    public PlayRecordState getState() {
        return recordState;
    }

    /** The recorder while recording (for its loudness), else null. */
    public MediaRecorder getMediaRecorder() {
        return recorder.getMediaRecorder();
    }

    /** The loudness of the last recording, one value (0..127) per 100 ms. */
    public byte[] getAmplitudes() {
        return recorder.getAmplitudes();
    }

    // ---- the recorded file

    /** The file of the recording under way, or of the one that the last stop ended; null when there is none. */
    public String getRecordPath() {
        return recordPath;
    }

    public void setRecordPath(String path) {
        recordPath = path;
    }

    /** Length of the recording at path (ms): measured for the last recording, else read from the file. */
    public int getDuration(String path) {
        if (path != null && path.equals(recordPath) && recorder.getDuration() > 0) {
            return (int) recorder.getDuration();
        }
        return durationOf(path);
    }

    public long getDurationOf(String path) {
        return getDuration(path);
    }

    /** The length (ms) the file's metadata gives; 0 when it cannot be read. */
    static int durationOf(String path) {
        if (path == null || !new File(path).isFile()) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Integer.parseInt(duration) : 0;
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing left to free
            }
        }
    }

    // ---- playback

    /** Plays the recording at path (msgId: its message, or the preview's key), or pauses it when playing. */
    public void togglePlayback(String path, String msgId, View view) {
        player.toggle(path, msgId, view);
    }

    /** Moves the recording to progress (0..100) of its length. */
    public void seekTo(String path, String msgId, View view, int progress) {
        player.seekTo(path, msgId, view, progress);
    }

    public void stopPlayback() {
        player.stop();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public PlayRecordState getPlayState() {
        return player.getState();
    }

    public String getPlayingMsgId() {
        return player.getPlayingMsgId();
    }

    /** The playback position as m:ss. */
    public String getCurrentPlayTime() {
        return player.getCurrentPlayTime();
    }

    @Override
    public void onPlaybackChanged() {
        ZangiApplication.getMainHandler().post(SmsRefreshAllTask.INSTANCE);
    }
}
