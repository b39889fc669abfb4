/*
 * A static entry point for Java callers; each argument, nulls included, goes unchanged to the
 * styling call.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.view.View

/**
 * Button colours (the same as ViewStyleUtils.applyButtonStyle).
 */
object ButtonUtils {

    @JvmStatic
    fun setButtonColors(button: View?, context: Context?, colorRes: Int, disabledColorRes: Int) =
        ViewStyleUtils.applyButtonStyle(button, context, colorRes, disabledColorRes)
}
