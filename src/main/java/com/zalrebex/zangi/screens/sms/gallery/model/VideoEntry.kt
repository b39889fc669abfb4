package com.zalrebex.zangi.screens.sms.gallery.model

import com.zalrebex.zangi.core.common.GalleryItem
import com.zalrebex.zangi.core.enums.ConversationType

/**
 * A video of the device gallery (its media store id and length in milliseconds), offered in the
 * conversation's gallery panel.
 */
data class VideoEntry(val path: String, val videoId: Long, val duration: Long) : GalleryItem {
    override fun getType(): ConversationType = ConversationType.VIDEO_ENTRY
}
