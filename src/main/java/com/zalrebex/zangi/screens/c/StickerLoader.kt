package com.zalrebex.zangi.screens.c

import android.content.Context
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.StoragePaths
import java.io.File
import java.util.WeakHashMap

/**
 * Shows the sticker of a sticker message: its picture file, found by the message's sticker info,
 * is decoded off the main thread and remembered in the StickerCache.
 */
class StickerLoader(private val context: Context) {

    fun load(message: ZangiMessage, view: View, defaultRes: Int) {
        val imageView = view as? ImageView ?: return
        val info = message.msgInfo
        pending[imageView] = info
        if (defaultRes != 0) imageView.setImageResource(defaultRes)
        if (info.isNullOrEmpty()) return
        val file = stickerFile(info)
        if (!file.isFile) return
        ZangiApplication.getMainExecutor().execute {
            val bitmap = BitmapFactory.decodeFile(file.path) ?: return@execute
            StickerCache(context).getCache()[info] = file.path
            imageView.post { if (pending[imageView] == info) imageView.setImageBitmap(bitmap) }
        }
    }

    companion object {
        /** The sticker info each view was last asked to show, touched on the main thread only. */
        private val pending = WeakHashMap<ImageView, String?>()

        /** Where the sticker pictures are kept, one "<sticker info>.png" each. */
        @JvmField
        val STICKERS_DIR = StoragePaths.ROOT_PATH + "/stickers/"

        @JvmStatic
        fun stickerFile(stickerInfo: String): File =
                File(STICKERS_DIR, if (stickerInfo.endsWith(".png")) stickerInfo else "$stickerInfo.png")
    }
}
