/*
 * Builds a fixed 72dp-wide cell for the horizontal forward list, with an avatar above at most two
 * lines of name. configureItem records the cell's list position and fills the views. A tap passes
 * that position to the delegate.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.x2one.flow.R
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.utils.ContactEntry
import com.zalrebex.zangi.utils.DimensionUtils
import java.lang.ref.WeakReference

/** One target of the horizontal forward list: avatar above the name; a tap selects it. */
class ForwardHorizontalListItem(context: Context) : LinearLayout(context) {

    interface Delegate {
        fun onItemSelected(position: Int)
    }

    private val avatar = AvatarImageView(context)
    private val name = TextView(context)
    /**
     * Held weakly so the cell doesn't keep its delegate alive; once it is collected or unset, taps
     * are ignored.
     */
    private var delegate: WeakReference<Delegate>? = null
    /**
     * Stays -1 until configureItem is called, so a tap before then reports -1.
     */
    private var position = -1

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val padding = DimensionUtils.dpToPx(6)
        setPadding(padding, padding, padding, padding)
        layoutParams = LayoutParams(DimensionUtils.dpToPx(72), LayoutParams.WRAP_CONTENT)
        setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        val size = AvatarImageView.getSizePixels(AvatarImageView.Companion.AvatarSizeType.MIDDLE)
        addView(avatar, LayoutParams(size, size))
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        name.setTextColor(ContextCompat.getColor(context, R.color.recent_name_text_color))
        name.gravity = Gravity.CENTER
        name.maxLines = 2
        name.ellipsize = TextUtils.TruncateAt.END
        addView(name, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        setOnClickListener { delegate?.get()?.onItemSelected(position) }
    }

    fun configureItem(entry: ContactEntry, position: Int) {
        this.position = position
        // A null or empty name falls back to the number.
        name.text = if (entry.name.isNullOrEmpty()) entry.number else entry.name
        val extId = entry.extId
        // Without an ext id the avatar is looked up by number, with the group flag choosing a
        // group or single picture.
        if (extId != null) avatar.loadAvatar(extId) else avatar.loadAvatar(entry.number, entry.isGroup)
    }

    fun setDelegate(delegate: WeakReference<Delegate>?) {
        this.delegate = delegate
    }
}
