package com.zalrebex.zangi.items

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.TypedValue
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.screens.setEndMargin
import com.x2one.flow.R
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent

/**
 * One settings row per feature, each a RelativeLayout holding an icon and a single-line label,
 * built in code. Every addView goes through a nullable field, so a view whose container is still
 * null is built but never attached.
 */
class ScreenTabMoreItem(context: Context)  : RelativeLayout(context){
    private var rootLinearLayoutItems: LinearLayout? = null

    private var stickerRelativeLayout: RelativeLayout? = null
    private var stickerIcon: ImageView? = null
    private var stickerText: TextView? = null

    private var chatRelativeLayout: RelativeLayout? = null
    private var chatIcon: ImageView? = null
    private var chatText: TextView? = null

    private var privacyRelativeLayout: RelativeLayout? = null
    private var privacyIcon: ImageView? = null
    private var privacyText: TextView? = null

    private var notificationRelativeLayout: RelativeLayout? = null
    private var notificationIcon: ImageView? = null

    /**
     * The sticker row container must already be assigned before this runs. Otherwise the icon is
     * created but silently left unattached.
     */
    fun createStickerIcon() {
        stickerIcon =  ImageView(getContext())
        stickerIcon?.id = R.id.stickers_icon_id
        val layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        // marginStart exists from API 17, which is also where right-to-left layout support begins.
        // Older devices get a fixed left margin that does not mirror.
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            layoutParams.marginStart = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        } else {
            layoutParams.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        }
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        stickerIcon?.layoutParams = layoutParams
        stickerIcon?.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.menu_stickers))
        // The icon has no horizontal alignment rule, so it sits at the parent's start edge, offset
        // only by the margin above.
        stickerRelativeLayout?.addView(stickerIcon)

    }

    /**
     * The label is placed from the parent edge, not after the icon. Only its start margin keeps it
     * clear of the icon, so the two margins must stay consistent.
     */
    fun createStickerText() {
        stickerText = context?.run {
            TextView(this)
        }?.apply {
            val layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
            if (android.os.Build.VERSION.SDK_INT >= 17) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            }
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
            // The end margin keeps ellipsized text off the row's end edge.
            if (android.os.Build.VERSION.SDK_INT >= 17) {
                layoutParams.marginStart = context.resources.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge)
            } else {
                layoutParams.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge)
            }
            layoutParams.setEndMargin( context.resources.getDimensionPixelOffset(R.dimen.padding))
            this?.layoutParams = layoutParams
            this?.text = context.resources.getString(R.string.stickers_store_text)
            // getDimension keeps the fractional pixel size. The chat and privacy labels use
            // getDimensionPixelOffset, which truncates, so 16.5px becomes 16 there and the labels
            // can differ by under one pixel.
            this?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.contact_list_name_size))
            this?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
            // Together with ellipsize END, a long translation stays on one line and ends in "…"
            // instead of growing the row's height.
            this?.singleLine = true
            this?.ellipsize = TextUtils.TruncateAt.END
            stickerRelativeLayout?.addView(this)

        }
    }

    /**
     * The container is assigned before its children are created, because each child attaches
     * itself through chatRelativeLayout. It is added to the root only after it has both children.
     */
    fun createChatRelativeLayout() {
        chatRelativeLayout = RelativeLayout(getContext())
        chatRelativeLayout?.id = R.id.chat_settings_container
        val layoutParams1 = RelativeLayout.LayoutParams(matchParent, wrapContent)
        chatRelativeLayout?.layoutParams = layoutParams1
        chatRelativeLayout?.bottomPadding = context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        chatRelativeLayout?.topPadding = context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        // Without isClickable the row never enters the pressed state, so the ripple/hover
        // background would not react to touches.
        chatRelativeLayout?.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.list_item_or_button_click_riple_hover))
        chatRelativeLayout?.isClickable = true

        createChatIcon()
        createChatText()
        // This is a no-op while rootLinearLayoutItems is null.
        rootLinearLayoutItems?.addView(chatRelativeLayout)
    }

    fun createChatIcon(){
        chatIcon =  ImageView(getContext())
        chatIcon?.id = R.id.chat_settings_icon
        val layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            layoutParams.marginStart = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        } else {
            layoutParams.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        }
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        chatIcon?.layoutParams = layoutParams
        chatIcon?.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.menu_chats))
        chatRelativeLayout?.addView(chatIcon)
    }

    fun createChatText() {
        chatText =  TextView(getContext())
        chatText?.id = R.id.chat_settings_text
        val layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        // ALIGN_PARENT_LEFT is always set, and START is added on API 17+. When both are present on
        // newer platforms, the start rule takes precedence.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        }
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            layoutParams.marginStart = context.resources.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge)
        } else {
            layoutParams.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge)
        }
        layoutParams.setEndMargin( context.resources.getDimensionPixelOffset(R.dimen.padding))
        chatText?.layoutParams = layoutParams
        chatText?.text = context.resources.getString(R.string.chat_settings)
        // The 0f fallback is used only if context or resources is null. A zero text size would
        // make the label invisible.
        chatText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.contact_list_name_size)?.toFloat() ?: 0f)
        chatText?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        chatText?.singleLine = true
        chatText?.ellipsize = TextUtils.TruncateAt.END
        chatRelativeLayout?.addView(chatText)
    }

    /**
     * The order matters for the same reason as in the chat row: create the container, then the
     * icon and text that attach to it, then add it to the root.
     */
    fun createPrivacyRelativeLayout(){
        privacyRelativeLayout = RelativeLayout(getContext())
        privacyRelativeLayout?.id = R.id.privacy_container
        val layoutParams2 = RelativeLayout.LayoutParams(matchParent, wrapContent)
        privacyRelativeLayout?.layoutParams = layoutParams2
        privacyRelativeLayout?.bottomPadding = context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        privacyRelativeLayout?.topPadding = context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        privacyRelativeLayout?.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.list_item_or_button_click_riple_hover))
        privacyRelativeLayout?.isClickable = true

        createPrivacyIcon()
        createPrivacyText()
        rootLinearLayoutItems?.addView(privacyRelativeLayout)
    }

    fun createPrivacyIcon() {
        privacyIcon =  ImageView(getContext())
        privacyIcon?.id = R.id.privacy_icon
        val layoutParams3 = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            layoutParams3.marginStart = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        } else {
            layoutParams3.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        }
        layoutParams3.addRule(RelativeLayout.CENTER_VERTICAL)
        privacyIcon?.layoutParams = layoutParams3
        privacyIcon?.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.menu_privacy))
        privacyRelativeLayout?.addView(privacyIcon)
    }

    fun createPrivacyText() {
        privacyText =  TextView(getContext())
        privacyText?.id = R.id.privacy_text
        val layoutParams1 = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_START)
        }
        layoutParams1.addRule(RelativeLayout.CENTER_VERTICAL)
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            layoutParams1.marginStart = context.resources.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge)
        } else {
            layoutParams1.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge)
        }
        layoutParams1.setEndMargin(context.resources.getDimensionPixelOffset(R.dimen.padding))
        privacyText?.layoutParams = layoutParams1
        privacyText?.text = context.resources.getString(R.string.privacy_settings)
        privacyText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.contact_list_name_size)?.toFloat() ?: 0f)
        privacyText?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        privacyText?.singleLine = true
        privacyText?.ellipsize = TextUtils.TruncateAt.END
        privacyRelativeLayout?.addView(privacyText)
    }

    /**
     * The row's top and bottom padding share one dimension, so the row height is the tallest child
     * plus twice that value.
     */
    fun createNotificationRelativeLayout() {
        notificationRelativeLayout = RelativeLayout(getContext())
        notificationRelativeLayout?.id = R.id.notification_container
        val layoutParams3 = RelativeLayout.LayoutParams(matchParent, wrapContent)
        notificationRelativeLayout?.layoutParams = layoutParams3
        notificationRelativeLayout?.bottomPadding = context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        notificationRelativeLayout?.topPadding = context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        notificationRelativeLayout?.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.list_item_or_button_click_riple_hover))
        notificationRelativeLayout?.isClickable = true

        createNotificationIcon()
        createNotificationText()
        rootLinearLayoutItems?.addView(notificationRelativeLayout)
    }

    /**
     * This follows the same placement as the other icons: start margin from
     * settings_page_left_margin and vertical centering within the row.
     */
    fun createNotificationIcon() {
        notificationIcon =  ImageView(getContext())
        notificationIcon?.id = R.id.notification_icon
        val layoutParams4 = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            layoutParams4.marginStart = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        } else {
            layoutParams4.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        }
        layoutParams4.addRule(RelativeLayout.CENTER_VERTICAL)
        notificationIcon?.layoutParams = layoutParams4
        notificationIcon?.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.menu_notifications))
        notificationRelativeLayout?.addView(notificationIcon)
    }

}
