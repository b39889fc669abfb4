package com.zalrebex.zangi.items

import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.SwitchCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.screens.LayoutUtils
import com.x2one.flow.R

// Builds the personal message, bypass VoIP blocking and sticker rows of the settings list.
class ScreenTabMoreItem : RelativeLayout {
    /**
     * All child views stay null until their create* method runs. Every access uses a safe call, so
     * a call out of order silently does nothing.
     */
    private var rootLinearLayoutItems: LinearLayout? = null
    private var bypassVoipBlockingRelativeLayout: RelativeLayout? = null
    private var bypassVoipBlockingIcon: ImageView? = null
    private var bypassVoipBlockingLinerLayout: LinearLayout? = null
    private var bypassVoipBlockingTitleText: TextView? = null
    private var bypassVoipBlockingHintText: TextView? = null
    private var bypassVoipBlockingSwichCompat: SwitchCompat? = null

    private var personalMessageRelativeLayout: RelativeLayout? = null
    private var personalMessageIcon: ImageView? = null
    private var personalMessageText: TextView? = null
    private var stickerRelativeLayout: RelativeLayout? = null

    /**
     * There is only a Context constructor, so this view is built in code and cannot be inflated
     * from XML, which needs an AttributeSet constructor.
     */
    constructor(context: Context) : super(context)

