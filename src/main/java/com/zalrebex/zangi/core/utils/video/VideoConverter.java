package com.zalrebex.zangi.core.utils.video;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps track of video conversions (a recorded video made ready for sending): while one runs, no
 * new recording starts.
 */
public class VideoConverter {

    private static final VideoConverter instance = new VideoConverter();

    private final AtomicInteger running = new AtomicInteger();

    public static VideoConverter getInstance() {
        return instance;
    }

    /** Runs the conversion job on the calling thread, counted as in progress while it runs. */
    public void convert(Runnable job) {
        running.incrementAndGet();
        try {
            job.run();
        } finally {
            running.decrementAndGet();
        }
    }

    public boolean isInProgress() {
        return running.get() > 0;
    }
}
