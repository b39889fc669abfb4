package com.zalrebex.zangi.screens

import android.support.v4.view.ViewCompat
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

/** Margins that follow the layout direction, and small layout checks. */
object LayoutUtils {

    /** End margin (right in left-to-right layouts). */
    @JvmStatic
    fun setMarginEndCompat(params: ViewGroup.MarginLayoutParams, margin: Int) {
        params.marginEnd = margin
        params.rightMargin = margin
    }

    @JvmStatic
    fun setMarginEnd(params: ViewGroup.MarginLayoutParams, margin: Int) = setMarginEndCompat(params, margin)

    @JvmStatic
    fun setEndMargin(params: ViewGroup.MarginLayoutParams, margin: Int) = setMarginEndCompat(params, margin)

    /** Start margin (left in left-to-right layouts). */
    @JvmStatic
    fun setMarginStartCompat(params: ViewGroup.MarginLayoutParams, margin: Int) {
        params.marginStart = margin
        params.leftMargin = margin
    }

    @JvmStatic
    fun applyMargin(params: ViewGroup.MarginLayoutParams, margin: Int) = setMarginStartCompat(params, margin)

    @JvmStatic
    fun setMarginTop(params: ViewGroup.MarginLayoutParams, margin: Int) {
        params.topMargin = margin
    }

    /** Right-to-left placement where start/end rules are not available: to the parent's left. */
    @JvmStatic
    fun applyRtlRule(params: RelativeLayout.LayoutParams) {
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
    }

    @JvmStatic
    fun isViewAttached(view: View): Boolean = ViewCompat.isAttachedToWindow(view)
}

/** The same margin on all four sides. */
fun ViewGroup.MarginLayoutParams.setMargins(margin: Int) = setMargins(margin, margin, margin, margin)

var ViewGroup.MarginLayoutParams.endMargin: Int
    get() = marginEnd
    set(value) = LayoutUtils.setMarginEndCompat(this, value)

@JvmName("applyEndMargin")
fun ViewGroup.MarginLayoutParams.setEndMargin(margin: Int) = LayoutUtils.setMarginEndCompat(this, margin)
