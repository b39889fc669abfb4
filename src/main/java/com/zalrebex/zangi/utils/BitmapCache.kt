/*
 * Process-wide LRU cache of bitmaps keyed by string, limited to a sixth of the maximum heap in
 * kilobytes, where each entry counts as its byte count divided by 1024.
 */
package com.zalrebex.zangi.utils

import android.graphics.Bitmap
import android.support.v4.util.LruCache

object BitmapCache {
    private val maxMemoryKb = (Runtime.getRuntime().maxMemory() / 1024).toInt()
    private val cacheSize = maxMemoryKb / 6 // a sixth of the max heap, in kilobytes

    private val cache = object : LruCache<String, Bitmap>(cacheSize) {
        override fun sizeOf(key: String, value: Bitmap): Int {
            return sizeOfBitmap(key, value)
        }

        protected fun sizeOfBitmap(s: String?, bitmap: Bitmap?): Int {
            var result = 0

            if (bitmap == null) {
                result = 0
            } else {
                result = bitmap.byteCount / 1024
            }

            return result
        }
    }

    fun removeBitmap(key: String) {
        cache.remove(key)
    }

    fun putBitmap(key: String, bitmap: Bitmap) {
        // Existing entries win: putting under a key that is already cached keeps the old bitmap,
        // and the lookup marks that key as recently used.
        if (getBitmap(key) == null) {
            cache.put(key, bitmap)
        }
    }

    fun getBitmap(key: String): Bitmap? {
        return cache.get(key)
    }
}
