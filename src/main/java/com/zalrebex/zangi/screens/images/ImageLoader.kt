/*
 * Supplies only how a bitmap is made and leaves loading and caching to AvatarCache, reached
 * through loadImage. loadBitmap gets the address as its task and picks the source by URI scheme. A
 * non-string or empty task, a file URI without a path, or a reply other than 200 gives null.
 */
package com.zalrebex.zangi.screens.images

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import com.zalrebex.zangi.screens.cache.AvatarCache
import java.net.HttpURLConnection
import java.net.URL

/**
 * Images by address into ImageViews, cached in memory: http(s) addresses are downloaded, asset
 * (file:///android_asset/...), file and content addresses read, plain paths decoded.
 */
class ImageLoader(context: Context?) : AvatarCache(context, false, true) {

    fun load(url: String?, view: ImageView?, placeholderRes: Int) = loadImage(url, view, placeholderRes)

    override fun loadBitmap(task: Any?): Bitmap? {
        // Only a String task is handled; any other type gives null.
        val url = task as? String ?: return null
        if (url.isEmpty()) return null
        val uri = Uri.parse(url)
        return when (uri.scheme) {
            "http", "https" -> download(url)
            "file" -> {
                val path = uri.path ?: return null
                if (path.startsWith(ASSET_PREFIX)) {
                    context?.assets?.open(path.substring(ASSET_PREFIX.length))?.use { BitmapFactory.decodeStream(it) }
                } else {
                    BitmapFactory.decodeFile(path)
                }
            }
            // No scheme: the whole string is decoded as a file path, e.g. /sdcard/a.png.
            null -> BitmapFactory.decodeFile(url)
            else -> context?.contentResolver?.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        }
    }

    private fun download(url: String): Bitmap? {
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            // 15-second limits for connecting and for reading, set before responseCode opens the
            // connection.
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            if (connection.responseCode != HttpURLConnection.HTTP_OK) null
            else connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } finally {
            // Runs on every outcome, including a thrown exception.
            connection.disconnect()
        }
    }

    companion object {
        private const val ASSET_PREFIX = "/android_asset/"
    }
}
