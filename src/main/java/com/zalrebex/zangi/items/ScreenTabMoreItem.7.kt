package com.zalrebex.zangi.items

import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.screens.LayoutUtils
import com.x2one.flow.R

/**
 * Row container for the more-tab list: an optional tick image on the start side and a vertical
 * column of clickable rows after it. Every view is built in code, so ids set here are what the
 * relative rules resolve against.
 */
class ScreenTabMoreItem(context: Context) : RelativeLayout(context) {

    private var imgListItemSelected: ImageView? = null
    /**
     * Read-only outside the class, so other code can reach the language row while only this class
     * assigns it.
     */
    var zangiLanguageRelativeLayout: RelativeLayout? = null
        private set
    private var zangiLanguageIcon: ImageView? = null
    private var zangiLanguageText: TextView? = null
    private var callForwardingRelativeLayout: RelativeLayout? = null
    private var callForwardingIcon: ImageView? = null
    private var callForwardingText: TextView? = null
    private var rootLinearLayoutItems: LinearLayout? = null
    private var whyZangiRelativeLayout: RelativeLayout? = null
    private var whyZangiIcon: ImageView? = null
    private var whyZangiText: TextView? = null
    private var shareRelativeLayout: RelativeLayout? = null
    private var shareIcon: ImageView? = null
    private var shareText: TextView? = null
    private var versionRlLayout: RelativeLayout? = null
    private var versionIcon: ImageView? = null
    private var versionNumberText: TextView? = null
    private var lastUpdateDateText: TextView? = null
    private var newVersionText: TextView? = null
    private var whyJoinZangiText: TextView? = null
    private var newVersionEmptyLayoutHeader: View? = null
    private var newVersionEmptyLayout: View? = null

    /**
     * Order matters. createLinearLayout must run before any row builder, because the rows are
     * added to rootLinearLayoutItems. The language row dereferences it with !! and would throw,
     * while later rows use ?. and would be silently dropped. Call order also sets the
     * top-to-bottom order of the rows.
     */
    init {
        createImgListItemSelected()
        createLinearLayout()
        createZangiLanguageRelativeLayout()
        createCallForwardingRelativeLayout()
        createWhyZangiRelativeLayout()
        createShareRelativeLayout()
        createLayoutVersions()
        createNewVersionLayout()
    }

