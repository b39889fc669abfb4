/*
 * Shows an icon next to a name view and gives the name a 5 dp start margin. It sets marginStart on
 * API 17 and later and leftMargin on earlier versions.
 */
@file:JvmName("IconMarginHelper")

package com.zalrebex.zangi.adapter

import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.ViewUtils

fun showIconWithMargin(nameView: TextView, iconView: ImageView) {
    applyIconLayout(nameView, iconView)
}

private fun applyIconLayout(nameView: TextView, iconView: ImageView) {
    iconView.visibility = View.VISIBLE

    // The cast needs the name view to sit in a RelativeLayout; otherwise it throws
    // ClassCastException.
    val layoutParams = nameView.layoutParams as RelativeLayout.LayoutParams
    val margin = ViewUtils.dpToPx(5)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        layoutParams.marginStart = margin
    } else {
        layoutParams.leftMargin = margin
    }

    // Reassigning the params makes the view lay itself out again with the new margin.
    nameView.layoutParams = layoutParams
}
