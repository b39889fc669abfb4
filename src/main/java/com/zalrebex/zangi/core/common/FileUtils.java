package com.zalrebex.zangi.core.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sms.GifModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Files and pictures: decoding, rotation by EXIF orientation, round avatars, GIF files, copying.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    // ---- files

    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /** Deletes the directory with everything in it. */
    public static boolean deleteDirectory(File directory) {
        if (directory == null || !directory.exists()) {
            return false;
        }
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        return directory.delete();
    }

    public static void copyFile(File source, File target) throws IOException {
        File dir = target.getParentFile();
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A picture type the avatar cropper can read: jpg, jpeg, png, bmp, webp or gif. */
    public static boolean isSupportedImageType(String path) {
        if (path == null) {
            return false;
        }
        String lower = path.toLowerCase(Locale.US);
        int dot = lower.lastIndexOf('.');
        if (dot < 0) {
            // a content path without extension: decided by what it decodes to
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            return options.outMimeType != null && options.outMimeType.startsWith("image/");
        }
        String ext = lower.substring(dot + 1);
        return ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("bmp") || ext.equals("webp") || ext.equals("gif");
    }

    /**
     * A local file path for a picked uri: a file uri's path, a media item's data column, or else a
     * copy of the content in the app's temporary folder.
     */
    public static String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        Context context = ZangiApplication.getContext();
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(uri, new String[]{"_data"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex("_data") >= 0) {
                String data = cursor.getString(cursor.getColumnIndex("_data"));
                if (!TextUtils.isEmpty(data) && new File(data).exists()) {
                    return data;
                }
            }
        } catch (RuntimeException ignored) {
            // no data column: the content is copied below
        }
        String name = "shared_" + System.currentTimeMillis();
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                name = new File(cursor.getString(0)).getName();
            }
        } catch (RuntimeException ignored) {
            // keeps the generated name
        }
        File target = new File(new File(context.getCacheDir(), "shared"), name);
        target.getParentFile().mkdirs();
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return target.getAbsolutePath();
        } catch (IOException e) {
            Logger.e(TAG, "getPath " + e.getMessage());
            return null;
        }
    }

    /** "m:ss" (or "h:mm:ss") of a duration in milliseconds. */
    public static String formatDuration(long durationMs) {
        long seconds = Math.max(0, durationMs) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long rest = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, rest);
        }
        return String.format(Locale.US, "%d:%02d", minutes, rest);
    }

    public static String formatDuration(int durationMs) {
        return formatDuration((long) durationMs);
    }

    public static String getCurrentUserNumber() {
        return PhoneNumberUtils.getUserNumber();
    }

    // ---- GIF files (GIF_DIR/<id>.gif and its thumbnail)

    /** The stored GIF of the Giphy id, or null when it is not on disk. */
    public static File getGifFile(String gifId) {
        if (TextUtils.isEmpty(gifId)) {
            return null;
        }
        File file = new File(GifModel.Companion.getGifFilePath(gifId));
        return file.exists() ? file : null;
    }

    public static File getGifThumbFile(String gifId) {
        if (TextUtils.isEmpty(gifId)) {
            return null;
        }
        File file = new File(GifModel.Companion.getThumbFilePath(gifId));
        return file.exists() ? file : null;
    }

    public static File getGiphyFile(String gifId) {
        return getGifFile(gifId);
    }

    /** The local file of a message's remote path (a GIF's Giphy id), or null. */
    public static File getFile(String remotePath) {
        return getGifFile(remotePath);
    }

    /**
     * Keeps a downloaded GIF: copied to target when the paths differ, and announced to the media
     * scanner.
     */
    public static void storeGif(Context context, String sourcePath, String targetPath) {
        if (TextUtils.isEmpty(sourcePath) || TextUtils.isEmpty(targetPath)) {
            return;
        }
        try {
            if (!sourcePath.equals(targetPath)) {
                copyFile(new File(sourcePath), new File(targetPath));
            }
            if (context != null) {
                MediaScannerConnection.scanFile(context, new String[]{targetPath}, null, null);
            }
        } catch (IOException e) {
            Logger.e(TAG, "storeGif " + e.getMessage());
        }
    }

    /** The width-to-height ratio in percent (e.g. 200x100 gives 200); 100 for unknown sizes. */
    public static int calculateAspectRatio(int width, int height) {
        if (width <= 0 || height <= 0) {
            return 100;
        }
        return Math.round(width * 100f / height);
    }

    // ---- orientation

    /** The clockwise rotation (0, 90, 180, 270) the picture's EXIF data asks for. */
    public static int getImageRotation(String path) {
        if (path == null || !new File(path).exists()) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public static int getOrientation(String path) {
        return getImageRotation(path);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap correctOrientation(Bitmap bitmap, int degrees) {
        return rotateBitmap(bitmap, degrees);
    }

    // ---- decoding

    private static int sampleSize(BitmapFactory.Options bounds, int maxWidth, int maxHeight) {
        int sample = 1;
        if (maxWidth > 0 && maxHeight > 0) {
            while (bounds.outWidth / (sample * 2) >= maxWidth && bounds.outHeight / (sample * 2) >= maxHeight) {
                sample *= 2;
            }
        }
        return sample;
    }

    /** The picture at path, scaled down to about maxWidth x maxHeight (0: full size), EXIF rotation applied. */
    public static Bitmap decodeBitmap(String path, int maxWidth, int maxHeight) {
        if (!fileExists(path)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        return rotateBitmap(bitmap, getImageRotation(path));
    }

    /** The picture at path, its longer side at most maxSize (0: full size). */
    public static Bitmap decodeBitmap(String path, int maxSize) {
        return decodeBitmap(path, maxSize, maxSize);
    }

    public static Bitmap getBitmap(String path, int maxSize) {
        return decodeBitmap(path, maxSize, maxSize);
    }

    /** The picture scaled to the given height (width in proportion). */
    public static Bitmap decodeScaledBitmap(String path, int height) throws IOException {
        if (!fileExists(path)) {
            throw new IOException("No file " + path);
        }
        Bitmap bitmap = decodeBitmap(path, height, height);
        if (bitmap == null) {
            throw new IOException("Not a picture: " + path);
        }
        if (height <= 0 || bitmap.getHeight() == height) {
            return bitmap;
        }
        int width = Math.max(1, Math.round(bitmap.getWidth() * (float) height / bitmap.getHeight()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    // ---- round pictures

    /** The bitmap cut to a circle (centre square), with a border of borderWidth pixels cut off. */
    public static Bitmap getCircleBitmap(Bitmap bitmap, int borderWidth) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = size / 2f - Math.max(0, borderWidth);
        canvas.drawCircle(size / 2f, size / 2f, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new RectF(0, 0, size, size), paint);
        return output;
    }

    /** The bitmap as a round avatar (see getCircleBitmap). */
    public static Bitmap getRoundedBitmap(Bitmap bitmap, int borderWidth) {
        return getCircleBitmap(bitmap, borderWidth);
    }
}
