package com.zalrebex.zangi;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory cache of decoded images (an eighth of the heap, counted in KB), emptied when the
 * engine releases its resources.
 */
public final class ImageCache {

    private static final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount() / 1024;
                }
            };

    private ImageCache() {
    }

    public static Bitmap get(String key) {
        return cache.get(key);
    }

    public static void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }

    public static void remove(String key) {
        if (key != null) {
            cache.remove(key);
        }
    }

    public static void clear() {
        cache.evictAll();
    }
}
