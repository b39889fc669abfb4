package com.zalrebex.zangi.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import com.x2one.flow.R
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.alignParentStart
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dip
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent

class IndicatorMessagesUi constructor(_context: Context): AnkoComponent<ViewGroup> {

    private var context: Context = _context

    override fun createView(ui: AnkoContext<ViewGroup>): View = with(ui) {
        relativeLayout {

            textView {
                // The resource id lets callers look up this text view inside the inflated header.
                id = R.id.cache_sub_text
                text = resources.getString(R.string.indicator_messages)
                singleLine = true
                textColor = resources.getColor(R.color.app_main_color)
                textSize = 14f
                typeface = Typeface.DEFAULT_BOLD
                // Padding is given in dip, so it scales with screen density; at a density of 2,
                // dip(21) becomes 42 px of top padding.
                topPadding = dip(21)
                bottomPadding = dip(7)
                leftPadding = dip(17)
                rightPadding = dip(16)
            }.lparams(width = matchParent, height = wrapContent) {
                alignParentStart()
                centerVertically()
            }
        }
    }
}
