package com.zalrebex.zangi.screens.sms.gallery.model

import com.zalrebex.zangi.core.common.GalleryItem
import com.zalrebex.zangi.core.enums.ConversationType

/**
 * A photo of the device gallery, offered in the conversation's gallery panel.
 */
data class PhotoEntry(val path: String) : GalleryItem {
    override fun getType(): ConversationType = ConversationType.PHOTO_ENTRY
}
