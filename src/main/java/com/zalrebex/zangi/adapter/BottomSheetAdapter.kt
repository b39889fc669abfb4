package com.zalrebex.zangi.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.ViewUtils
import com.x2one.flow.R

/**
 * Rows of an action sheet: an optional icon (0 = none) and a text, one row per item, in order.
 */
class BottomSheetAdapter(private val context: Context?, private val items: List<Item>) : BaseAdapter() {

    class Item(val iconRes: Int, val textRes: Int)

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Item = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = convertView as? LinearLayout ?: createRow(parent)
        val item = items[position]
        val icon = row.getChildAt(0) as ImageView
        if (item.iconRes != 0) {
            icon.setImageResource(item.iconRes)
            icon.visibility = View.VISIBLE
        } else {
            icon.visibility = View.GONE
        }
        (row.getChildAt(1) as TextView).setText(item.textRes)
        return row
    }

    private fun createRow(parent: ViewGroup): LinearLayout {
        val ctx = context ?: parent.context
        val row = LinearLayout(ctx)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(ViewUtils.dpToPx(16), 0, ViewUtils.dpToPx(16), 0)
        row.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(52))
        val icon = ImageView(ctx)
        val iconParams = LinearLayout.LayoutParams(ViewUtils.dpToPx(24), ViewUtils.dpToPx(24))
        iconParams.marginEnd = ViewUtils.dpToPx(24)
        row.addView(icon, iconParams)
        val text = TextView(ctx)
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        text.setTextColor(ContextCompat.getColor(ctx, R.color.color_black))
        row.addView(text)
        return row
    }
}
