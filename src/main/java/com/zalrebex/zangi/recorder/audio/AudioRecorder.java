package com.zalrebex.zangi.recorder.audio;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zalrebex.zangi.core.common.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Records the microphone into an AAC (.m4a) file with MediaRecorder, measures the recording's length
 * and samples its loudness every 100 ms for the waveform.
 */
public class AudioRecorder {

    private static final String TAG = AudioRecorder.class.getSimpleName();
    private static final long SAMPLE_INTERVAL = 100;
    private static final int MAX_AMPLITUDE = 32767;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream amplitudes = new ByteArrayOutputStream();
    private MediaRecorder mediaRecorder;
    private long startTime;
    private long duration;

    private final Runnable sampler = new Runnable() {
        @Override
        public void run() {
            synchronized (AudioRecorder.this) {
                if (mediaRecorder == null) {
                    return;
                }
                try {
                    int amplitude = mediaRecorder.getMaxAmplitude();
                    amplitudes.write(amplitude * Byte.MAX_VALUE / MAX_AMPLITUDE);
                } catch (IllegalStateException e) {
                    Logger.w(TAG, "amplitude " + e.getMessage());
                }
            }
            handler.postDelayed(this, SAMPLE_INTERVAL);
        }
    };

    /** Starts recording into path; false when the microphone cannot be opened. */
    public synchronized boolean start(String path) {
        if (mediaRecorder != null) {
            return false;
        }
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioSamplingRate(16000);
            recorder.setAudioEncodingBitRate(32000);
            recorder.setAudioChannels(1);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Logger.e(TAG, "start " + e.getMessage());
            recorder.release();
            return false;
        }
        mediaRecorder = recorder;
        amplitudes.reset();
        duration = 0;
        startTime = SystemClock.elapsedRealtime();
        handler.postDelayed(sampler, SAMPLE_INTERVAL);
        return true;
    }

    /** Stops the recording; false when nothing usable was recorded (e.g. stopped at once). */
    public synchronized boolean stop() {
        if (mediaRecorder == null) {
            return false;
        }
        handler.removeCallbacks(sampler);
        duration = SystemClock.elapsedRealtime() - startTime;
        boolean recorded = true;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // MediaRecorder.stop throws when no audio data was received.
            recorded = false;
        }
        mediaRecorder.release();
        mediaRecorder = null;
        return recorded;
    }

    public synchronized boolean isRecording() {
        return mediaRecorder != null;
    }

    /** The recorder while recording, else null. */
    public synchronized MediaRecorder getMediaRecorder() {
        return mediaRecorder;
    }

    /** The length of the last recording (ms); while recording, the time recorded so far. */
    public synchronized long getDuration() {
        return mediaRecorder != null ? SystemClock.elapsedRealtime() - startTime : duration;
    }

    /** The loudness of the last recording, one value (0..127) per 100 ms. */
    public synchronized byte[] getAmplitudes() {
        return amplitudes.toByteArray();
    }
}
