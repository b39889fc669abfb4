/*
 * Writes each log call to logcat and, once the application context exists, also appends it as a
 * timestamped line to a file under the app's files directory. The level methods and their
 * long-name twins all funnel into write. write builds the text, adding a stack trace when a
 * Throwable is given, and then appendToFile opens the file, appends the line and closes it.
 * appendToFile is synchronized, so lines from several threads are written one at a time and share
 * the single date formatter.
 */
package com.zalrebex.zangi.core.common;

import android.content.Context;
import android.util.Log;

import com.zalrebex.zangi.ZangiApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: each line goes to the Android log and is appended to the app log file
 * (getLogFilePath), which the settings screen sends or uploads.
 */
public class Logger {

    private static final String LOG_FILE_NAME = "app_log";
    /**
     * This formatter is used only under appendToFile's lock, so no two calls ever run on it at the
     * same time.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static void d(String tag, String message) {
        write(Log.DEBUG, tag, message, null);
    }

    public static void debug(String tag, String message) {
        write(Log.DEBUG, tag, message, null);
    }

    public static void i(String tag, String message) {
        write(Log.INFO, tag, message, null);
    }

    public static void info(String tag, String message) {
        write(Log.INFO, tag, message, null);
    }

    public static void w(String tag, String message) {
        write(Log.WARN, tag, message, null);
    }

    public static void warn(String tag, String message) {
        write(Log.WARN, tag, message, null);
    }

    public static void e(String tag, String message) {
        write(Log.ERROR, tag, message, null);
    }

    public static void e(String tag, String message, Throwable error) {
        write(Log.ERROR, tag, message, error);
    }

    public static void error(String tag, String message) {
        write(Log.ERROR, tag, message, null);
    }

    public static void error(String tag, String message, Throwable error) {
        write(Log.ERROR, tag, message, error);
    }

    /** Logs the parts joined by spaces. */
    public static void log(String tag, String... parts) {
        write(Log.DEBUG, tag, join(parts), null);
    }

    public static void logAll(String tag, String... parts) {
        write(Log.VERBOSE, tag, join(parts), null);
    }

    public static void infoParts(String tag, String... parts) {
        write(Log.INFO, tag, join(parts), null);
    }

    /** Path of the app log file. */
    public static String getLogFilePath() {
        return getLogFilePath(null);
    }

    /** Path of the log file with the given suffix (e.g. "tmp" for a copy). */
    public static String getLogFilePath(String suffix) {
        File dir;
        Context context = appContext();
        if (context != null) {
            dir = new File(context.getFilesDir(), "logs");
        } else {
            // Without a context the path still resolves, under the JVM temp directory, but
            // appendToFile writes nothing in that case.
            dir = new File(System.getProperty("java.io.tmpdir"), "logs");
        }
        // A suffix of "tmp" gives app_log_tmp.txt, and a null or empty suffix gives app_log.txt.
        String name = suffix == null || suffix.isEmpty() ? LOG_FILE_NAME + ".txt" : LOG_FILE_NAME + "_" + suffix + ".txt";
        return new File(dir, name).getAbsolutePath();
    }

    /** The application context, or null before the Application has started. */
    private static Context appContext() {
        try {
            return ZangiApplication.getContext();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String join(String... parts) {
        StringBuilder builder = new StringBuilder();
        // Null parts give an empty message, and a null element is appended as the text "null", so
        // join("a", null) gives "a null".
        if (parts != null) {
            for (String part : parts) {
                if (builder.length() > 0) {
                    builder.append(' ');
                }
                builder.append(part);
            }
        }
        return builder.toString();
    }

    private static void write(int priority, String tag, String message, Throwable error) {
        String text = message == null ? "null" : message;
        if (error != null) {
            // The stack trace follows the message on new lines and reaches both logcat and the
            // file.
            text = text + '\n' + Log.getStackTraceString(error);
        }
        // Logcat gets an empty tag for null, while the file line writes the tag as given, so a
        // null tag reads "null" there.
        Log.println(priority, tag == null ? "" : tag, text);
        appendToFile(priority, tag, text);
    }

    private static synchronized void appendToFile(int priority, String tag, String text) {
        if (appContext() == null) {
            return;
        }
        File file = new File(getLogFilePath());
        File dir = file.getParentFile();
        // When the folder cannot be created, the line is dropped from the file only.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        // The writer opens in append mode and is closed after each line, so every line is flushed
        // to the file before the next call.
        try (FileWriter writer = new FileWriter(file, true)) {
            // The level letter is the character at priority minus one, with priority clamped to
            // 1..7. ERROR (6) gives 'E', DEBUG (3) gives 'D', ASSERT (7) gives 'A', and a priority
            // below 1 gives 'V'. A line looks like the timestamp, a space, then "E/ContactUtils:
            // message".
            writer.write(TIME_FORMAT.format(new Date()) + " " + "VVDIWEA".charAt(Math.max(0, Math.min(priority, 7) - 1)) + "/" + tag + ": " + text + "\n");
        } catch (IOException ignored) {
            // The Android log already has the line.
        }
    }
}
