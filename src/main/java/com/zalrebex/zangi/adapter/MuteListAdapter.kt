package com.zalrebex.zangi.adapter

import android.app.Activity
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.items.MuteListItem

/**
 * The choices of the mute dialog, one checkable row each; the current mute is checked.
 */
class MuteListAdapter(private val items: ArrayList<MuteListItem>, private val activity: Activity?) : BaseAdapter() {

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): MuteListItem = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = convertView as? CheckedTextView ?: CheckedTextView(activity ?: parent.context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setPadding(ViewUtils.dpToPx(24), ViewUtils.dpToPx(14), ViewUtils.dpToPx(24), ViewUtils.dpToPx(14))
            setCheckMarkDrawable(android.R.drawable.checkbox_on_background)
        }
        val item = items[position]
        row.text = item.getName()
        row.isChecked = item.isChecked()
        row.checkMarkDrawable?.mutate()?.alpha = if (item.isChecked()) 255 else 0
        return row
    }
}
