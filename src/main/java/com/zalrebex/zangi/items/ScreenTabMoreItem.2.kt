package com.zalrebex.zangi.items

import android.os.Build
import android.support.v4.content.ContextCompat.getColor
import android.support.v4.content.ContextCompat.getDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.screens.endMargin
import com.x2one.flow.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent

/**
 * Builds the rows of the more tab in code. Each create method makes new views, keeps them in a
 * field and adds them to rootLinearLayoutItems. If that field is null, the safe call adds nothing
 * and no error is raised. Calling a method twice adds a second row, and the field then points only
 * to the newer one.
 */
class ScreenTabMoreItem : RelativeLayout {

    private var rootLinearLayoutItems: LinearLayout? = null
    private var charAvatarImageView: CharAvatarView? = null
    private var userStatusIcon: ImageView? = null
    private var avatarImageView: AvatarImageView? = null
    private var userName: TextView? = null
    private var inviteFriendRelativeLayout: RelativeLayout? = null
    private var invaiteFreandIcon: ImageView? = null
    private var inviteFriendText: TextView? = null
    private var bottomLine: TextView? = null
    private var wepDescRelativeLayout: RelativeLayout? = null
    private var wepDescIcon: ImageView? = null
    private var wepDescText: TextView? = null

    private var lowDataRelativeLayout: RelativeLayout? = null
    private var lowDataIcon: ImageView? = null
    private var linearTextViewLayout: LinearLayout? = null

    /**
     * The row must be assigned before the icon and text are built, because both add themselves to
     * it through a safe call. Building them first would drop them silently. The row is attached to
     * the root last, and rows appear in the order their methods run.
     */
    fun createInvaiteFriendRelativeLayout() {
        inviteFriendRelativeLayout = RelativeLayout(context)
        inviteFriendRelativeLayout?.id = R.id.invite_to_zangi
        var layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        inviteFriendRelativeLayout?.layoutParams = layoutParams
        inviteFriendRelativeLayout?.topPadding = context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        inviteFriendRelativeLayout?.bottomPadding = context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        inviteFriendRelativeLayout?.backgroundDrawable = getDrawable(context,R.drawable.list_item_or_button_click_riple_hover)
        // The row is made clickable so it takes touches and its pressed state drives the ripple
        // background.
        inviteFriendRelativeLayout?.isClickable = true
        createInviteFriendIcon()
        createInviteFriendText()
        rootLinearLayoutItems?.addView(inviteFriendRelativeLayout)
    }

    /**
     * This must run after inviteFriendRelativeLayout is assigned, or the icon is never added.
     */
    fun createInviteFriendIcon() {
        invaiteFreandIcon = ImageView(context)
        invaiteFreandIcon?.id = R.id.invite_icon_id
        val params = RelativeLayout.LayoutParams(wrapContent,wrapContent)
        params.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        val startMargin = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        // From API 17 marginStart is set alongside leftMargin, so the margin follows layout
        // direction. Below that, only leftMargin exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = startMargin
        } else {
            params.leftMargin = startMargin
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        invaiteFreandIcon?.layoutParams = params
        invaiteFreandIcon?.setImageDrawable(getDrawable(context,R.drawable.menu_invite_friends))
        inviteFriendRelativeLayout?.addView(invaiteFreandIcon)
    }

