/*
 * Builds, with Anko, the footer row of a cache list: a clear-cache label on the start side, a size
 * label and a spinner that share the end slot, and a thin divider along the bottom. The size label
 * starts gone and the spinner visible, so a freshly created row shows loading.
 * CacheFooterViewHolder later finds the size label and spinner by their ids and shows exactly one
 * of them.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.screens.LayoutUtils
import com.x2one.flow.R
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentEnd
import org.jetbrains.anko.alignParentLeft
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.alignParentStart
import org.jetbrains.anko.allCaps
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

/**
 * Builds the view tree in code instead of inflating XML; the ids set below are what
 * CacheFooterViewHolder looks up.
 */
class CacheFooterComponent(private var context: Context) : AnkoComponent<ViewGroup> {

    override fun createView(ui: AnkoContext<ViewGroup>): View = with(ui) {
        relativeLayout  {


            // Static label; its text comes from resources and nothing here changes it later.
            textView() {
                id = R.id.cache_footer_text
                text = resources.getString(R.string.clear_cache)
                allCaps = true
                textColor = resources.getColor(R.color.color_dark_gray)
                textSize = 16f
                gravity = Gravity.CENTER_VERTICAL
                typeface = Typeface.SANS_SERIF

            }.lparams(wrapContent, dip(50)) {
                // Start/end rules mirror the layout for right-to-left languages, but they only
                // exist from API 17, so older devices fall back to left.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    alignParentStart()
                } else {
                    alignParentLeft()
                }
                // The 16dp inset is applied the same way: marginStart on API 17 and up, leftMargin
                // below it.
                val startMargin = dip(16)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    marginStart = startMargin
                } else {
                    leftMargin = startMargin
                }
            }

            // Size label with no text yet; CacheFooterViewHolder fills it and makes it visible
            // once a size is known.
            textView() {
                id = R.id.cache_footer_size

                allCaps = true
                textColor = resources.getColor(R.color.app_main_color)
                textSize = 16f
                visibility = View.GONE
                typeface = Typeface.SANS_SERIF

            }.lparams(wrapContent, matchParent) {
                // Start margin is applied through a helper instead of the inline version check
                // used for the first label.
                LayoutUtils.setMarginStartCompat(this, dip(16))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    alignParentEnd()
                } else {
                    alignParentRight()
                }
                centerVertically()
                setGravity(Gravity.CENTER_VERTICAL)
            }


            // Spinner pinned to the same end edge as the size label, so the two overlap and must
            // not both be visible.
            progressBar() {
                id = R.id.cache_footer_progress
                visibility = View.VISIBLE
                topPadding = dip(16)
                bottomPadding = dip(16)
            }.lparams(dip(56), matchParent) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    alignParentEnd()
                } else {
                    alignParentRight()
                }
                centerVertically()
                setGravity(Gravity.CENTER_VERTICAL)
            }

            // One-line divider along the bottom, inset at the start by the same 16dp as the label.
            view() {
                backgroundColor = resources.getColor(R.color.divider_color)
            }.lparams(matchParent, dip(0.5f)) {
                alignParentBottom()
                LayoutUtils.setMarginStartCompat(this, dip(16))
            }

        }
    }
}
