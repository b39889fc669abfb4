/*
 * Builds a call-log row in code rather than from a layout. The row runs left to right: a small
 * fixed-size avatar, then a column with the name above the call-count text that takes the
 * remaining width, then a right-hand column with the date above a 24dp info icon. The child views
 * are public fields, so whoever binds the row sets their text and images directly. The right-hand
 * column gets the id recent_info.
 */
package com.zalrebex.zangi.screens.recent

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.x2one.flow.R
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.utils.DimensionUtils

/**
 * One row of the call log: avatar, name, the last call's status with the number of calls, and on
 * the right the date above an info icon (the info part, id recent_info, opens the contact).
 */
class RecentItemView(context: Context) : LinearLayout(context) {

    val avatarImg: AvatarImageView = AvatarImageView(context)
    val tvDisplayNumber: TextView = TextView(context)
    val tvRecentCallCount: TextView = TextView(context)
    val recentDate: TextView = TextView(context)
    val recentInfoLayout: LinearLayout = LinearLayout(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = DimensionUtils.dpToPx(12)
        // The row has 12dp padding on the left and 8dp above and below. There is none on the
        // right, because the info column pads itself by 12dp on both sides.
        setPadding(padding, DimensionUtils.dpToPx(8), 0, DimensionUtils.dpToPx(8))
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)

        val avatarSize = AvatarImageView.getSizePixels(AvatarImageView.Companion.AvatarSizeType.SMALL)
        addView(avatarImg, LayoutParams(avatarSize, avatarSize))

        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        // A width of 0 with weight 1 gives this column all the space the avatar and the info
        // column leave. A long name is then cut short instead of pushing the date off the row.
        val textsParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        textsParams.marginStart = padding
        addView(texts, textsParams)

        tvDisplayNumber.setTextColor(ContextCompat.getColor(context, R.color.recent_name_text_color))
        tvDisplayNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        tvDisplayNumber.setSingleLine()
        // Names stay on a single line and are cut with an ellipsis at the end.
        tvDisplayNumber.ellipsize = TextUtils.TruncateAt.END
        texts.addView(tvDisplayNumber)

        tvRecentCallCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        // Leaves 4dp between the text and any compound drawable set on it, such as a call-type
        // icon.
        tvRecentCallCount.compoundDrawablePadding = DimensionUtils.dpToPx(4)
        tvRecentCallCount.gravity = Gravity.CENTER_VERTICAL
        texts.addView(tvRecentCallCount)

        // This id is set on the whole right-hand column, not on the icon alone, so the date is
        // part of the same view.
        recentInfoLayout.id = R.id.recent_info
        recentInfoLayout.orientation = VERTICAL
        recentInfoLayout.gravity = Gravity.CENTER_HORIZONTAL
        recentInfoLayout.setPadding(padding, 0, padding, 0)
        // MATCH_PARENT height makes the info column as tall as the row, so the column spans the
        // row's full height.
        addView(recentInfoLayout, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))

        recentDate.setTextColor(ContextCompat.getColor(context, R.color.recent_date_text_color))
        recentDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        recentInfoLayout.addView(recentDate)

        val info = ImageView(context)
        info.setImageResource(R.drawable.ic_recent_info)
        val infoSize = DimensionUtils.dpToPx(24)
        val infoParams = LayoutParams(infoSize, infoSize)
        // Leaves a 4dp gap between the date and the icon.
        infoParams.topMargin = DimensionUtils.dpToPx(4)
        recentInfoLayout.addView(info, infoParams)
    }
}
