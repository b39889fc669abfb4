/*
 * Pairs a BUCKET-type pager page with the sticker pack it shows, read back through getBucket.
 */
package com.zalrebex.zangi.screens.sms.pager.bucket

import com.zalrebex.zangi.core.model.sticker.StickerBucket
import com.zalrebex.zangi.screens.sms.pager.page.SmsPageItem

/**
 * The page of one sticker pack.
 */
class BucketPageItem(private val bucket: StickerBucket) : SmsPageItem(Type.BUCKET) {
    fun getBucket(): StickerBucket = bucket
}
