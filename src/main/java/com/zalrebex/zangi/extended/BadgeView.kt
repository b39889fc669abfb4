package com.zalrebex.zangi.extended

import android.content.Context
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatTextView
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.FrameLayout
import com.x2one.flow.R
import com.zalrebex.zangi.utils.DimensionUtils

/**
 * A count badge over the icon of tab [tabIndex] of [tabLayout] (unread chats, missed calls).
 * The tab's custom view must be a FrameLayout; the badge sits at its top end, hidden until shown.
 */
class BadgeView(context: Context, tabLayout: TabLayout, tabIndex: Int) : AppCompatTextView(context) {

    init {
        val host = tabLayout.getTabAt(tabIndex)?.customView as? ViewGroup
                ?: throw IllegalArgumentException("tab $tabIndex has no custom view to hold a badge")
        setTextColor(ContextCompat.getColor(context, R.color.badge_text_color))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        gravity = Gravity.CENTER
        setBackgroundResource(R.drawable.badge_background)
        val padding = DimensionUtils.dpToPx(4)
        setPadding(padding, 0, padding, 0)
        minWidth = DimensionUtils.dpToPx(18)
        val size = DimensionUtils.dpToPx(18)
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, size, Gravity.TOP or Gravity.END)
        params.topMargin = DimensionUtils.dpToPx(2)
        params.marginEnd = DimensionUtils.dpToPx(12)
        visibility = View.GONE
        host.addView(this, params)
    }

    /** Shows the badge, running [first] and then [then] on it. */
    fun show(first: Animation?, then: Animation?) {
        visibility = View.VISIBLE
        if (first == null) return
        first.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                if (then != null) startAnimation(then)
            }
        })
        startAnimation(first)
    }

    fun hide() {
        clearAnimation()
        visibility = View.GONE
    }
}
