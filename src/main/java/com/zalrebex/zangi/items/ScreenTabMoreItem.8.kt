package com.zalrebex.zangi.items

import android.os.Build
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.screens.LayoutUtils
import com.x2one.flow.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding

// Builds the rows of the "More" tab (FAQ, functionality switcher, server layout, send log)
// and the upload progress overlay in code.
class ScreenTabMoreItem : RelativeLayout {

    private var rootLinearLayoutItems: LinearLayout? = null

    private var faqRelativeLayout: RelativeLayout? = null
    private var faqIcon: ImageView? = null
    private var faqText: TextView? = null
    private var dividerBottomLine: View? = null

    private var functionalitySwitcherRelativeLayout: RelativeLayout? = null
    private var functionalitySwitcherText: TextView? = null

    private var serverLayoutRelativeLayout: RelativeLayout? = null
    private var serverLayoutText: TextView? = null

    private var sendLogRelativeLayout: RelativeLayout? = null
    private var sendLogText: TextView? = null

    private var progressLinerLayout: LinearLayout? = null
    private var progressBar: ProgressBar? = null

    fun createFaqRelativeLayout() {
        faqRelativeLayout = RelativeLayout(context)
        faqRelativeLayout?.id = R.id.faq_fild
        val params = RelativeLayout.LayoutParams (
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        faqRelativeLayout?.layoutParams = params
        // The same dimension is used for top and bottom so the space above and below the content
        // is equal.
        faqRelativeLayout?.let { it.topPadding = context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more) }
        faqRelativeLayout?.let { it.bottomPadding = context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more) }
        faqRelativeLayout?.let { it.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.list_item_or_button_click_riple_hover) }
        // Clickable so the row takes touch events and its pressed-state background can react to
        // them.
        faqRelativeLayout?.isClickable = true
        // The icon and text builders add their views to faqRelativeLayout, so they must run after
        // it is assigned. Called earlier, their addView is a silent no-op through ?.
        createFaqIcon()
        createFaqText()
        // Rows are appended in call order, which sets their order in the list. If
        // rootLinearLayoutItems is still null, nothing is added and no error is raised.
        rootLinearLayoutItems?.addView(faqRelativeLayout)
    }

    fun createFaqIcon() {
        faqIcon = ImageView(context)
        faqIcon?.id = R.id.faq_icon_id
        val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        val marginStart = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        // marginStart exists only from API 17. Older versions get a plain left margin, which does
        // not mirror for right-to-left layouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = marginStart
        } else {
            params.leftMargin = marginStart
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        faqIcon?.layoutParams = params
        faqIcon?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.menu_faq))
        faqRelativeLayout?.addView(faqIcon)
    }

    fun createFaqText() {
        faqText = TextView(context)
        faqText?.id = R.id.faq_text_view
        val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        // ALIGN_PARENT_LEFT covers versions before API 17. On newer ones ALIGN_PARENT_START is
        // added so the label follows right-to-left layouts.
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            params.addRule(RelativeLayout.ALIGN_PARENT_START)
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        // The text is not anchored to the icon. Only this start margin keeps the label clear of
        // it, so changing either margin dimension can make them overlap.
        val marginStart = context.resources.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = marginStart
        } else {
            params.leftMargin = marginStart
        }
        LayoutUtils.setEndMargin(params, context.resources.getDimensionPixelOffset(R.dimen.padding))
        faqText?.layoutParams = params
        faqText?.text = context.resources.getString(R.string.faq_title)
        // The dimension is already resolved to pixels, so the size is set in px; the default sp
        // unit would scale it a second time. If the lookup yields null, the size falls back to 0.
        faqText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.contact_list_name_size)?.toFloat() ?: 0f)
        faqText?.let { it.textColor = ContextCompat.getColor(context, R.color.color_black) }
        // One line with an end ellipsis, so a long title is cut off instead of wrapping and
        // growing the row.
        faqText?.let { it.singleLine = true }
        faqText?.ellipsize = TextUtils.TruncateAt.END
        faqRelativeLayout?.addView(faqText)
    }

    fun createDividerLineBottom () {
        dividerBottomLine = View(context)
        dividerBottomLine?.id = R.id.divider_line_app_func
        val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                context.resources.getDimensionPixelOffset(R.dimen.separator_line_height)
        )
        dividerBottomLine?.layoutParams = params
        dividerBottomLine?.let { it.backgroundColor = ContextCompat.getColor(context, R.color.divider_color) }
        rootLinearLayoutItems?.addView(dividerBottomLine)
    }

    fun createFunctionalSwicherRelativeLayout() {
        functionalitySwitcherRelativeLayout = RelativeLayout(context)
        functionalitySwitcherRelativeLayout?.id = R.id.app_functionality_switch
        val params = RelativeLayout.LayoutParams (
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        functionalitySwitcherRelativeLayout?.layoutParams = params
        // 12 dp on every side, converted to pixels because setPadding takes pixel values.
        functionalitySwitcherRelativeLayout?.setPadding(ViewUtils.dpToPx(12),ViewUtils.dpToPx(12),ViewUtils.dpToPx(12),ViewUtils.dpToPx(12))
        functionalitySwitcherRelativeLayout?.isClickable = true
        createFunctionalSwicherText()
        rootLinearLayoutItems?.addView(functionalitySwitcherRelativeLayout)
    }

    fun createFunctionalSwicherText() {
        functionalitySwitcherText = TextView(context)
        val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        functionalitySwitcherText?.layoutParams = params
        functionalitySwitcherText?.text = "Functionality Switcher"
        functionalitySwitcherText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.contact_list_name_size)?.toFloat() ?: 0f)
        functionalitySwitcherText?.let { it.textColor = ContextCompat.getColor(context, R.color.app_gray_1) }
        functionalitySwitcherRelativeLayout?.addView(functionalitySwitcherText)
    }

    fun createServerLayoutRelativeLayout() {
        serverLayoutRelativeLayout = RelativeLayout(context)
        serverLayoutRelativeLayout?.id = R.id.server_layout
        val params = RelativeLayout.LayoutParams (
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        serverLayoutRelativeLayout?.layoutParams = params
        serverLayoutRelativeLayout?.setPadding(ViewUtils.dpToPx(12),ViewUtils.dpToPx(12),ViewUtils.dpToPx(12),ViewUtils.dpToPx(12))
        serverLayoutRelativeLayout?.isClickable = true
        createServerLayoutText()
        rootLinearLayoutItems?.addView(serverLayoutRelativeLayout)
    }

    fun createServerLayoutText() {
        serverLayoutText = TextView(context)
        serverLayoutText?.id = R.id.server_text_view
        val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        serverLayoutText?.layoutParams = params
        serverLayoutText?.text = "server_layout"
        serverLayoutText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.contact_list_name_size)?.toFloat() ?: 0f)
        serverLayoutText?.let { it.textColor = ContextCompat.getColor(context, R.color.app_gray_1) }
        serverLayoutRelativeLayout?.addView(serverLayoutText)
    }

    fun createSendLogRelativeLayout() {
        sendLogRelativeLayout = RelativeLayout(context)
        sendLogRelativeLayout?.id = R.id.send_log_layout
        val params = RelativeLayout.LayoutParams (
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        sendLogRelativeLayout?.layoutParams = params
        sendLogRelativeLayout?.setPadding(ViewUtils.dpToPx(12),ViewUtils.dpToPx(12),ViewUtils.dpToPx(12),ViewUtils.dpToPx(12))
        sendLogRelativeLayout?.isClickable = true
        createSendLogText()
        rootLinearLayoutItems?.addView(sendLogRelativeLayout)
    }

    fun createSendLogText() {
        sendLogText = TextView(context)
        val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        sendLogText?.layoutParams = params
        sendLogText?.text = "send_logs"
        sendLogText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.contact_list_name_size)?.toFloat() ?: 0f)
        sendLogText?.let { it.textColor = ContextCompat.getColor(context, R.color.app_gray_1) }
        sendLogRelativeLayout?.addView(sendLogText)
    }

    fun createProgressLinerLayout () {
        progressLinerLayout = LinearLayout(context)
        progressLinerLayout?.id = R.id.log_upload_progress
        val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        progressLinerLayout?.layoutParams = params
        progressLinerLayout?.gravity = 15
        progressLinerLayout?.let { it.backgroundColor = ContextCompat.getColor(context, R.color.color_gray_trans) }
        // Being clickable, the overlay consumes touches while visible, so taps do not reach the
        // rows beneath it.
        progressLinerLayout?.isClickable = true
        // The overlay starts hidden. It is added to this RelativeLayout, not to the row list, so
        // when shown it covers the rows instead of pushing them down.
        progressLinerLayout?.visibility = View.GONE
        createProgresBar()
        addView(progressLinerLayout)
    }

    fun createProgresBar() {
        progressBar = ProgressBar(context)
        val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        progressBar?.layoutParams = params
    }


}
