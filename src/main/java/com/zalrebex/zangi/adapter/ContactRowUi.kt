/*
 * Builds one list row in code with Anko: a vertical container holding a RelativeLayout row with a
 * thin divider below it. In the row, an avatar sits at the start edge, a hidden group icon follows
 * it, and the single-line name follows the icon. The end edge is shared by a hidden size label and
 * a visible progress spinner. Each view has a resource id so binding code can find it. Each
 * horizontal rule depends on API level: start and end rules from API 17 up, left and right rules
 * below that, so rows mirror in right-to-left layouts only on newer devices.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import com.zalrebex.zangi.screens.LayoutUtils
import com.x2one.flow.R

import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentLeft
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

class ContactRowUi(private val context: Context) : AnkoComponent<ViewGroup> {
    /**
     * Returns the outer vertical layout, whose only children are the row and then the divider,
     * added in that order so the divider sits below the row.
     */
    override fun createView(ui: AnkoContext<ViewGroup>): View = with(ui) {
        verticalLayout {
            backgroundColor = R.color.settings_page_bg_color
            backgroundResource = R.drawable.list_item_or_button_click_riple_hover
            relativeLayout {
                backgroundColor = R.color.settings_page_bg_color
                backgroundResource = R.color.outgoing_screen_buttons_menu_disable_circke_stroke_full_transparent_color

                imageView {
                    id = R.id.cache_avatar
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }.lparams(dip(40), dip(40)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        addRule(RelativeLayout.ALIGN_PARENT_START)
                    } else {
                        alignParentLeft()
                    }
                }

                imageView {
                    id = R.id.cache_group_icon
                    imageResource = R.drawable.group_icon
                    // While the icon is GONE, RelativeLayout follows the icon's own END_OF rule to
                    // the avatar when placing the name, so the name sits beside the avatar until
                    // binding code shows the icon.
                    visibility = View.GONE
                }.lparams(height = wrapContent, width = wrapContent) {
                    gravity = Gravity.CENTER_VERTICAL
                    centerVertically()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        addRule(RelativeLayout.END_OF, R.id.cache_avatar)
                        marginStart = dip(14)
                    } else {
                        addRule(RelativeLayout.RIGHT_OF, R.id.cache_avatar)
                        leftMargin = dip(14)
                    }
                }

                textView {
                    // The name sizes to its content and ends in an ellipsis when it runs out of
                    // room; it is anchored after the group icon, with 14dp on its start side.
                    id = R.id.cache_name
                    ellipsize = TextUtils.TruncateAt.END
                    singleLine = true
                    textSize = 16f
                    textColor = resources.getColor(R.color.primary_text_color_in_settings_page)
                    gravity = Gravity.CENTER_VERTICAL
                    typeface = Typeface.SANS_SERIF
                }.lparams(wrapContent, matchParent) {
                    centerVertically()
                    LayoutUtils.applyMargin(this, dip(80))
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        addRule(RelativeLayout.END_OF, R.id.cache_group_icon)
                        marginStart = dip(14)
                    } else {
                        addRule(RelativeLayout.RIGHT_OF, R.id.cache_group_icon)
                        leftMargin = dip(14)
                    }
                    gravity = Gravity.START
                }

                textView {
                    id = R.id.cache_size
                    singleLine = true
                    textSize = 16f
                    typeface = Typeface.SANS_SERIF
                    // Starts hidden; it is aligned to the same end edge as the progress bar below,
                    // so the two take the same spot.
                    visibility = View.GONE
                    textColor = resources.getColor(R.color.app_main_color)
                }.lparams(wrapContent, matchParent) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        addRule(RelativeLayout.ALIGN_PARENT_END)
                    } else {
                        alignParentRight()
                    }
                    centerVertically()
                    gravity = Gravity.CENTER_VERTICAL
                }

                progressBar {
                    id = R.id.cache_progress_adapter
                    topPadding = dip(16)
                    bottomPadding = dip(16)
                    // Visible from the start, so a new row shows a spinner in the end slot until
                    // binding code changes it; it is 56dp wide and as tall as the row, with 16dp
                    // padding above and below.
                    visibility = View.VISIBLE
                }.lparams(dip(56), matchParent) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        addRule(RelativeLayout.ALIGN_PARENT_END)
                    } else {
                        alignParentRight()
                    }
                    centerVertically()
                    gravity = Gravity.CENTER_VERTICAL
                }
            }.lparams {
                topMargin = dip(6)
                leftMargin = dip(14)
                rightMargin = dip(14)
                bottomMargin = dip(6)
            }
            view {
                this.backgroundColor = resources.getColor(R.color.divider_color)
            }.lparams(matchParent, dip(0.5f))
        }
    }
}
