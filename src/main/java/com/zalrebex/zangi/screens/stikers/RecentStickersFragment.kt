/*
 * Keeps the recently tapped sticker codes as one comma-joined configuration string. onCreateView
 * reads that string into a grid. Both this page and StickerBucketFragment write to it through
 * addRecentSticker before telling their own listener.
 */
package com.zalrebex.zangi.screens.stikers

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.screens.c.StickerLoader

/**
 * The page of the stickers sent last (newest first, at most 24); a tapped one goes to the
 * listener and moves to the front.
 */
class RecentStickersFragment : Fragment() {

    interface StickerSelectionListener {
        fun onStickerSelected(byteCode: String)
    }

    var stickerListener: StickerSelectionListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Codes whose picture file is gone are left out of the grid but stay stored.
        val codes = recentStickers().filter { StickerLoader.stickerFile(it).isFile }
        return stickerGrid(inflater.context, codes, { StickerLoader.stickerFile(it) }) { code ->
            addRecentSticker(code)
            stickerListener?.onStickerSelected(code)
        }
    }

    companion object {
        private const val RECENT_STICKERS_KEY = "com.x2one.flow.RECENT_STICKERS"
        private const val MAX_RECENT = 24

        /**
         * An unset value gives "", whose split yields one empty string; the filter drops it, so
         * nothing stored means an empty list.
         */
        private fun recentStickers(): List<String> =
                ZangiEngine.getInstance().getConfigurationService().getString(RECENT_STICKERS_KEY, "")
                        .split(',').filter { it.isNotEmpty() }

        /**
         * Removing first keeps each code once: with "a,b,c" stored, tapping b stores "b,a,c". take
         * drops anything past the 24th code.
         */
        internal fun addRecentSticker(code: String) {
            val list = ArrayList(recentStickers())
            list.remove(code)
            list.add(0, code)
            ZangiEngine.getInstance().getConfigurationService()
                    .putString(RECENT_STICKERS_KEY, list.take(MAX_RECENT).joinToString(","), true)
        }
    }
}
