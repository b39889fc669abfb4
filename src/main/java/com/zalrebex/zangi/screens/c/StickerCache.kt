package com.zalrebex.zangi.screens.c

import android.content.Context
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView

/**
 * Sticker pictures already found on disk: sticker info -> picture file path, shared by all users.
 */
class StickerCache(private val context: Context) {

    fun getCache(): MutableMap<String, Any?> = cache

    /** Shows the picture file at [path]; [defaultRes] (when not 0) if it can't be read. */
    fun showCached(path: String?, view: View, defaultRes: Int) {
        val imageView = view as? ImageView ?: return
        val bitmap = if (path == null) null else BitmapFactory.decodeFile(path)
        if (bitmap != null) imageView.setImageBitmap(bitmap) else if (defaultRes != 0) imageView.setImageResource(defaultRes)
    }

    companion object {
        private val cache: MutableMap<String, Any?> = java.util.concurrent.ConcurrentHashMap()
    }
}