    fun createPersonalMessageIcon() {
        personalMessageIcon = ImageView(context)
        personalMessageIcon?.id = R.id.personal_icon_id
        var layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        val startMargin = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        // marginStart exists only from API 17. Older devices get leftMargin, which matches start
        // only in left-to-right layouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.marginStart = startMargin
        } else {
            layoutParams.leftMargin = startMargin
        }
        layoutParams.addRule(CENTER_VERTICAL)
        personalMessageIcon?.setLayoutParams(layoutParams)
        personalMessageIcon?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.menu_personal))
        // If personalMessageRelativeLayout is still null, the icon is built but not attached, and
        // no error is raised.
        personalMessageRelativeLayout?.addView(personalMessageIcon)
    }

    fun createPersonalMessageText() {
        personalMessageText = TextView(context)
        personalMessageText?.id = R.id.personal_text_id
        val layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        // ALIGN_PARENT_LEFT is always set so pre-17 devices still anchor the text; API 17+ also
        // gets the RTL-aware start rule.
        layoutParams.addRule(ALIGN_PARENT_LEFT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(ALIGN_PARENT_START)
        }
        layoutParams.addRule(CENTER_VERTICAL)
        val startMargin = context.resources.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.marginStart = startMargin
        } else {
            layoutParams.leftMargin = startMargin
        }
        LayoutUtils.setMarginEnd(layoutParams, context.resources.getDimensionPixelOffset(R.dimen.padding))
        personalMessageText?.layoutParams = layoutParams
        personalMessageText?.text = context.resources.getString(R.string.personal_messages)
        // The dimension is already converted to pixels, so the unit must be COMPLEX_UNIT_PX.
        // Passing it as SP would scale it a second time.
        personalMessageText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.contact_list_name_size)?.toFloat() ?: 0f)
        personalMessageText?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        personalMessageText?.setSingleLine(true)
        personalMessageText?.ellipsize = TextUtils.TruncateAt.END
        personalMessageRelativeLayout?.addView(personalMessageText)
    }

    fun createBypassVoipBlockingRelativeLayout() {
        bypassVoipBlockingRelativeLayout = RelativeLayout(context)
        bypassVoipBlockingRelativeLayout?.id = R.id.bypass_voip_blocking_container
        val layoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        bypassVoipBlockingRelativeLayout?.layoutParams = layoutParams
        // The first call sets only the left padding and keeps the other three sides. The next call
        // reads paddingLeft back, so it must run second, or the left padding is lost. Together
        // they give equal R.dimen.padding on left and right, with top and bottom unchanged.
        bypassVoipBlockingRelativeLayout?.setPadding(context.resources.getDimensionPixelOffset(R.dimen.padding), bypassVoipBlockingRelativeLayout!!.paddingTop, bypassVoipBlockingRelativeLayout!!.paddingRight, bypassVoipBlockingRelativeLayout!!.paddingBottom)
        bypassVoipBlockingRelativeLayout?.setPadding(bypassVoipBlockingRelativeLayout!!.paddingLeft, bypassVoipBlockingRelativeLayout!!.paddingTop, context.resources.getDimensionPixelOffset(R.dimen.padding), bypassVoipBlockingRelativeLayout!!.paddingBottom)
        bypassVoipBlockingRelativeLayout?.background = ContextCompat.getDrawable(context, R.drawable.list_item_or_button_click_riple_hover)
        bypassVoipBlockingRelativeLayout?.isClickable = true
        // Both helpers attach to bypassVoipBlockingRelativeLayout, so they must run after the
        // field is assigned above. Otherwise their views are created but never added.
        createBypassVoipBlockingIcon()
        createBypassVoipBlockingLinerLayout()
        // If rootLinearLayoutItems is null, the safe call skips this, and the whole row is built
        // but never shown.
        rootLinearLayoutItems?.addView(bypassVoipBlockingRelativeLayout)
    }

    fun createBypassVoipBlockingIcon() {
        bypassVoipBlockingIcon = ImageView(context)
        bypassVoipBlockingIcon?.id = R.id.bypass_voip_blocking_icon
        var layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        val startMargin = context.resources.getDimensionPixelOffset(R.dimen.padding)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.marginStart = startMargin
        } else {
            layoutParams.leftMargin = startMargin
        }
        bypassVoipBlockingIcon?.setLayoutParams(layoutParams)
        bypassVoipBlockingIcon?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.voip_icon))
        bypassVoipBlockingRelativeLayout?.addView(bypassVoipBlockingIcon)
    }

    fun createBypassVoipBlockingLinerLayout() {
        bypassVoipBlockingLinerLayout = LinearLayout(context)
        var layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        val startMargin = context.resources.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.marginStart = startMargin
        } else {
            layoutParams.leftMargin = startMargin
        }
        LayoutUtils.setMarginEnd(layoutParams, context.resources.getDimensionPixelOffset(R.dimen.padding))
        bypassVoipBlockingLinerLayout?.layoutParams = layoutParams
        bypassVoipBlockingLinerLayout?.orientation = LinearLayout.VERTICAL
        // The call order sets the vertical order: title above hint.
        createBypassVoipBlockingText()
        createBypassVoipBlockingHintText()
        // The switch is attached to bypassVoipBlockingRelativeLayout, not to the vertical
        // LinearLayout. It is therefore added to the row before the LinearLayout at the end of
        // this method.
        createBypassVoipBlockingSwichCompat()
        bypassVoipBlockingRelativeLayout?.addView(bypassVoipBlockingLinerLayout)
    }


    fun createBypassVoipBlockingText() {
        bypassVoipBlockingTitleText = TextView(context)
        bypassVoipBlockingTitleText?.id = R.id.low_bandwidch_text
        val layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        bypassVoipBlockingTitleText?.layoutParams = layoutParams
        bypassVoipBlockingTitleText?.text = context.resources.getString(R.string.bypass_voip_blocking_title)
        bypassVoipBlockingTitleText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.contact_list_name_size)?.toFloat() ?: 0f)
        bypassVoipBlockingTitleText?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        bypassVoipBlockingLinerLayout?.addView(bypassVoipBlockingTitleText)
    }

    fun createBypassVoipBlockingHintText() {
        bypassVoipBlockingHintText = TextView(context)
        val layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        bypassVoipBlockingHintText?.layoutParams = layoutParams
        bypassVoipBlockingHintText?.text = context.resources.getString(R.string.bypass_voip_blocking_text)
        // This is a literal sp size, so unlike the title it follows the user's font scale rather
        // than a dimension resource.
        bypassVoipBlockingHintText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        bypassVoipBlockingHintText?.setTextColor(ContextCompat.getColor(context, R.color.profie_sub_text_color))
        bypassVoipBlockingLinerLayout?.addView(bypassVoipBlockingHintText)
    }

    fun createBypassVoipBlockingSwichCompat(){
        bypassVoipBlockingSwichCompat = SwitchCompat(context)
        bypassVoipBlockingSwichCompat?.id = R.id.bypass_voip_blocking_switch
        // These are RelativeLayout params because the switch's parent is the RelativeLayout row,
        // not the LinearLayout.
        var params = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(ALIGN_END)
        }
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        val startMargin = context.resources.getDimensionPixelOffset(R.dimen.settings_page_swich_compat_margin_left)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = startMargin
        } else {
            params.leftMargin = startMargin
        }
        LayoutUtils.setMarginEnd(params, context.resources.getDimensionPixelOffset(R.dimen.padding))
        bypassVoipBlockingSwichCompat?.layoutParams = params
        // GONE takes no layout space, so the row shows only icon and text until something makes
        // the switch visible.
        bypassVoipBlockingSwichCompat?.visibility = View.GONE
        bypassVoipBlockingRelativeLayout?.addView(bypassVoipBlockingSwichCompat)
    }

    fun createStickerRelativeLayout() {
        stickerRelativeLayout = RelativeLayout(context)
        stickerRelativeLayout?.id = R.id.stickers_store
        val layoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        stickerRelativeLayout?.layoutParams = layoutParams
        // Same two-step padding as the bypass row: left first, then right while keeping the new
        // left. The result is padding_bottom_and_top_setting_more on both sides, despite that
        // dimension's name.
        stickerRelativeLayout?.setPadding(context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more), stickerRelativeLayout!!.paddingTop, stickerRelativeLayout!!.paddingRight, stickerRelativeLayout!!.paddingBottom)
        stickerRelativeLayout?.setPadding(stickerRelativeLayout!!.paddingLeft, stickerRelativeLayout!!.paddingTop, context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more), stickerRelativeLayout!!.paddingBottom)
        stickerRelativeLayout?.background = ContextCompat.getDrawable(this.context, R.drawable.list_item_or_button_click_riple_hover)
        stickerRelativeLayout?.isClickable = true
        createStickerIcon()
        createStickerText()
        rootLinearLayoutItems?.addView(stickerRelativeLayout)

    }

}
