package com.zalrebex.zangi.items

import android.os.Build
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.TypedValue
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.screens.LayoutUtils
import com.x2one.flow.R
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent

/**
 * Builds the notification, data storage, text size and language rows of the settings list.
 */
class ScreenTabMoreItem : RelativeLayout {

    /**
     * Every view field stays null until its create method runs. All use goes through ?., so a call
     * made before its parent exists attaches nothing instead of throwing.
     */
    private var rootLinearLayoutItems: LinearLayout? = null
    private var textSizeRelativeLayout: RelativeLayout? = null
    private var textSizeIcon: ImageView? = null
    private var textSizeText: TextView? = null
    private var notificationRelativeLayout: RelativeLayout? = null
    private var notificationText: TextView? = null
    private var dataStorageRelativeLayout: RelativeLayout? = null
    private var dataStorageIcon: ImageView? = null
    private var dataStorageText: TextView? = null
    private var zangiLanguageRelativeLayout: RelativeLayout? = null

    ///-----) notification
    fun createNotificationText() {
        // Expects notificationRelativeLayout to exist already; otherwise this text is built but
        // never attached.
        notificationText = TextView(context)
        notificationText?.id = R.id.notification_text

        val notificationTextLayoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        notificationTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        // ALIGN_PARENT_START and marginStart exist only from API 17; the LEFT rule and leftMargin
        // give the same placement on older devices.
        if (Build.VERSION.SDK_INT >= 17) {
            notificationTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        }
        notificationTextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        // The text is aligned to the parent edge, not to the icon, so this margin alone keeps it
        // clear of the icon drawn at settings_page_left_margin.
        val startMargin = context.resources.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge)
        if (Build.VERSION.SDK_INT >= 17) {
            notificationTextLayoutParams.marginStart = startMargin
        } else {
            notificationTextLayoutParams.leftMargin = startMargin
        }
        LayoutUtils.setMarginEndCompat(notificationTextLayoutParams,
            context.resources.getDimensionPixelOffset(R.dimen.padding))

        notificationText?.layoutParams = notificationTextLayoutParams

        notificationText?.text = context.resources.getString(R.string.notification_settings)

