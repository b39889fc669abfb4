package com.zalrebex.zangi

import android.view.View

/** This many dp in pixels. */
val Int.dp: Int
    get() = ViewUtils.dpToPx(this)

fun Int.dp2px(): Int = ViewUtils.dpToPx(this)

fun View.hide() = ViewUtils.hide(this)

fun View.show() = ViewUtils.show(this)

fun hideView(view: View?) = ViewUtils.hide(view)
