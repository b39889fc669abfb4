package com.zalrebex.zangi.extended

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.util.AttributeSet

/**
 * An edit text whose input can be switched off (no focus, no typing) and on again.
 */
class CustomEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {

    fun enableInput(enabled: Boolean) {
        isFocusable = enabled
        isFocusableInTouchMode = enabled
        isCursorVisible = enabled
        if (!enabled) clearFocus()
    }
}
