package com.zalrebex.zangi.items

import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.SwitchCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.screens.LayoutUtils
import com.x2one.flow.R
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.topPadding

/**
 * Settings rows built in code rather than inflated. Each create method attaches its view to a
 * parent field through a safe call, so a parent that is still null makes the attach a silent
 * no-op. Build containers before their children.
 */
class ScreenTabMoreItem : RelativeLayout {

    private var rootLinearLayoutItems: LinearLayout? = null

    private var lowDataRelativeLayout: RelativeLayout? = null
    private var lowDataLinerLayout: LinearLayout? = null
    private var lowDataTitleText: TextView? = null
    private var lowDataHintText: TextView? = null
    private var lowDataSwichCompat: SwitchCompat? = null

    private var balanceRelativeLayout: RelativeLayout? = null
    private var balanceIcon: ImageView? = null
    private var balanceText: TextView? = null
    private var addCreditBalance: TextView? = null

    private var personalMessageRelativeLayout: RelativeLayout? = null

    fun createLowDataLinerLayout() {
        lowDataLinerLayout = LinearLayout(context)
        val lParamsLinerLayout = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        val marginStart = context.resources.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge)
        // setMarginStart and ALIGN_PARENT_START only exist from API 17, so older devices fall back
        // to the fixed left margin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lParamsLinerLayout.setMarginStart(marginStart)
        } else {
            lParamsLinerLayout.leftMargin = marginStart
        }
        LayoutUtils.setMarginEndCompat(lParamsLinerLayout, context.resources.getDimensionPixelOffset(R.dimen.padding))
        // LEFT is always added and START only on API 17+, where the start rule wins once resolved.
        // In right-to-left layouts the column then hugs the right edge.
        lParamsLinerLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lParamsLinerLayout.addRule(RelativeLayout.ALIGN_PARENT_START)
        }
        lParamsLinerLayout.addRule(RelativeLayout.CENTER_VERTICAL)
        lowDataLinerLayout?.layoutParams = lParamsLinerLayout
        lowDataLinerLayout?.bottomPadding =
                context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_low_data_setting_more)
        lowDataLinerLayout?.orientation = LinearLayout.VERTICAL
        // Order matters twice here. The column must exist before these calls add to it, and the
        // title is added before the hint so it sits on top.
        createLowDataText()
        createLowDataHintText()
        // Does nothing unless lowDataRelativeLayout was created earlier.
        lowDataRelativeLayout?.addView(lowDataLinerLayout)
    }

    fun createLowDataText() {
        lowDataTitleText = TextView(context)
        lowDataTitleText?.id = R.id.low_bandwidch_text
        val lowDataTitleTextLinerLayout = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        lowDataTitleText?.layoutParams = lowDataTitleTextLinerLayout
        lowDataTitleText?.text = context.resources.getString(R.string.low_bandwidch_mode_title)
        // The dimension is already in pixels, so COMPLEX_UNIT_PX stops it being scaled a second
        // time.
        lowDataTitleText?.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context?.resources?.getDimensionPixelOffset(R.dimen.contact_list_name_size)?.toFloat() ?: 0.0f)
        lowDataTitleText?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        lowDataLinerLayout?.addView(lowDataTitleText)
    }

    fun createLowDataHintText() {
        lowDataHintText = TextView(context)
        val lowDataHintTextLinerLayout = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        lowDataHintText?.layoutParams = lowDataHintTextLinerLayout
        lowDataHintText?.text = context.resources.getString(R.string.low_bandwidch_mode_text)
        // With no unit given, 13 is read as sp and follows the user's font scale.
        lowDataHintText?.setTextSize(13.0f)
        lowDataHintText?.setTextColor(ContextCompat.getColor(context, R.color.profie_sub_text_color))
        lowDataLinerLayout?.addView(lowDataHintText)
    }

    /**
     * The switch starts GONE and takes no space until something makes it visible.
     */
    fun createLowDataSwichCompat() {
        lowDataSwichCompat = SwitchCompat(context)
        lowDataSwichCompat?.id = R.id.low_bandwidch_switch
        val lowDataSwichCompatRelativeLayoutParamsRelativeLayout = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lowDataSwichCompatRelativeLayoutParamsRelativeLayout.addRule(RelativeLayout.ALIGN_END)
        }
        lowDataSwichCompatRelativeLayoutParamsRelativeLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        val marginStart = context.resources.getDimensionPixelOffset(R.dimen.settings_page_swich_compat_margin_left)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lowDataSwichCompatRelativeLayoutParamsRelativeLayout.setMarginStart(marginStart)
        } else {
            lowDataSwichCompatRelativeLayoutParamsRelativeLayout.leftMargin = marginStart
        }
        LayoutUtils.setMarginEndCompat(lowDataSwichCompatRelativeLayoutParamsRelativeLayout,
                context.resources.getDimensionPixelOffset(R.dimen.padding))
        lowDataSwichCompat?.layoutParams = lowDataSwichCompatRelativeLayoutParamsRelativeLayout
        // GONE rather than INVISIBLE, so the row is laid out as if the switch were absent.
        lowDataSwichCompat?.visibility = View.GONE
        lowDataRelativeLayout?.addView(lowDataSwichCompat)
    }

    /**
     * This is the container for the icon, label and button created below. It must be assigned
     * before those calls, or their addView calls do nothing. It is attached to the root only after
     * it holds its children.
     */
    fun createBalanceRelativeLayout() {
        balanceRelativeLayout = RelativeLayout(context)
        balanceRelativeLayout?.id = R.id.balance_layout
        val linearLayoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        balanceRelativeLayout?.layoutParams = linearLayoutParams
        // The same dimension is used top and bottom, so the row content stays vertically centred.
        balanceRelativeLayout?.topPadding =
                context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        balanceRelativeLayout?.bottomPadding =
                context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        // A touch-feedback background; the pressed state appears only once the row is clickable,
        // for example after a click listener is set.
        balanceRelativeLayout?.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.list_item_or_button_click_riple_hover)
        createBalanceIcon()
        createBalanceText()
        createAddCreditBalance()
        rootLinearLayoutItems?.addView(balanceRelativeLayout)
    }

    fun createBalanceIcon() {
        balanceIcon = ImageView(context)
        balanceIcon?.id = R.id.balance_icon_id
        val balanceIconRelativeLayoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        val marginStart = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            balanceIconRelativeLayoutParams.setMarginStart(marginStart)
        } else {
            balanceIconRelativeLayoutParams.leftMargin = marginStart
        }
        balanceIcon?.layoutParams = balanceIconRelativeLayoutParams
        balanceIcon?.setImageDrawable(
                ContextCompat.getDrawable(context, R.drawable.menu_balance))
        balanceRelativeLayout?.addView(balanceIcon)
    }

    fun createBalanceText() {
        balanceText = TextView(context)
        balanceText?.id = R.id.balance_text_id
        val balanceTextRelativeLayoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        // The label is pinned to the start edge and centred vertically. It does not reference the
        // icon, so both start from the parent's edge.
        balanceTextRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            balanceTextRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        }
        balanceTextRelativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        val marginStart = context.resources.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            balanceTextRelativeLayoutParams.setMarginStart(marginStart)
        } else {
            balanceTextRelativeLayoutParams.leftMargin = marginStart
        }
        LayoutUtils.setMarginEndCompat(balanceTextRelativeLayoutParams,
                context.resources.getDimensionPixelOffset(R.dimen.padding))
        balanceText?.layoutParams = balanceTextRelativeLayoutParams
        balanceText?.text = context.resources.getString(R.string.title_balance_more)
        balanceText?.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context?.resources?.getDimensionPixelOffset(R.dimen.contact_list_name_size)?.toFloat() ?: 0.0f)
        balanceText?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        // A single line with an end ellipsis keeps a long localized title from growing the row's
        // height.
        balanceText?.setSingleLine(true)
        balanceText?.ellipsize = TextUtils.TruncateAt.END
        balanceRelativeLayout?.addView(balanceText)
    }

    fun createAddCreditBalance() {
        addCreditBalance = TextView(context)
        addCreditBalance?.id = R.id.add_credit_button
        val addCreditBalanceRelativeLayoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        // RIGHT is always added and END only on API 17+, so the button sits on the trailing side
        // where that is supported.
        addCreditBalanceRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            addCreditBalanceRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        }
        addCreditBalanceRelativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        val marginStart = context.resources.getDimensionPixelOffset(R.dimen.settings_page_swich_compat_margin_left)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            addCreditBalanceRelativeLayoutParams.setMarginStart(marginStart)
        } else {
            addCreditBalanceRelativeLayoutParams.leftMargin = marginStart
        }
        LayoutUtils.setMarginEndCompat(addCreditBalanceRelativeLayoutParams,
                context.resources.getDimensionPixelOffset(R.dimen.padding))
        addCreditBalance?.layoutParams = addCreditBalanceRelativeLayoutParams
        // getDimensionPixelOffset truncates to whole pixels, so fractional dimensions lose their
        // remainder.
        addCreditBalance?.bottomPadding =
                context.resources.getDimensionPixelOffset(R.dimen.settings_page_creditBalance_bottomPadding)
        addCreditBalance?.leftPadding =
                context.resources.getDimensionPixelOffset(R.dimen.settings_page_creditBalance_leftPadding)
        addCreditBalance?.rightPadding =
                context.resources.getDimensionPixelOffset(R.dimen.settings_page_creditBalance_rightPadding)
        // Top padding reuses the bottom dimension so the label is padded evenly above and below.
        addCreditBalance?.topPadding =
                context.resources.getDimensionPixelOffset(R.dimen.settings_page_creditBalance_bottomPadding)
        addCreditBalance?.text = context.resources.getString(R.string.learn_how_btn)
        // 12 is taken as raw pixels here, so unlike the 13 sp hint it does not change with screen
        // density or font scale.
        addCreditBalance?.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f)
        addCreditBalance?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        addCreditBalance?.setSingleLine(true)
        addCreditBalance?.ellipsize = TextUtils.TruncateAt.END
        // Hidden by default; layout rules still apply once it is shown.
        addCreditBalance?.visibility = View.GONE
        balanceRelativeLayout?.addView(addCreditBalance)
    }

    fun createPersonalMessageRelativeLayout() {
        personalMessageRelativeLayout = RelativeLayout(context)
        personalMessageRelativeLayout?.id = R.id.personal_layout
        val personalMessageRelativeLayoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        personalMessageRelativeLayout?.layoutParams = personalMessageRelativeLayoutParams
        personalMessageRelativeLayout?.topPadding =
                context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        personalMessageRelativeLayout?.bottomPadding =
                context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        personalMessageRelativeLayout?.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.list_item_or_button_click_riple_hover)
        // Set explicitly so the ripple background reacts to presses even before a listener is
        // attached.
        personalMessageRelativeLayout?.isClickable = true
        createPersonalMessageIcon()
        createPersonalMessageText()
        // Added to the root after its children, so the root receives the fully built row in one
        // call.
        rootLinearLayoutItems?.addView(personalMessageRelativeLayout)
    }

}
