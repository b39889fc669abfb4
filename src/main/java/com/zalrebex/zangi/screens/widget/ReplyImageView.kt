package com.zalrebex.zangi.screens.widget

import android.content.Context
import android.graphics.BitmapFactory
import android.support.v7.widget.AppCompatImageView
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.screens.c.StickerLoader
import com.zalrebex.zangi.utils.AvatarImageLoader
import com.x2one.flow.R
import java.io.File

/**
 * The small picture of a reply preview: a photo or video thumbnail, a file-type icon, a sticker
 * or a contact's avatar; the default picture shows until (or unless) one is loaded.
 */
class ReplyImageView(context: Context) : AppCompatImageView(context) {

    private var defaultImageResId = 0
    private var loadingPath: String? = null

    fun setDefaultImageResId(resId: Int) {
        defaultImageResId = resId
        setImageResource(resId)
    }

    /** The picture file at [path], decoded off the main thread at about [width] x [height]. */
    fun loadImageThumb(path: String?, width: Int, height: Int) {
        loadingPath = path
        if (defaultImageResId != 0) setImageResource(defaultImageResId) else setImageDrawable(null)
        if (path == null || !File(path).isFile) return
        ZangiApplication.getMainExecutor().execute {
            val bounds = BitmapFactory.Options()
            bounds.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, bounds)
            var sample = 1
            while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) sample *= 2
            val options = BitmapFactory.Options()
            options.inSampleSize = sample
            val bitmap = BitmapFactory.decodeFile(path, options)
            post { if (loadingPath == path && bitmap != null) setImageBitmap(bitmap) }
        }
    }

    /** The icon of a file type (its extension). */
    fun loadImageWithType(fileType: String?, width: Int, height: Int) {
        loadingPath = null
        setImageResource(when (fileType?.lowercase()) {
            "jpg", "jpeg", "png", "gif", "bmp", "webp" -> R.drawable.ic_action_photo
            "mp4", "3gp", "mkv", "avi", "mov" -> R.drawable.ic_action_video
            else -> R.drawable.file_type_icon
        })
    }

    fun loadStickerWithId(stickerId: String?, width: Int, height: Int) {
        loadImageThumb(if (stickerId == null) null else StickerLoader.stickerFile(stickerId).path, width, height)
    }

    fun loadContactAvatarWithNumber(number: String, width: Int, height: Int) {
        loadingPath = null
        AvatarImageLoader.loadAvatar(context, this, number, null, false, R.drawable.default_contact_avatar_big)
    }
}