    /**
     * Builds the tick image and leaves it GONE. It is added before the column so its id exists for
     * the column's END_OF rule.
     */
    private fun createImgListItemSelected() {
        imgListItemSelected = ImageView(context)
        imgListItemSelected?.id = R.id.img_list_item_selected
        val params = RelativeLayout.LayoutParams(context.resources.getDimensionPixelOffset(R.dimen.image_list_item_selected_size), context.resources.getDimensionPixelOffset(R.dimen.image_list_item_selected_size))
        imgListItemSelected?.layoutParams = params
        addView(imgListItemSelected)
        val zangiLanguageIcon =
            ContextCompat.getDrawable(
                context,
                R.drawable.tick_selector_icon
            )
        // The tick drawable is only applied from API 21. Below that the view stays without a
        // drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imgListItemSelected?.let {
                org.jetbrains.anko.m.a(
                    it,
                    zangiLanguageIcon
                )
            }
        }
        // While this view is GONE, RelativeLayout skips it as an anchor, so the column's END_OF
        // rule falls back to the parent's start edge.
        imgListItemSelected?.visibility = View.GONE
    }

    private fun createLinearLayout() {
        rootLinearLayoutItems = LinearLayout(context)
        rootLinearLayoutItems!!.id = R.id.root_linear_layout_items
        val rootLinearLayoutItemsParams = RelativeLayout.LayoutParams(org.jetbrains.anko.l.a(), org.jetbrains.anko.l.b())
        rootLinearLayoutItemsParams.addRule(RelativeLayout.CENTER_VERTICAL)
        // Depends on the id assigned in createImgListItemSelected. Renaming either side breaks the
        // placement without an error.
        rootLinearLayoutItemsParams.addRule(RelativeLayout.END_OF, R.id.img_list_item_selected)
        rootLinearLayoutItems!!.layoutParams = rootLinearLayoutItemsParams
        rootLinearLayoutItems!!.orientation = LinearLayout.VERTICAL
        addView(rootLinearLayoutItems)
    }

    /**
     * Each row is built the same way: equal top and bottom offsets from the same dimen, a click
     * background, isClickable, then its icon and text. The row is attached to the column last,
     * after its children exist.
     */
    private fun createZangiLanguageRelativeLayout() {
        zangiLanguageRelativeLayout = RelativeLayout(context)
        zangiLanguageRelativeLayout!!.id = R.id.language_filed
        val zangiLanguageRelativeLayoutParams = RelativeLayout.LayoutParams(org.jetbrains.anko.l.a(), org.jetbrains.anko.l.b())
        zangiLanguageRelativeLayout!!.layoutParams = zangiLanguageRelativeLayoutParams
        zangiLanguageRelativeLayout?.let {
            org.jetbrains.anko.m.b(
                it,
                context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
            )
        }
        zangiLanguageRelativeLayout?.let {
            org.jetbrains.anko.m.d(
                it,
                context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
            )
        }
        zangiLanguageRelativeLayout?.let {
            org.jetbrains.anko.m
                .a(
                    it,
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.list_item_or_button_click_riple_hover
                    )
                )
        }
        zangiLanguageRelativeLayout!!.isClickable = true

        // Icon and text builders add into zangiLanguageRelativeLayout through ?., so they must run
        // after it is assigned here or they add nothing.
        createZangiLanguageIcon()
        createZangiLanguageText()


        rootLinearLayoutItems!!.addView(zangiLanguageRelativeLayout)
    }

    /**
     * The icon has no horizontal rule, so it sits at the row's start offset only by
     * settings_page_left_margin.
     */
    fun createZangiLanguageIcon() {
        zangiLanguageIcon = ImageView(context)
        zangiLanguageIcon?.id = R.id.language_icon_id
        val zangiLanguageIconIdParams = RelativeLayout.LayoutParams(org.jetbrains.anko.l.b(), org.jetbrains.anko.l.b())
        val iconMarginStart = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        // setMarginStart is only available from API 17; older versions use the left margin
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            zangiLanguageIconIdParams.setMarginStart(iconMarginStart)
        } else {
            zangiLanguageIconIdParams.leftMargin = iconMarginStart
        }
        zangiLanguageIconIdParams.addRule(RelativeLayout.CENTER_VERTICAL)
        zangiLanguageIcon?.layoutParams = zangiLanguageIconIdParams
        zangiLanguageIcon?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.menu_languages))
        zangiLanguageRelativeLayout?.addView(zangiLanguageIcon)
    }

    fun createZangiLanguageText() {
        zangiLanguageText = TextView(context)
        zangiLanguageText?.id = R.id.language_text
        // The text takes no rule relative to the icon id. Only left_margin_from_screen_edge keeps
        // it clear of the icon, so that dimen must stay larger than the icon margin plus the icon
        // width.
        val zangiLanguageTextParams = RelativeLayout.LayoutParams(org.jetbrains.anko.l.b(), org.jetbrains.anko.l.b())
        // LEFT covers pre-17 devices. START is added on 17+ so the text follows the layout
        // direction.
        zangiLanguageTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            zangiLanguageTextParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        }
        zangiLanguageTextParams.addRule(RelativeLayout.CENTER_VERTICAL)
        val textMarginStart = context.resources.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            zangiLanguageTextParams.setMarginStart(textMarginStart)
        } else {
            zangiLanguageTextParams.leftMargin = textMarginStart
        }
        LayoutUtils.setEndMargin(zangiLanguageTextParams, context.resources.getDimensionPixelOffset(R.dimen.padding))
        zangiLanguageText?.layoutParams = zangiLanguageTextParams
        zangiLanguageText?.text = context.resources.getString(R.string.zangi_language)
        // getDimensionPixelOffset already returns whole pixels, for example 15.7px becomes 15, so
        // the unit must be PX. A unit of SP would scale the value a second time.
        zangiLanguageText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.contact_list_name_size)?.toFloat() ?: 0f)
        zangiLanguageText?.let {
            org.jetbrains.anko.o.a(
                it,
                ContextCompat.getColor(context, R.color.color_black)
            )
        }
        zangiLanguageText?.let {
            org.jetbrains.anko.o.a(it, true)
        }
        zangiLanguageText?.ellipsize = TextUtils.TruncateAt.END
        // Only the language row forces RTL text direction. The other rows keep the direction they
        // inherit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            zangiLanguageText?.textDirection = View.TEXT_DIRECTION_RTL
        }

        zangiLanguageRelativeLayout?.addView(zangiLanguageText)
    }

    /**
     * Same structure as the language row. The ids and string used here keep their roaming names,
     * so look them up by those names.
     */
    fun createCallForwardingRelativeLayout() {
        callForwardingRelativeLayout = RelativeLayout(context)
        callForwardingRelativeLayout?.id = R.id.call_forwarding
        val callForwardingRelativeLayoutParams = RelativeLayout.LayoutParams(org.jetbrains.anko.l.a(), org.jetbrains.anko.l.b())
        callForwardingRelativeLayout?.layoutParams = callForwardingRelativeLayoutParams
        callForwardingRelativeLayout?.let {
            org.jetbrains.anko.m.b(
                it,
                context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
            )
        }
        callForwardingRelativeLayout?.let {
            org.jetbrains.anko.m.d(
                it,
                context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
            )
        }
        callForwardingRelativeLayout?.let {
            org.jetbrains.anko.m
                .a(
                    it,
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.list_item_or_button_click_riple_hover
                    )
                )
        }
        callForwardingRelativeLayout?.isClickable = true

        createCallForwardingIcon()
        createCallForwardingText()


        // Added after the language row, so it appears below it in the column.
        rootLinearLayoutItems?.addView(callForwardingRelativeLayout)
    }

    fun createCallForwardingIcon() {
        callForwardingIcon = ImageView(context)
        callForwardingIcon?.id = R.id.roaming_icon_id
        val callForwardingPlanViewIconParams = RelativeLayout.LayoutParams(org.jetbrains.anko.l.b(), org.jetbrains.anko.l.b())
        val iconMarginStart = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            callForwardingPlanViewIconParams.setMarginStart(iconMarginStart)
        } else {
            callForwardingPlanViewIconParams.leftMargin = iconMarginStart
        }
        callForwardingPlanViewIconParams.addRule(RelativeLayout.CENTER_VERTICAL)
        callForwardingIcon?.layoutParams = callForwardingPlanViewIconParams
        callForwardingIcon?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.menu_call_forwarding))
        callForwardingRelativeLayout?.addView(callForwardingIcon)
    }

    fun createCallForwardingText() {
        callForwardingText = TextView(context)
        callForwardingText?.id = R.id.roaming_text
        // As with the language text, horizontal clearance from the icon comes only from the start
        // margin, not from a rule against roaming_icon_id.
        val callForwardingPlanViewTextParams = RelativeLayout.LayoutParams(org.jetbrains.anko.l.b(), org.jetbrains.anko.l.b())
        callForwardingPlanViewTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            callForwardingPlanViewTextParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        }
        callForwardingPlanViewTextParams.addRule(RelativeLayout.CENTER_VERTICAL)
        val textMarginStart = context.resources.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            callForwardingPlanViewTextParams.setMarginStart(textMarginStart)
        } else {
            callForwardingPlanViewTextParams.leftMargin = textMarginStart
        }
        LayoutUtils.setEndMargin(callForwardingPlanViewTextParams,context.resources.getDimensionPixelOffset(R.dimen.padding))
        callForwardingText?.layoutParams = callForwardingPlanViewTextParams
        callForwardingText?.text = context.resources.getString(R.string.my_free_Roamings)
        // Already in pixels, so PX keeps the size from being scaled again.
        callForwardingText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.contact_list_name_size)?.toFloat() ?: 0f)
        callForwardingText?.let {
            org.jetbrains.anko.o.a(
                it,
                ContextCompat.getColor(context, R.color.color_black)
            )
        }
        callForwardingText?.let {
            org.jetbrains.anko.o.a(it, true)
        }
        callForwardingText?.ellipsize = TextUtils.TruncateAt.END

        callForwardingRelativeLayout?.addView(callForwardingText)
    }

    /**
     * Same structure as the other rows. The about_zangi_fild id is what the rest of the app sees
     * for this row.
     */
    fun createWhyZangiRelativeLayout() {
        whyZangiRelativeLayout = RelativeLayout(context)
        whyZangiRelativeLayout?.id = R.id.about_zangi_fild
        val aboutZangiRelativeLayoutParams = RelativeLayout.LayoutParams(org.jetbrains.anko.l.a(), org.jetbrains.anko.l.b())
        whyZangiRelativeLayout?.layoutParams = aboutZangiRelativeLayoutParams
        whyZangiRelativeLayout?.let {
            org.jetbrains.anko.m.b(
                it,
                context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
            )
        }
        whyZangiRelativeLayout?.let {
            org.jetbrains.anko.m.d(
                it,
                context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
            )
        }
        whyZangiRelativeLayout?.let {
            org.jetbrains.anko.m
                .a(
                    it,
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.list_item_or_button_click_riple_hover
                    )
                )
        }
        whyZangiRelativeLayout?.isClickable = true

        createWhyZangiIcon()
        createWhyZangiText()

        // Added third, after call forwarding.
        rootLinearLayoutItems?.addView(whyZangiRelativeLayout)
    }

    fun createWhyZangiIcon() {
        whyZangiIcon = ImageView(context)
        whyZangiIcon?.id = R.id.about_icon_id
        val whyZangiIconIdParams = RelativeLayout.LayoutParams(org.jetbrains.anko.l.b(), org.jetbrains.anko.l.b())
        val iconMarginStart = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            whyZangiIconIdParams.setMarginStart(iconMarginStart)
        } else {
            whyZangiIconIdParams.leftMargin = iconMarginStart
        }
        whyZangiIconIdParams.addRule(RelativeLayout.CENTER_VERTICAL)
        whyZangiIcon?.layoutParams = whyZangiIconIdParams
        whyZangiIcon?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.menu_why))
        whyZangiRelativeLayout?.addView(whyZangiIcon)
    }

    fun createWhyZangiText() {
        whyZangiText = TextView(context)
        whyZangiText?.id = R.id.why_app_text_view
        // LEFT for older devices, START on 17+, and the start margin must leave room for the icon,
        // as in the other rows.
        val whyZangiTextParams = RelativeLayout.LayoutParams(org.jetbrains.anko.l.b(), org.jetbrains.anko.l.b())
        whyZangiTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            whyZangiTextParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        }
        whyZangiTextParams.addRule(RelativeLayout.CENTER_VERTICAL)
        val textMarginStart = context.resources.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            whyZangiTextParams.setMarginStart(textMarginStart)
        } else {
            whyZangiTextParams.leftMargin = textMarginStart
        }
        LayoutUtils.setEndMargin(whyZangiTextParams,context.resources.getDimensionPixelOffset(R.dimen.padding))
        whyZangiText?.layoutParams = whyZangiTextParams
        whyZangiText?.text = context.resources.getString(R.string.why_zangi_title)
        // Pixel size from getDimensionPixelOffset, so the unit stays PX.
        whyZangiText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.contact_list_name_size)?.toFloat() ?: 0f)
        whyZangiText?.let {
            org.jetbrains.anko.o.a(
                it,
                ContextCompat.getColor(context, R.color.color_black)
            )
        }
        whyZangiText?.let {
            org.jetbrains.anko.o.a(it, true)
        }
        whyZangiText?.ellipsize = TextUtils.TruncateAt.END
        whyZangiRelativeLayout?.addView(whyZangiText)
    }

}