        // getDimensionPixelOffset already returns pixels, so the unit must be PX; the default SP
        // unit would scale the size a second time. The 0f fallback applies only if the chain
        // yields null.
        notificationText?.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            context?.resources?.getDimensionPixelOffset(R.dimen.contact_list_name_size)?.toFloat() ?: 0f)
        notificationText?.textColor = ContextCompat.getColor(context, R.color.color_black)
        notificationText?.singleLine = true
        // Long translations stay on one line and end in an ellipsis before the end margin.
        notificationText?.ellipsize = TextUtils.TruncateAt.END

        notificationRelativeLayout?.addView(notificationText)
    }

    ///-----) data storage
    fun createDataStorageRelativeLayout() {
        // The row field is assigned before its children are built, because createDataStorageIcon
        // and createDataStorageText attach to this field.
        dataStorageRelativeLayout = RelativeLayout(context)
        dataStorageRelativeLayout?.id = R.id.data_storage_settings

        val addressRelativeLayoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        dataStorageRelativeLayout?.layoutParams = addressRelativeLayoutParams

        dataStorageRelativeLayout?.topPadding =
            context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        dataStorageRelativeLayout?.bottomPadding =
            context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        dataStorageRelativeLayout?.backgroundDrawable =
            ContextCompat.getDrawable(context, R.drawable.list_item_or_button_click_riple_hover)
        // The row must be clickable for its background drawable to get the pressed state and show
        // touch feedback.
        dataStorageRelativeLayout?.isClickable = true
        createDataStorageIcon()
        createDataStorageText()
        // Added last, so the row enters the list with its icon and text already in place. If
        // rootLinearLayoutItems is null, the row is never shown.
        rootLinearLayoutItems?.addView(dataStorageRelativeLayout)
    }

    fun createDataStorageIcon() {
        dataStorageIcon = ImageView(context)
        dataStorageIcon?.id = R.id.data_storage_icon

        val iconLayoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        val startMargin = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        if (Build.VERSION.SDK_INT >= 17) {
            iconLayoutParams.marginStart = startMargin
        } else {
            iconLayoutParams.leftMargin = startMargin
        }
        iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)

        dataStorageIcon?.layoutParams = iconLayoutParams

        dataStorageIcon?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.menu_data_storage))

        dataStorageRelativeLayout?.addView(dataStorageIcon)
    }

    fun createDataStorageText() {
        dataStorageText = TextView(context)
        dataStorageText?.id = R.id.data_storage_text

        val notificationTextLayoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        notificationTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        if (Build.VERSION.SDK_INT >= 17) {
            notificationTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        }
        notificationTextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        // As in the notification row, only this margin keeps the text from overlapping the icon.
        val startMargin = context.resources.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge)
        if (Build.VERSION.SDK_INT >= 17) {
            notificationTextLayoutParams.marginStart = startMargin
        } else {
            notificationTextLayoutParams.leftMargin = startMargin
        }
        LayoutUtils.setMarginEndCompat(notificationTextLayoutParams,
            context.resources.getDimensionPixelOffset(R.dimen.padding))

        dataStorageText?.layoutParams = notificationTextLayoutParams

        dataStorageText?.text = context.resources.getString(R.string.data_storage)

        dataStorageText?.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            context?.resources?.getDimensionPixelOffset(R.dimen.contact_list_name_size)?.toFloat() ?: 0f)
        dataStorageText?.textColor = ContextCompat.getColor(context, R.color.color_black)
        dataStorageText?.singleLine = true
        dataStorageText?.ellipsize = TextUtils.TruncateAt.END

        dataStorageRelativeLayout?.addView(dataStorageText)
    }

    ///-----) text size
    fun createTextSizeRelativeLayout() {
        // Assigned before createTextSizeIcon and createTextSizeText, which attach to this field.
        textSizeRelativeLayout = RelativeLayout(context)
        textSizeRelativeLayout?.id = R.id.font_scale_size

        val addressRelativeLayoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        textSizeRelativeLayout?.layoutParams = addressRelativeLayoutParams

        textSizeRelativeLayout?.topPadding =
            context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        textSizeRelativeLayout?.bottomPadding =
            context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        textSizeRelativeLayout?.backgroundDrawable =
            ContextCompat.getDrawable(context, R.drawable.list_item_or_button_click_riple_hover)
        textSizeRelativeLayout?.isClickable = true
        createTextSizeIcon()
        createTextSizeText()
        // Added after its children, and only if rootLinearLayoutItems is non-null.
        rootLinearLayoutItems?.addView(textSizeRelativeLayout)
    }

    fun createTextSizeIcon() {
        textSizeIcon = ImageView(context)
        textSizeIcon?.id = R.id.font_scale_size_icon

        val iconLayoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        val startMargin = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        if (Build.VERSION.SDK_INT >= 17) {
            iconLayoutParams.marginStart = startMargin
        } else {
            iconLayoutParams.leftMargin = startMargin
        }
        iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)

        textSizeIcon?.layoutParams = iconLayoutParams

        textSizeIcon?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.menu_text_size))

        textSizeRelativeLayout?.addView(textSizeIcon)
    }

    fun createTextSizeText() {
        textSizeText = TextView(context)
        textSizeText?.id = R.id.font_scale_size_text

        val notificationTextLayoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        notificationTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        if (Build.VERSION.SDK_INT >= 17) {
            notificationTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        }
        notificationTextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        val startMargin = context.resources.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge)
        if (Build.VERSION.SDK_INT >= 17) {
            notificationTextLayoutParams.marginStart = startMargin
        } else {
            notificationTextLayoutParams.leftMargin = startMargin
        }
        LayoutUtils.setMarginEndCompat(notificationTextLayoutParams,
            context.resources.getDimensionPixelOffset(R.dimen.padding))

        textSizeText?.layoutParams = notificationTextLayoutParams

        textSizeText?.text = context.resources.getString(R.string.font_scale_size_alert_title)

        textSizeText?.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            context?.resources?.getDimensionPixelOffset(R.dimen.contact_list_name_size)?.toFloat() ?: 0f)
        textSizeText?.textColor = ContextCompat.getColor(context, R.color.color_black)
        textSizeText?.singleLine = true
        textSizeText?.ellipsize = TextUtils.TruncateAt.END

        textSizeRelativeLayout?.addView(textSizeText)
    }

    ///-----) language
    fun createZangiLanguageRelativeLayout() {
        // Assigned before the icon and text builders run so they have a parent to attach to.
        zangiLanguageRelativeLayout = RelativeLayout(context)
        zangiLanguageRelativeLayout?.id = R.id.change_language

        val addressRelativeLayoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        zangiLanguageRelativeLayout?.layoutParams = addressRelativeLayoutParams

        zangiLanguageRelativeLayout?.topPadding =
            context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        zangiLanguageRelativeLayout?.bottomPadding =
            context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        zangiLanguageRelativeLayout?.backgroundDrawable =
            ContextCompat.getDrawable(context, R.drawable.list_item_or_button_click_riple_hover)
        zangiLanguageRelativeLayout?.isClickable = true
        createZangiLanguageIcon()
        createZangiLanguageText()
        // Added after its children, and only if rootLinearLayoutItems is non-null.
        rootLinearLayoutItems?.addView(zangiLanguageRelativeLayout)
    }
}