    fun createInviteFriendText() {
        inviteFriendText = TextView(context)
        val params = RelativeLayout.LayoutParams(wrapContent,wrapContent)
        // The text is aligned to the parent edge, not placed relative to the icon. Its start
        // margin alone keeps it clear of the icon.
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_START)
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        params.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge)
        val startMargin = context.resources.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = startMargin
        } else {
            params.leftMargin = startMargin
        }
        params.rightMargin = context.resources.getDimensionPixelOffset(R.dimen.padding)
        params.endMargin = context.resources.getDimensionPixelOffset(R.dimen.padding)
        inviteFriendText?.layoutParams = params
        inviteFriendText?.text = context.resources.getString(R.string.title_invite_to_zangi)
        // A plain float passed to textSize is read as sp, so this row scales with the user's font
        // setting. The web desc text instead uses a pixel value from a dimension resource.
        inviteFriendText?.textSize = 16.toFloat()
        inviteFriendText?.textColor = getColor(context,R.color.color_black)
        inviteFriendText?.singleLine = true
        inviteFriendText?.ellipsize = TextUtils.TruncateAt.END
        inviteFriendRelativeLayout?.addView(inviteFriendText)
    }

    /**
     * A TextView serves as a thin colored separator whose height comes from separator_line_height.
     * It is always added to the root, even when hidden.
     */
    fun createBottomLine(lineVisible:Boolean) {
        bottomLine = TextView(context)
        val params = LinearLayout.LayoutParams(matchParent,context.resources.getDimensionPixelOffset(R.dimen.separator_line_height))
        params.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge)
        val startMargin = context.resources.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = startMargin
        } else {
            params.leftMargin = startMargin
        }
        bottomLine?.layoutParams = params
        bottomLine?.backgroundColor = getColor(context,R.color.menu_separator_thin_gray)
        if (lineVisible) {
            bottomLine?.visibility = View.VISIBLE
        } else {
            // GONE, unlike INVISIBLE, takes up no space, so the row below sits flush.
            bottomLine?.visibility = View.GONE
        }
        rootLinearLayoutItems?.addView(bottomLine)
    }

    /**
     * The same order rule applies here as for the invite row: assign the row, fill it, then attach
     * it to the root.
     */
    fun createWebDescRelativeLayout() {
        wepDescRelativeLayout = RelativeLayout(context)
        wepDescRelativeLayout?.id = R.id.web_desc
        var layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        wepDescRelativeLayout?.layoutParams = layoutParams
        wepDescRelativeLayout?.topPadding = context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        wepDescRelativeLayout?.bottomPadding = context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        wepDescRelativeLayout?.backgroundDrawable = getDrawable(context,R.drawable.list_item_or_button_click_riple_hover)
        wepDescRelativeLayout?.isClickable = true
        createWebDescIcon()
        createWebDescText()
        rootLinearLayoutItems?.addView(wepDescRelativeLayout)
    }

    fun createWebDescIcon() {
        wepDescIcon = ImageView(context)
        wepDescIcon?.id = R.id.web_desc_icon_id
        val params = RelativeLayout.LayoutParams(wrapContent,wrapContent)
        params.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        val startMargin = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = startMargin
        } else {
            params.leftMargin = startMargin
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        wepDescIcon?.layoutParams = params
        wepDescIcon?.setImageDrawable(getDrawable(context,R.drawable.menu_desktop))
        wepDescRelativeLayout?.addView(wepDescIcon)
    }

    fun createWebDescText() {
        wepDescText = TextView(context)
        val params = RelativeLayout.LayoutParams(wrapContent,wrapContent)
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_START)
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        params.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge)
        val startMargin = context.resources.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = startMargin
        } else {
            params.leftMargin = startMargin
        }
        params.rightMargin = context.resources.getDimensionPixelOffset(R.dimen.padding)
        params.endMargin = context.resources.getDimensionPixelOffset(R.dimen.padding)
        wepDescText?.layoutParams = params
        wepDescText?.text = context.resources.getString(R.string.web_desk_text)
        // Size is given in pixels, taken straight from the dimension resource
        wepDescText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.contact_list_name_size)?.toFloat() ?: 0f)
        wepDescText?.textColor = getColor(context,R.color.color_black)
        wepDescText?.singleLine = true
        wepDescText?.ellipsize = TextUtils.TruncateAt.END
        wepDescRelativeLayout?.addView(wepDescText)
    }

    /**
     * The icon and the other children add themselves to lowDataRelativeLayout, so they are built
     * only after it is assigned. This row sets top padding only.
     */
    fun createLowDataRelativeLayout() {
        lowDataRelativeLayout = RelativeLayout(context)
        lowDataRelativeLayout?.id = R.id.low_bandwidch_container
        val params = RelativeLayout.LayoutParams(matchParent,wrapContent)
        lowDataRelativeLayout?.layoutParams = params
        lowDataRelativeLayout?.topPadding = context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        lowDataRelativeLayout?.backgroundDrawable = getDrawable(context,R.drawable.list_item_or_button_click_riple_hover)
        lowDataRelativeLayout?.isClickable = true
        createLowDataIcon()
        createLowDataLinerLayout()
        createLowDataSwichCompat()
        rootLinearLayoutItems?.addView(lowDataRelativeLayout)
    }

    fun createLowDataIcon() {
        lowDataIcon = ImageView(context)
        lowDataIcon?.id = R.id.low_bandwidch_icon
        // No CENTER_VERTICAL rule is set, so the icon sits at the top of the row, unlike the other
        // row icons. Below API 17 only leftMargin is set.
        val params = RelativeLayout.LayoutParams(wrapContent,wrapContent)
        val startMargin = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = startMargin
        } else {
            params.leftMargin = startMargin
        }
        lowDataIcon?.layoutParams = params
        lowDataIcon?.setImageDrawable(getDrawable(context,R.drawable.menu_low_data_usage))
        lowDataRelativeLayout?.addView(lowDataIcon)
    }
}
