package com.zalrebex.zangi.callback

import android.graphics.Bitmap

/** Hears a conversation's chat background once it is loaded (null: none). */
interface ChatBackgroundCallback {
    fun onBitmapLoaded(bitmap: Bitmap?)
}
