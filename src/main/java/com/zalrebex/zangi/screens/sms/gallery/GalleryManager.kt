/*
 * Reads images and videos from the external media store with two queries. Each row is tagged with
 * its DATE_ADDED value, and the merged list is sorted by that value, newest first. The result is
 * cached in entries, and later calls return that same list until clear() drops it. Both methods
 * synchronize on the single instance, so a load and a clear don't interleave, and concurrent loads
 * query only once.
 */
package com.zalrebex.zangi.screens.sms.gallery

import android.content.Context
import android.provider.MediaStore
import com.zalrebex.zangi.core.common.GalleryItem
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry

/**
 * Holds the device photos and videos read from the media store for the gallery panel, newest
 * first. The list is read once and kept until clear().
 */
class GalleryManager private constructor() {

    private var entries: List<GalleryItem>? = null

    @Synchronized
    fun getEntries(context: Context): List<GalleryItem> {
        // On a cache hit the earlier list comes back, whatever context is passed.
        entries?.let { return it }
        val loaded = ArrayList<Pair<Long, GalleryItem>>()
        val resolver = context.contentResolver
        // A null cursor adds no photos and loading moves on to videos; use closes each cursor.
        resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED),
                null, null, null)?.use { c ->
            val dataIdx = c.getColumnIndex(MediaStore.Images.Media.DATA)
            val dateIdx = c.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)
            while (c.moveToNext()) {
                // Rows without a file path are skipped.
                val path = c.getString(dataIdx) ?: continue
                loaded.add(Pair(c.getLong(dateIdx), PhotoEntry(path)))
            }
        }
        resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.DURATION),
                null, null, null)?.use { c ->
            val idIdx = c.getColumnIndex(MediaStore.Video.Media._ID)
            val dataIdx = c.getColumnIndex(MediaStore.Video.Media.DATA)
            val dateIdx = c.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)
            val durationIdx = c.getColumnIndex(MediaStore.Video.Media.DURATION)
            while (c.moveToNext()) {
                val path = c.getString(dataIdx) ?: continue
                loaded.add(Pair(c.getLong(dateIdx), VideoEntry(path, c.getLong(idIdx), c.getLong(durationIdx))))
            }
        }
        // sortedByDescending is stable, so equal DATE_ADDED values keep photos before videos, in
        // query order. For example, dates 30, 10, 20 come out as 30, 20, 10.
        val sorted = loaded.sortedByDescending { it.first }.map { it.second }
        entries = sorted
        return sorted
    }

    @Synchronized
    fun clear() {
        entries = null
    }

    companion object {
        /**
         * Created along with the class, as one instance for the process.
         */
        private val instance = GalleryManager()

        @JvmStatic
        fun getInstance(): GalleryManager = instance
    }
}
