package com.zalrebex.zangi.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.view.View
import android.widget.TextView
import com.x2one.flow.R

/**
 * Looks of buttons and links.
 */
object ViewStyleUtils {

    /** The button's background in colorRes when enabled and disabledColorRes when disabled. */
    @JvmStatic
    fun applyButtonStyle(button: View?, context: Context?, colorRes: Int, disabledColorRes: Int) {
        if (button == null || context == null) {
            return
        }
        val states = arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf())
        val colors = intArrayOf(ContextCompat.getColor(context, disabledColorRes), ContextCompat.getColor(context, colorRes))
        ViewCompat.setBackgroundTintList(button, ColorStateList(states, colors))
    }

    /** The text as a link: underlined, in the app colour. */
    @JvmStatic
    fun applyLinkStyle(textView: TextView?) {
        if (textView == null) {
            return
        }
        textView.paintFlags = textView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        textView.setTextColor(ContextCompat.getColor(textView.context, R.color.app_main_color))
    }
}
