/*
 * Builds a grid of smileys in code, with no layout file. The adapter reads the count and the
 * pictures from the fragment's own SmileyRegistry by position. A tap passes that position to
 * insert(), which looks up the same pair again: the drawable resource id is first and the text
 * code is second. The host must set inputListener; with none set, taps are dropped.
 */
package com.zalrebex.zangi.screens.sms

import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.utils.SmileyRegistry

/**
 * The emoji page of the emoji panel: every smiley of SmileyRegistry; a tapped one goes to the
 * input listener as its text code drawn as the smiley.
 */
class SmsEmojiFragment : Fragment() {

    /**
     * The host implements this. It receives a builder holding only the tapped smiley's code, to
     * put into the message field.
     */
    interface SmsInputListener {
        fun onTextInserted(messageBuilder: SpannableStringBuilder)
    }

    /**
     * Null until the host sets it. insert() reads it at tap time, so it may be set or replaced
     * after the view exists.
     */
    var inputListener: SmsInputListener? = null

    private val registry = SmileyRegistry()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val grid = GridView(inflater.context)
        grid.numColumns = GridView.AUTO_FIT
        // 44 dp matches the cell size set in getView, so AUTO_FIT gives as many whole cells per
        // row as fit, stretched to fill the width.
        grid.columnWidth = ViewUtils.dpToPx(44)
        grid.stretchMode = GridView.STRETCH_COLUMN_WIDTH
        grid.adapter = object : BaseAdapter() {
            override fun getCount(): Int = registry.smileyCount

            override fun getItem(position: Int): Any = registry.getSmileyPair(position)

            override fun getItemId(position: Int): Long = position.toLong()

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // A recycled cell is reused when it is an ImageView. Only a new cell gets size,
                // scale type and padding, because a recycled one already has them.
                val cell = convertView as? ImageView ?: ImageView(parent.context).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewUtils.dpToPx(44), ViewUtils.dpToPx(44))
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    setPadding(ViewUtils.dpToPx(6), ViewUtils.dpToPx(6), ViewUtils.dpToPx(6), ViewUtils.dpToPx(6))
                }
                // The !! makes a pair without a resource id throw here while the grid is drawn.
                cell.setImageResource(registry.getSmileyPair(position).first!!)
                return cell
            }
        }
        grid.setOnItemClickListener { _, _, position, _ -> insert(position) }
        return grid
    }

    private fun insert(position: Int) {
        val pair = registry.getSmileyPair(position)
        // A smiley with no text code can't be put into text, so the tap does nothing.
        val code = pair.second ?: return
        val builder = SpannableStringBuilder(code)
        val drawable = resources.getDrawable(pair.first!!)
        val size = ViewUtils.dpToPx(20)
        // ImageSpan draws the drawable inside these bounds, which fixes its size in the text at 20
        // dp square.
        drawable.setBounds(0, 0, size, size)
        // The span covers exactly the code's characters (0 to 4 for a four-character code), so the
        // text keeps the code while the field shows the picture. EXCLUSIVE_EXCLUSIVE keeps text
        // typed at either edge out of the span.
        builder.setSpan(ImageSpan(drawable), 0, code.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        inputListener?.onTextInserted(builder)
    }
}
