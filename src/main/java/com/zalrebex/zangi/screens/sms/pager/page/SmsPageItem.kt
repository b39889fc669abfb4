package com.zalrebex.zangi.screens.sms.pager.page

/**
 * A page of the emoji panel: emoji, recent stickers, GIFs or one sticker pack (BucketPageItem).
 */
open class SmsPageItem(private val type: Type) {

    enum class Type {
        EMOJI, RECENT, GIF, BUCKET
    }

    fun getType(): Type = type
}
