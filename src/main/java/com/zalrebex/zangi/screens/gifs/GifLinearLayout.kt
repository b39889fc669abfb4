package com.zalrebex.zangi.screens.gifs

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * The horizontal strip of GIF results shown above the conversation input.
 */
class GifLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    init {
        orientation = HORIZONTAL
    }
}
