/*
 * download and downloadThumb map a GIF id to its file path through GifModel and pass it to fetch,
 * which runs on the executor from ZangiApplication.getMainExecutor(). There a missing or empty
 * file is filled by save, and then only the file's width and height are read, not its pixels. A
 * failed download deletes the target, so the next request tries again.
 */
package com.zalrebex.zangi.core.util;

import android.graphics.BitmapFactory;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.core.model.sms.GifModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a Giphy GIF (to GIF_DIR/<id>.gif) or its thumbnail (THUMB_DIR<id>.jpg) in the background.
 * A file already on disk is not fetched again. The callback runs on the background thread with the
 * file and the picture's width and height.
 */
public class GifDownloader {

    private static final String TAG = "GifDownloader";

    public interface DownloadCallback {
        void onSuccess(File file, int width, int height);

        void onFail(String message);
    }

    public static void download(String id, String url, DownloadCallback callback) {
        // A null id fails at once on the caller's thread, before any work is queued.
        if (id == null) {
            fail(callback, "no gif id");
            return;
        }
        fetch(url, new File(GifModel.Companion.getGifFilePath(id)), callback);
    }

    public static void downloadThumb(String id, String url, DownloadCallback callback) {
        if (id == null) {
            fail(callback, "no gif id");
            return;
        }
        fetch(url, new File(GifModel.Companion.getThumbFilePath(id)), callback);
    }

    /**
     * The callback may be null; the result is then dropped.
     */
    private static void fail(DownloadCallback callback, String message) {
        if (callback != null) {
            callback.onFail(message);
        }
    }

    private static void fetch(final String url, final File target, final DownloadCallback callback) {
        ZangiApplication.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // An empty file counts as missing. A null url fails only when a download is
                    // needed, so a file already on disk is still reported.
                    if (!target.exists() || target.length() == 0) {
                        if (url == null) {
                            fail(callback, "no url");
                            return;
                        }
                        save(url, target);
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Only the bounds are read. When the file can't be decoded they stay negative,
                    // hence the clamp to 0.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(target.getAbsolutePath(), options);
                    if (callback != null) {
                        callback.onSuccess(target, Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
                    }
                } catch (IOException e) {
                    Logger.e(TAG, "download " + url + ": " + e.getMessage());
                    // Deleting the target makes the next request fetch it again instead of
                    // reporting a broken file.
                    target.delete();
                    fail(callback, e.getMessage());
                }
            }
        });
    }

    private static void save(String url, File target) throws IOException {
        File dir = target.getParentFile();
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        try {
            // Only 2xx passes: 204 / 100 is 2, while 304 / 100 is 3.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // The body goes to a .part file in the same folder and is renamed into place only once
            // complete, so an interrupted download never appears under the target name.
            File tmp = File.createTempFile(target.getName(), ".part", dir);
            try {
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                if (!tmp.renameTo(target)) {
                    throw new IOException("cannot move " + tmp + " to " + target);
                }
            } finally {
                // After a successful rename the .part file no longer exists and this does nothing;
                // after a failure it removes the partial file.
                tmp.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
