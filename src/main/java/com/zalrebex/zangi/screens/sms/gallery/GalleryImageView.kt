package com.zalrebex.zangi.screens.sms.gallery

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.support.v7.widget.AppCompatImageView
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.core.common.GalleryItem
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry

/**
 * The thumbnail of a gallery photo or video, decoded off the main thread at cell size.
 */
class GalleryImageView(context: Context) : AppCompatImageView(context) {

    private var item: GalleryItem? = null

    fun loadGalleryImage(galleryItem: GalleryItem?) {
        item = galleryItem
        setImageDrawable(null)
        if (galleryItem == null) return
        val size = thumbnailSize(context)
        ZangiApplication.getMainExecutor().execute {
            val bitmap = when (galleryItem) {
                is PhotoEntry -> decode(galleryItem.path, size)
                is VideoEntry -> ThumbnailUtils.createVideoThumbnail(galleryItem.path, MediaStore.Video.Thumbnails.MINI_KIND)
                else -> null
            }
            // A cell reused for another item in the meantime keeps that item's picture.
            post { if (item === galleryItem) setImageBitmap(bitmap) }
        }
    }

    private fun decode(path: String, size: Int): Bitmap? {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= size && bounds.outHeight / (sample * 2) >= size) sample *= 2
        val options = BitmapFactory.Options()
        options.inSampleSize = sample
        return BitmapFactory.decodeFile(path, options)
    }

    companion object {
        /** A cell's side: a quarter of the screen width. */
        @JvmStatic
        fun thumbnailSize(context: Context): Int = context.resources.displayMetrics.widthPixels / 4
    }
}
