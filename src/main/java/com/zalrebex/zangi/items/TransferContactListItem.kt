/*
 * Builds a full-width row for the transfer-contact list: a small avatar, then a stretching column
 * with the name over the number. configureItem stores the row's position and fills the views. A
 * tap hands that position to the delegate. getAvatarImg and getName expose two of the child views
 * to the code that owns the row.
 */
package com.zalrebex.zangi.items

import android.app.Activity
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

/** One row of the transfer-contact list: avatar, name and number; a tap selects the row. */
class TransferContactListItem(activity: Activity) : LinearLayout(activity) {

    interface Delegate {
        fun onContactSelected(integer: Int?)
    }

    private val avatarImg = AvatarImageView(activity)
    private val nameView = TextView(activity)
    private val numberView = TextView(activity)
    /**
     * Held directly, so the delegate stays reachable for as long as the row is; null makes taps do
     * nothing.
     */
    private var delegate: Delegate? = null
    /**
     * Null until configureItem, so a tap on an unconfigured row reports null to the delegate.
     */
    private var position: Int? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = DimensionUtils.dpToPx(12)
        setPadding(padding, DimensionUtils.dpToPx(8), padding, DimensionUtils.dpToPx(8))
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        val size = AvatarImageView.getSizePixels(AvatarImageView.Companion.AvatarSizeType.SMALL)
        addView(avatarImg, LayoutParams(size, size))
        val texts = LinearLayout(activity)
        texts.orientation = VERTICAL
        // Width 0 with weight 1 gives the text column all the width the avatar leaves.
        val textParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        textParams.marginStart = padding
        addView(texts, textParams)
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        nameView.setTextColor(ContextCompat.getColor(activity, R.color.recent_name_text_color))
        nameView.setSingleLine()
        nameView.ellipsize = TextUtils.TruncateAt.END
        texts.addView(nameView)
        numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        numberView.setTextColor(ContextCompat.getColor(activity, R.color.recent_date_text_color))
        texts.addView(numberView)
        setOnClickListener { delegate?.onContactSelected(position) }
    }

    fun setDelegate(delegate: Delegate?) {
        this.delegate = delegate
    }

    fun configureItem(entry: ContactEntry, position: Int) {
        this.position = position
        // A null or empty name shows the number instead, so the number then appears on both lines.
        nameView.text = if (entry.name.isNullOrEmpty()) entry.number else entry.name
        numberView.text = entry.number
        val extId = entry.extId
        // Without an ext id the avatar comes from the number, as a group or a single user by
        // isGroup.
        if (extId != null) avatarImg.loadAvatar(extId) else avatarImg.loadAvatar(entry.number, entry.isGroup)
    }

    fun getAvatarImg(): AvatarImageView = avatarImg

    fun getName(): TextView = nameView
}
