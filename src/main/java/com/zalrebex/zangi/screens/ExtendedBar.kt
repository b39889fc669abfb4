package com.zalrebex.zangi.screens

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.ViewUtils
import com.x2one.flow.R

/**
 * The selection action bar shown in place of the toolbar while items are selected: a close
 * button (button id 0), the count of selected items, then one button per entry of [icons]
 * (button id -> icon), in the map's order. A tap reports the button id to the delegate.
 */
class ExtendedBar(context: Context, icons: Map<Int, Int>) : LinearLayout(context) {

    interface BarDelegate {
        fun buttonsClick(buttonType: Int)
    }

    private var delegate: BarDelegate? = null
    private val countView: TextView
    private val buttons = LinkedHashMap<Int, View>()

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(ContextCompat.getColor(context, R.color.app_main_color))
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(56))
        isClickable = true

        val close = createButton(R.drawable.arrow_back)
        close.setOnClickListener { delegate?.buttonsClick(0) }
        addView(close)

        countView = TextView(context)
        countView.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        countView.setPadding(ViewUtils.dpToPx(8), 0, ViewUtils.dpToPx(8), 0)
        addView(countView, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        for ((id, iconRes) in icons) {
            val button = createButton(iconRes)
            button.tag = id
            button.setOnClickListener { delegate?.buttonsClick(id) }
            buttons[id] = button
            addView(button)
        }
    }

    private fun createButton(iconRes: Int): ImageView {
        val button = ImageView(context)
        button.setImageResource(iconRes)
        button.scaleType = ImageView.ScaleType.CENTER
        button.layoutParams = LayoutParams(ViewUtils.dpToPx(48), ViewUtils.dpToPx(48))
        return button
    }

    fun setDelegate(delegate: BarDelegate?) {
        this.delegate = delegate
    }

    fun getCountOfSelectionTextView(): TextView? = countView

    fun setCount(count: String) {
        countView.text = count
    }

    /** Shows or hides the button with this id; an id the bar does not hold is ignored. */
    fun isShowInfoOrCopyOrReplyButton(show: Boolean, buttonId: Int) {
        buttons[buttonId]?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** The button with this id, e.g. as the anchor of a popup menu. */
    fun getItemByTag(buttonId: Int): View? = buttons[buttonId]

    fun show() {
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }
}
