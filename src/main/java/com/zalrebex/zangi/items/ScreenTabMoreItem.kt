/*
 * Builds a settings-style screen in code as a RelativeLayout subclass. Init adds a thin top
 * divider, then a ScrollView anchored below it, then a full-size progress overlay that starts
 * hidden. The ScrollView's only child is a vertical LinearLayout held in rootLinearLayoutItems.
 * Every row builder appends to whatever that field holds when it runs, so the call sequence in
 * createItemsRootLinearLayout is both the build order and the on-screen order. Each row builder
 * assigns its container to a field before calling the helpers that attach an icon, text or switch
 * through that field. createItemsColumn is a second path that repoints rootLinearLayoutItems and
 * several row fields at new views.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v4.content.ContextCompat.getColor
import android.support.v4.content.ContextCompat.getDrawable
import android.support.v7.widget.SwitchCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.LayoutUtils
import com.zalrebex.zangi.screens.endMargin
import com.zalrebex.zangi.screens.setEndMargin
import com.zalrebex.zangi.screens.setMargins
import com.x2one.flow.R
import org.jetbrains.anko.allCaps
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent

// Settings-style tab view built in code: a scroll view with the account header and the setting rows.
class ScreenTabMoreItem(context: Context) : RelativeLayout(context) {
    /**
     * Container of the account header; it holds the avatar and the name/number column as its two
     * children, positioned against each other by the avatar's id account_icon_id.
     */
    private var myAccountRelativeLayout: RelativeLayout? = null
    private var userAvatarImageView: ImageView? = null
    private var userInfoRelativeLayout: RelativeLayout? = null
    private var userInfoLinerLayout: LinearLayout? = null
    private var userNameTextView: TextView? = null
    private  var userPhoneNumberTextView: TextView? = null

    /**
     * Vertical scroller placed below the top divider; its single child is rootLinearLayoutItems,
     * since a ScrollView accepts only one direct child.
     */
    private var scrollView: ScrollView? = null
    /**
     * Column every row builder appends to. createLinearLayout reassigns it, after which rows built
     * later go into that new column instead of the scrolling one.
     */
    private var rootLinearLayoutItems: LinearLayout? = null
    /**
     * Full-size overlay added after the scroll view so it draws above it;
     * createProgressLinerLayout creates it GONE.
     */
    private var progressLinerLayout: LinearLayout? = null

    /**
     * Top divider of this view; its id divider_line is the anchor named by the scroll view's BELOW
     * rule.
     */
    private var lineView: View? = null
    /**
     * Full-width line under the account header, without the start inset that createBottomLine
     * gives the row separators.
     */
    private var userDataBottomLine: View? = null

    /**
     * Balance row: icon, title and an end-aligned action text that starts GONE.
     */
    private var balanceRelativeLayout: RelativeLayout? = null
    private var balanceIcon: ImageView? = null
    private var balanceText: TextView? = null
    private var addCreditBalance: TextView? = null

    /**
     * Two-line row: icon, a vertical title and hint column, and a switch that starts GONE.
     */
    private var lowDataRelativeLayout: RelativeLayout? = null
    private var lowDataIcon: ImageView? = null
    private var lowDataTitleText: TextView? = null
    private var lowDataHintText: TextView? = null
    private var lowDataSwichCompat: SwitchCompat? = null
    private var lowDataLinerLayout: LinearLayout? = null

    private var personalMessageRelativeLayout: RelativeLayout? = null
    private var personalMessageIcon: ImageView? = null
    private var personalMessageText: TextView? = null

    private var stickerRelativeLayout: RelativeLayout? = null
    private var stickerIcon: ImageView? = null
    private var stickerText: TextView? = null

    /**
     * Two-line row built like the low data one; its switch is created from inside the column
     * builder but attached to the row container.
     */
    private var bypassVoipBlockingRelativeLayout: RelativeLayout? = null
    private var bypassVoipBlockingIcon: ImageView? = null
    private var bypassVoipBlockingTitleText: TextView? = null
    private var bypassVoipBlockingHintText: TextView? = null
    private var bypassVoipBlockingSwichCompat: SwitchCompat? = null
    private var bypassVoipBlockingLinerLayout: LinearLayout? = null

    private var notificationRelativeLayout: RelativeLayout? = null
    private var notificationIcon: ImageView? = null
    private var notificationText: TextView? = null

    private var privacyRelativeLayout: RelativeLayout? = null
    private var privacyIcon: ImageView? = null
    private var privacyText: TextView? = null

    private var dataStorageRelativeLayout: RelativeLayout? = null
    private var dataStorageIcon: ImageView? = null
    private var dataStorageText: TextView? = null

    private var chatRelativeLayout: RelativeLayout? = null
    private var chatIcon: ImageView? = null
    private var chatText: TextView? = null

    private var textSizeRelativeLayout: RelativeLayout? = null
    private var textSizeIcon: ImageView? = null
    private var textSizeText: TextView? = null

    /**
     * The only view field readable from outside. Both createZangiLanguageRelativeLayout and
     * createLanguageFiledRelativeLayout assign it, so it returns the container built last, with id
     * change_language or language_filed respectively.
     */
    var zangiLanguageRelativeLayout: RelativeLayout? = null
        private set

    private var zangiLanguageIcon: ImageView? = null
    private var zangiLanguageText: TextView? = null

    private var callForwardingRelativeLayout: RelativeLayout? = null
    private var callForwardingIcon: ImageView? = null
    private var callForwardingText: TextView? = null

    private var wepDescRelativeLayout: RelativeLayout? = null
    private var wepDescIcon: ImageView? = null
    private var wepDescText: TextView? = null

    private var invaiteFreandIcon: ImageView? = null
    private var inviteFriendRelativeLayout: RelativeLayout? = null
    private var inviteFriendText: TextView? = null

    private var whyZangiRelativeLayout: RelativeLayout? = null
    private var whyZangiIcon: ImageView? = null
    private var whyZangiText: TextView? = null

    private var faqRelativeLayout: RelativeLayout? = null
    private var faqIcon: ImageView? = null
    private var faqText: TextView? = null

    /**
     * Full-width divider between the FAQ row and the three plain text rows that follow it.
     */
    private var dividerBottomLine: View? = null

    private var functionalitySwitcherRelativeLayout: RelativeLayout? = null
    private var functionalitySwitcherText: TextView? = null

    private var serverLayoutRelativeLayout: RelativeLayout? = null
    private var serverLayoutText: TextView? = null

    private var sendLogRelativeLayout: RelativeLayout? = null
    private var sendLogText: TextView? = null

    /**
     * Holds only the most recent separator made by createBottomLine; each call overwrites it, so
     * earlier separators are reachable only as children of rootLinearLayoutItems.
     */
    private var bottomLine: TextView? = null

    private var progressBar: ProgressBar? = null

    private var charAvatarImageView: AvatarImageView? = null
    private var userStatusIcon: ImageView? = null
    private var avatarImageView: AvatarImageView? = null
    private var userName: TextView? = null
    private var linearTextViewLayout: LinearLayout? = null

    /**
     * Tick image used only by the createItemsColumn path; it is added directly to this view, not
     * to a column, and starts GONE.
     */
    private var imgListItemSelected: ImageView? = null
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
     * RelativeLayout draws children in the order they are added, so the divider, scroll view and
     * overlay stack in that order and the overlay covers the list whenever it is made visible.
     */
    init {
        this.layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
        // This color shows below the last row when the rows are shorter than the screen, because
        // the ScrollView sets no background and the row column only wraps its content.
        this.backgroundColor = ContextCompat.getColor(context, R.color.app_gray_1)
        // The divider built here carries the id that the scroll view's BELOW rule names; if that
        // sibling were missing, RelativeLayout would ignore the rule and the scroll view would
        // start at the top edge, under the divider.
        createView()
        createScrollView()
        // Built last so it is the topmost child; while visible and clickable it takes the taps
        // that would otherwise reach the rows beneath it.
        createProgressLinerLayout()
    }

    /**
     * Adds the top divider straight to this view, full width, in tab_stroce_color.
     */
    fun createView() {
        lineView = View(context)
        lineView?.id = R.id.divider_line
        // getDimensionPixelOffset drops any fraction: a dimension resolving to 2.625 px gives a 2
        // px line.
        val params = RelativeLayout.LayoutParams(matchParent, context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height))
        lineView?.layoutParams = params
        lineView?.backgroundColor = ContextCompat.getColor(context, R.color.tab_stroce_color)
        addView(lineView)
    }

    /**
     * Builds the scroller and fills it with every row before attaching it to this view.
     */
    fun createScrollView(){
        scrollView = ScrollView(context)
        val params = RelativeLayout.LayoutParams(matchParent, matchParent)
        // Fills the height left under the divider; the list scrolls within that area while the
        // divider stays fixed.
        params.addRule(RelativeLayout.BELOW, R.id.divider_line)
        scrollView?.layoutParams = params
        // isNestedScrollingEnabled exists only from API 21, so older devices keep the default;
        // with it on, a coordinating parent can react to this list's scrolling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scrollView?.isNestedScrollingEnabled = true
        }
        // No overscroll glow or stretch at either end of the list.
        scrollView?.overScrollMode = View.OVER_SCROLL_NEVER
        // Populates rootLinearLayoutItems and makes it the scroller's child before the scroller
        // itself joins this view.
        createItemsRootLinearLayout()
        addView(scrollView)
    }

    /**
     * Builds the row column and calls one builder per row. Separators come from createBottomLine:
     * true gives a visible inset line, false a GONE one that takes no height. The FAQ row is
     * followed by the full-width divider instead of an inset separator.
     */
    fun createItemsRootLinearLayout(){
        rootLinearLayoutItems = LinearLayout(context)
        val params = LinearLayout.LayoutParams(matchParent,wrapContent)
        rootLinearLayoutItems?.layoutParams = params
        rootLinearLayoutItems?.backgroundColor =  ContextCompat.getColor(context, R.color.background_color)
        rootLinearLayoutItems?.orientation = LinearLayout.VERTICAL
        // With splitting off, a second finger that lands on another row is delivered to the row
        // the first finger touched, so two rows cannot be pressed at once.
        rootLinearLayoutItems?.isMotionEventSplittingEnabled = false

        // Header first: avatar on the start side, name and number after it, then a full-width
        // line.
        createMyAccountRelativeLayout()
        createLinesView()
        createInvaiteFriendRelativeLayout()
        // Inset separator between the invite row and the web desktop row.
        createBottomLine(true)
        createWebDescRelativeLayout()
        // This separator is created GONE, so the web desktop row sits directly on the low data row
        // with no line between them.
        createBottomLine(false)
        createLowDataRelativeLayout()
        createBottomLine(true)
        createBalanceRelativeLayout()
        createBottomLine(true)
        createPersonalMessageRelativeLayout()
        createBottomLine(true)
        createBypassVoipBlockingRelativeLayout()
        // Another GONE separator, this time between the bypass row and the sticker row.
        createBottomLine(false)
        createStickerRelativeLayout()
        createBottomLine(true)
        createChatRelativeLayout()
        createBottomLine(true)
        createPrivacyRelativeLayout()
        createBottomLine(true)
        createNotificationRelativeLayout()
        createBottomLine(true)
        createDataStorageRelativeLayout()
        createBottomLine(true)
        createTextSizeRelativeLayout()
        createBottomLine(true)
        createZangiLanguageRelativeLayout()
        createBottomLine(true)
        createCallForwardingRelativeLayout()
        createBottomLine(true)
        createWhyZangiRelativeLayout()
        createBottomLine(true)
        createFaqRelativeLayout()
        // Full-width divider; the FAQ row gets no inset separator of its own before it.
        createDividerLineBottom()
        // The last three rows use a fixed 12 dp padding, no icon and no ripple background, unlike
        // every row above them.
        createFunctionalSwicherRelativeLayout()
        createServerLayoutRelativeLayout()
        createSendLogRelativeLayout()
        // Attached after every row is in place. The ScrollView accepts only this one child; a
        // second addView on it throws IllegalStateException.
        scrollView?.addView(rootLinearLayoutItems)
    }

    /**
     * Header container; its padding comes from the settings_page dimens, with left and right both
     * set from settings_page_left_margin.
     */
    fun createMyAccountRelativeLayout(){
        myAccountRelativeLayout = RelativeLayout(context)
        myAccountRelativeLayout?.id = R.id.my_accaunt
        val params = RelativeLayout.LayoutParams(matchParent, wrapContent)
        myAccountRelativeLayout?.layoutParams = params
        // Bottom and top padding use separate dimens, so the space above and below the avatar can
        // differ.
        myAccountRelativeLayout?.bottomPadding = context.resources.getDimensionPixelOffset(R.dimen.settings_page_bottom_margin)
        myAccountRelativeLayout?.leftPadding = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        myAccountRelativeLayout?.rightPadding = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        myAccountRelativeLayout?.topPadding = context.resources.getDimensionPixelOffset(R.dimen.settings_page_top_margin)
        // The avatar is created first, but RelativeLayout resolves rules at layout time, so what
        // the info column needs is only that a sibling with id account_icon_id exists.
        createUserAvatarImageView()
        createUserInfoRelativeLayout()
        rootLinearLayoutItems?.addView(myAccountRelativeLayout)
    }

    /**
     * Square avatar with both sides set to profile_icon_size_in_settings. Bare LayoutParams here
     * resolves to RelativeLayout.LayoutParams because this class extends RelativeLayout.
     */
    fun createUserAvatarImageView(){
        userAvatarImageView = ImageView(context)
        userAvatarImageView?.id = R.id.account_icon_id
        val params = LayoutParams(context.resources.getDimensionPixelOffset(R.dimen.profile_icon_size_in_settings),context.resources.getDimensionPixelOffset(R.dimen.profile_icon_size_in_settings))
        // The project's setMargins extension is called with one value; the right margin is then
        // set explicitly to the same dimen, whatever the extension left there.
        params.setMargins(context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin))
        params.rightMargin = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        userAvatarImageView?.layoutParams = params
        // CENTER_CROP fills the square and trims the image's longer side, so a non-square photo is
        // cut rather than squashed.
        userAvatarImageView?.scaleType = ImageView.ScaleType.CENTER_CROP
        // The avatar starts with the default contact avatar drawable.
        userAvatarImageView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.default_contact_avatar_big))
        myAccountRelativeLayout?.addView(userAvatarImageView)
    }

    /**
     * Positions the name and number column after the avatar and centres it vertically in the
     * header.
     */
    fun createUserInfoRelativeLayout(){
        userInfoRelativeLayout = RelativeLayout(context)
        val params = LayoutParams(matchParent, wrapContent)
        // RIGHT_OF applies on every version; it also keeps the column on the right in layouts
        // where END_OF is unavailable.
        params.addRule(RelativeLayout.RIGHT_OF, R.id.account_icon_id)
        // END_OF is added from API 17 so that right-to-left layouts put the column on the mirrored
        // side of the avatar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.END_OF, R.id.account_icon_id)
        }
        // Centred against the header's height, which the taller of the avatar and this column
        // sets, plus the header padding.
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        userInfoRelativeLayout?.layoutParams = params
        createUserInfoLinerLayout()
        myAccountRelativeLayout?.addView(userInfoRelativeLayout)
    }

    /**
     * Vertical column holding the name above the number.
     */
    fun createUserInfoLinerLayout(){
        userInfoLinerLayout = LinearLayout(context)
        val params = LinearLayout.LayoutParams(matchParent, wrapContent)
        // Gravity set on LinearLayout params; the parent here is a RelativeLayout, which positions
        // the column through the rules of its own params set in createUserInfoRelativeLayout.
        params.gravity = Gravity.CENTER_VERTICAL
        userInfoLinerLayout?.layoutParams = params
        userInfoLinerLayout?.orientation = LinearLayout.VERTICAL
        createUserNameTextView()
        createUserPhoneNumberTextView()
        userInfoRelativeLayout?.addView(userInfoLinerLayout)
    }

    /**
     * Name line with a gap below it before the number; it starts with the your_name string
     * resource.
     */
    fun createUserNameTextView() {
        userNameTextView = TextView(context)
        userNameTextView?.id = R.id.account_id
        val params = LinearLayout.LayoutParams(matchParent, wrapContent)
        params.gravity = Gravity.CENTER_VERTICAL
        // The 4 is handed to ViewUtils.dp for the gap between name and number.
        params.bottomMargin = ViewUtils.dp(4)
        userNameTextView?.layoutParams = params
        userNameTextView?.gravity = Gravity.CENTER_VERTICAL
        userNameTextView?.text = context.resources.getString(R.string.your_name)
        // setTextSize with a bare float uses scaled pixels, so 19 grows with the user's font
        // scale.
        userNameTextView?.textSize = 19F
        userNameTextView?.textColor = ContextCompat.getColor(context, R.color.color_black)
        // allCaps changes only how the text is drawn; the stored text keeps its case.
        userNameTextView?.allCaps = true
        userInfoLinerLayout?.addView(userNameTextView)
    }

    /**
     * Number line under the name, in the secondary text color used by the hint lines.
     */
    fun createUserPhoneNumberTextView() {
        userPhoneNumberTextView = TextView(context)
        userPhoneNumberTextView?.id = R.id.account
        val params = LinearLayout.LayoutParams(wrapContent, wrapContent)
        userPhoneNumberTextView?.layoutParams = params
        userPhoneNumberTextView?.text = "12025550123"
        // 15 scaled pixels, smaller than the 19 sp name above it.
        userPhoneNumberTextView?.textSize = 15F
        userPhoneNumberTextView?.textColor = ContextCompat.getColor(context, R.color.profie_sub_text_color)
        // allCaps leaves digits unchanged and affects only letters drawn on this line.
        userPhoneNumberTextView?.allCaps = true
        userInfoLinerLayout?.addView(userPhoneNumberTextView)

    }

    /**
     * Line directly under the account header; it spans the full width, unlike the inset separators
     * from createBottomLine.
     */
    fun createLinesView() {
        userDataBottomLine = View(context)
        // Same height dimen as the top divider, horizontal_line_height, not the
        // separator_line_height used between rows.
        val params = LinearLayout.LayoutParams(matchParent,context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height))
        userDataBottomLine?.layoutParams = params
        userDataBottomLine?.backgroundColor =  ContextCompat.getColor(context, R.color.menu_separator_thin_gray)
        rootLinearLayoutItems?.addView(userDataBottomLine)
    }



    /**
     * Invite row: top and bottom padding from padding_bottom_and_top_setting_more, ripple
     * background, clickable. Outside this class the row is most directly found by its id
     * invite_to_zangi, since the field is private.
     */
    fun createInvaiteFriendRelativeLayout() {
        inviteFriendRelativeLayout = RelativeLayout(context)
        inviteFriendRelativeLayout?.id = R.id.invite_to_zangi
        var layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        inviteFriendRelativeLayout?.layoutParams = layoutParams
        inviteFriendRelativeLayout?.topPadding = context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        inviteFriendRelativeLayout?.bottomPadding = context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        // The ripple reacts to the pressed state only while the view is clickable, which the next
        // line turns on.
        inviteFriendRelativeLayout?.backgroundDrawable = getDrawable(context,R.drawable.list_item_or_button_click_riple_hover)
        inviteFriendRelativeLayout?.isClickable = true
        createInviteFriendIcon()
        createInviteFriendText()
        rootLinearLayoutItems?.addView(inviteFriendRelativeLayout)
    }

    /**
     * Icon at the start edge, vertically centred. It has no horizontal rule, so it sits at the
     * parent's start plus its margin.
     */
    fun createInviteFriendIcon() {
        invaiteFreandIcon = ImageView(context)
        invaiteFreandIcon?.id = R.id.invite_icon_id
        val params = RelativeLayout.LayoutParams(wrapContent,wrapContent)
        // The left margin is set before the version check, so on API 17 and later both left and
        // start margins hold the same value and the start margin wins once layout direction is
        // resolved.
        params.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        val startMargin = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = startMargin
        } else {
            params.leftMargin = startMargin
        }
        // Centres the icon on the row's height, which the padding and the taller of icon and title
        // decide.
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        invaiteFreandIcon?.layoutParams = params
        invaiteFreandIcon?.setImageDrawable(getDrawable(context,R.drawable.menu_invite_friends))
        inviteFriendRelativeLayout?.addView(invaiteFreandIcon)
    }

    /**
     * Title of the invite row. It aligns to the parent's start, not to the icon, so it clears the
     * icon only through its start margin: with a 16 px icon margin and a 24 px icon,
     * left_margin_from_screen_edge must be at least 40 px or the text overlaps the icon.
     */
    fun createInviteFriendText() {
        inviteFriendText = TextView(context)
        val params = RelativeLayout.LayoutParams(wrapContent,wrapContent)
        // ALIGN_PARENT_LEFT on every version, with ALIGN_PARENT_START added from API 17 for
        // mirrored layouts.
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_START)
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        // Same left-then-start margin pattern as the icon, but with the larger
        // left_margin_from_screen_edge so the text starts past the icon.
        params.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge)
        val startMargin = context.resources.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = startMargin
        } else {
            params.leftMargin = startMargin
        }
        // Right and end margins both get the padding dimen, so the title stops short of the far
        // edge in either direction.
        params.rightMargin = context.resources.getDimensionPixelOffset(R.dimen.padding)
        params.endMargin = context.resources.getDimensionPixelOffset(R.dimen.padding)
        inviteFriendText?.layoutParams = params
        inviteFriendText?.text = context.resources.getString(R.string.title_invite_to_zangi)
        // 16 scaled pixels; most other titles take their size from the contact_list_name_size
        // dimen in raw pixels instead.
        inviteFriendText?.textSize = 16.toFloat()
        inviteFriendText?.textColor = getColor(context,R.color.color_black)
        // One line only; a title too long for the width ends in an ellipsis instead of wrapping.
        inviteFriendText?.singleLine = true
        inviteFriendText?.ellipsize = TextUtils.TruncateAt.END
        inviteFriendRelativeLayout?.addView(inviteFriendText)
    }

    /**
     * Adds one inset separator. lineVisible false makes it GONE, so it adds no height but still
     * takes a child slot in the column.
     */
    fun createBottomLine(lineVisible:Boolean) {
        // A TextView with no text serves as a plain colored bar; its height comes entirely from
        // the params below.
        bottomLine = TextView(context)
        // Height from separator_line_height, inset at the start by left_margin_from_screen_edge so
        // the line starts under the row titles, not under the icons.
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
        // Only visibility differs between the two kinds; both kinds get the same params and color.
        if (lineVisible) {
            bottomLine?.visibility = View.VISIBLE
        } else {
            bottomLine?.visibility = View.GONE
        }
        // Appended at the current end of the column, so the call's place between row builders
        // decides which two rows it separates.
        rootLinearLayoutItems?.addView(bottomLine)
    }

    /**
     * Web desktop row, same pattern as the invite row, with id web_desc.
     */
    fun createWebDescRelativeLayout() {
        wepDescRelativeLayout = RelativeLayout(context)
        wepDescRelativeLayout?.id = R.id.web_desc
        var layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        wepDescRelativeLayout?.layoutParams = layoutParams
        wepDescRelativeLayout?.topPadding = context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        wepDescRelativeLayout?.bottomPadding = context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        wepDescRelativeLayout?.backgroundDrawable = getDrawable(context,R.drawable.list_item_or_button_click_riple_hover)
        // Clickable so the ripple background shows pressed state when the row is touched.
        wepDescRelativeLayout?.isClickable = true
        createWebDescIcon()
        createWebDescText()
        rootLinearLayoutItems?.addView(wepDescRelativeLayout)
    }

    /**
     * Icon of the web desktop row at the start edge, vertically centred, drawable menu_desktop.
     */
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

    /**
     * Title of the web desktop row; like the invite title it clears the icon only through its
     * start margin.
     */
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
     * Low data row. It sets padding only on top; its bottom spacing comes from the column's own
     * bottom padding, padding_bottom_low_data_setting_more.
     */
    fun createLowDataRelativeLayout() {
        lowDataRelativeLayout = RelativeLayout(context)
        lowDataRelativeLayout?.id = R.id.low_bandwidch_container
        val params = RelativeLayout.LayoutParams(matchParent,wrapContent)
        lowDataRelativeLayout?.layoutParams = params
        // No bottom padding on the container itself; see the column builder for where the bottom
        // gap comes from.
        lowDataRelativeLayout?.topPadding = context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        lowDataRelativeLayout?.backgroundDrawable = getDrawable(context,R.drawable.list_item_or_button_click_riple_hover)
        lowDataRelativeLayout?.isClickable = true
        createLowDataIcon()
        // Children are added icon, column, switch, which is also their drawing order.
        createLowDataLinerLayout()
        // The switch is added after the column, so if both overlapped the switch would be drawn on
        // top.
        createLowDataSwichCompat()
        rootLinearLayoutItems?.addView(lowDataRelativeLayout)
    }

    /**
     * Icon of the low data row with drawable menu_low_data_usage.
     */
    fun createLowDataIcon() {
        lowDataIcon = ImageView(context)
        lowDataIcon?.id = R.id.low_bandwidch_icon
        val params = RelativeLayout.LayoutParams(wrapContent,wrapContent)
        // No CENTER_VERTICAL in this method, so the icon sits at the top of the row, level with
        // the title instead of centred on both lines.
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


    /**
     * Column for the title and hint; it spans the row's width minus its start and end margins, so
     * long hints wrap inside it rather than running to the edge.
     */
    fun createLowDataLinerLayout() {
        lowDataLinerLayout = LinearLayout(context)
        // RelativeLayout params so the column can use ALIGN_PARENT and CENTER_VERTICAL rules
        // inside the row.
        val lParamsLinerLayout = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        val marginStart = context.resources.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lParamsLinerLayout.setMarginStart(marginStart)
        } else {
            lParamsLinerLayout.leftMargin = marginStart
        }
        // The end margin goes through LayoutUtils.setMarginEndCompat with the padding dimen.
        LayoutUtils.setMarginEndCompat(lParamsLinerLayout, context.resources.getDimensionPixelOffset(R.dimen.padding))
        lParamsLinerLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lParamsLinerLayout.addRule(RelativeLayout.ALIGN_PARENT_START)
        }
        // Centring has little visible effect here because the column decides the row's height
        // itself.
        lParamsLinerLayout.addRule(RelativeLayout.CENTER_VERTICAL)
        lowDataLinerLayout?.layoutParams = lParamsLinerLayout
        // This bottom padding is the row's only bottom spacing, since the row container sets none.
        lowDataLinerLayout?.bottomPadding =
                context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_low_data_setting_more)
        lowDataLinerLayout?.orientation = LinearLayout.VERTICAL
        createLowDataText()
        createLowDataHintText()
        lowDataRelativeLayout?.addView(lowDataLinerLayout)
    }

    /**
     * Title line of the low data row, with id low_bandwidch_text.
     */
    fun createLowDataText() {
        lowDataTitleText = TextView(context)
        // The id is set on the title rather than on the hint below it.
        lowDataTitleText?.id = R.id.low_bandwidch_text
        val lowDataTitleTextLinerLayout = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        lowDataTitleText?.layoutParams = lowDataTitleTextLinerLayout
        lowDataTitleText?.text = context.resources.getString(R.string.low_bandwidch_mode_title)
        // The size comes in whole pixels from getDimensionPixelOffset, which drops fractions: a
        // dimension that resolves to 39.375 px is set as 39 px.
        lowDataTitleText?.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context?.resources?.getDimensionPixelOffset(R.dimen.contact_list_name_size)?.toFloat() ?: 0.0f)
        lowDataTitleText?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        lowDataLinerLayout?.addView(lowDataTitleText)
    }

    /**
     * Hint line under the title, in the secondary text color.
     */
    fun createLowDataHintText() {
        lowDataHintText = TextView(context)
        val lowDataHintTextLinerLayout = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        lowDataHintText?.layoutParams = lowDataHintTextLinerLayout
        lowDataHintText?.text = context.resources.getString(R.string.low_bandwidch_mode_text)
        // 13 scaled pixels, given as a plain float, while the title takes its size from a dimen.
        lowDataHintText?.setTextSize(13.0f)
        lowDataHintText?.setTextColor(ContextCompat.getColor(context, R.color.profie_sub_text_color))
        lowDataLinerLayout?.addView(lowDataHintText)
    }

    /**
     * Switch for the low data row with id low_bandwidch_switch, pinned to the right edge with
     * start margin settings_page_swich_compat_margin_left and end margin padding.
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
        // ALIGN_PARENT_RIGHT applies on every version and places the switch against the row's
        // right padding edge.
        lowDataSwichCompatRelativeLayoutParamsRelativeLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        // The start margin only matters for how close other content may come; the switch itself is
        // held at the right edge.
        val marginStart = context.resources.getDimensionPixelOffset(R.dimen.settings_page_swich_compat_margin_left)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lowDataSwichCompatRelativeLayoutParamsRelativeLayout.setMarginStart(marginStart)
        } else {
            lowDataSwichCompatRelativeLayoutParamsRelativeLayout.leftMargin = marginStart
        }
        LayoutUtils.setMarginEndCompat(lowDataSwichCompatRelativeLayoutParamsRelativeLayout,
                context.resources.getDimensionPixelOffset(R.dimen.padding))
        lowDataSwichCompat?.layoutParams = lowDataSwichCompatRelativeLayoutParamsRelativeLayout
        // Starts GONE, so it adds no width or height to the row.
        lowDataSwichCompat?.visibility = View.GONE
        lowDataRelativeLayout?.addView(lowDataSwichCompat)
    }

    /**
     * Balance row: icon, title and a hidden end-aligned text. It does not set isClickable, so its
     * ripple shows no pressed state unless the row becomes clickable, for example when a click
     * listener is set on it.
     */
    fun createBalanceRelativeLayout() {
        balanceRelativeLayout = RelativeLayout(context)
        balanceRelativeLayout?.id = R.id.balance_layout
        val linearLayoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        balanceRelativeLayout?.layoutParams = linearLayoutParams
        balanceRelativeLayout?.topPadding =
                context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        balanceRelativeLayout?.bottomPadding =
                context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        // Same ripple drawable as the clickable rows.
        balanceRelativeLayout?.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.list_item_or_button_click_riple_hover)
        createBalanceIcon()
        createBalanceText()
        createAddCreditBalance()
        rootLinearLayoutItems?.addView(balanceRelativeLayout)
    }

    /**
     * Icon of the balance row; with no CENTER_VERTICAL in this method it sits at the top of the
     * row's content area.
     */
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

    /**
     * Title of the balance row with id balance_text_id; it clears the icon through its start
     * margin like the other titles.
     */
    fun createBalanceText() {
        balanceText = TextView(context)
        balanceText?.id = R.id.balance_text_id
        val balanceTextRelativeLayoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        // Aligned to the parent's start and not to the action text, so the title is not shortened
        // to make room for it.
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
        balanceText?.setSingleLine(true)
        balanceText?.ellipsize = TextUtils.TruncateAt.END
        balanceRelativeLayout?.addView(balanceText)
    }

    /**
     * Action text with id add_credit_button, aligned to the end edge and vertically centred; it
     * starts GONE.
     */
    fun createAddCreditBalance() {
        addCreditBalance = TextView(context)
        addCreditBalance?.id = R.id.add_credit_button
        val addCreditBalanceRelativeLayoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        // ALIGN_PARENT_RIGHT on every version, with ALIGN_PARENT_END added from API 17 so mirrored
        // layouts put it on the left.
        addCreditBalanceRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            addCreditBalanceRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        }
        addCreditBalanceRelativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        // Start margin uses the switch margin dimen, so this text lines up with where the switches
        // would sit in the low data and bypass rows.
        val marginStart = context.resources.getDimensionPixelOffset(R.dimen.settings_page_swich_compat_margin_left)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            addCreditBalanceRelativeLayoutParams.setMarginStart(marginStart)
        } else {
            addCreditBalanceRelativeLayoutParams.leftMargin = marginStart
        }
        LayoutUtils.setMarginEndCompat(addCreditBalanceRelativeLayoutParams,
                context.resources.getDimensionPixelOffset(R.dimen.padding))
        addCreditBalance?.layoutParams = addCreditBalanceRelativeLayoutParams
        // Padding comes from the creditBalance dimens.
        addCreditBalance?.bottomPadding =
                context.resources.getDimensionPixelOffset(R.dimen.settings_page_creditBalance_bottomPadding)
        addCreditBalance?.leftPadding =
                context.resources.getDimensionPixelOffset(R.dimen.settings_page_creditBalance_leftPadding)
        addCreditBalance?.rightPadding =
                context.resources.getDimensionPixelOffset(R.dimen.settings_page_creditBalance_rightPadding)
        // Top padding reuses the bottom dimen, so the space above and below the label is equal.
        addCreditBalance?.topPadding =
                context.resources.getDimensionPixelOffset(R.dimen.settings_page_creditBalance_bottomPadding)
        addCreditBalance?.text = context.resources.getString(R.string.learn_how_btn)
        // COMPLEX_UNIT_PX makes this 12 raw pixels: on a density-3 screen that is 4 dp, and it
        // does not follow the user's font scale.
        addCreditBalance?.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12f)
        addCreditBalance?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        addCreditBalance?.setSingleLine(true)
        addCreditBalance?.ellipsize = TextUtils.TruncateAt.END
        // Starts GONE, so it takes no space in the row.
        addCreditBalance?.visibility = View.GONE
        balanceRelativeLayout?.addView(addCreditBalance)
    }

    /**
     * Personal messages row with id personal_layout, clickable with the ripple background.
     */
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
        personalMessageRelativeLayout?.isClickable = true
        createPersonalMessageIcon()
        createPersonalMessageText()
        rootLinearLayoutItems?.addView(personalMessageRelativeLayout)
    }

    // Builds the personal message, bypass VoIP blocking and sticker rows of the settings list.

    fun createPersonalMessageIcon() {
        // Icon of the personal messages row with id personal_icon_id and drawable menu_personal.
        personalMessageIcon = ImageView(context)
        personalMessageIcon?.id = R.id.personal_icon_id
        var layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        val startMargin = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.marginStart = startMargin
        } else {
            layoutParams.leftMargin = startMargin
        }
        // Bare CENTER_VERTICAL, ALIGN_PARENT_LEFT and similar names resolve to RelativeLayout's
        // constants because this class extends RelativeLayout.
        layoutParams.addRule(CENTER_VERTICAL)
        personalMessageIcon?.setLayoutParams(layoutParams)
        personalMessageIcon?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.menu_personal))
        personalMessageRelativeLayout?.addView(personalMessageIcon)
    }

    /**
     * Title of the personal messages row with id personal_text_id, built like the other
     * single-line titles.
     */
    fun createPersonalMessageText() {
        personalMessageText = TextView(context)
        personalMessageText?.id = R.id.personal_text_id
        val layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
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
        // The end margin is handed to LayoutUtils.setMarginEnd; other rows pass the same padding
        // dimen to setMarginEndCompat or to a setEndMargin helper.
        LayoutUtils.setMarginEnd(layoutParams, context.resources.getDimensionPixelOffset(R.dimen.padding))
        personalMessageText?.layoutParams = layoutParams
        personalMessageText?.text = context.resources.getString(R.string.personal_messages)
        // Sized in whole pixels from contact_list_name_size; the 0f fallback applies only when
        // context is null.
        personalMessageText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.contact_list_name_size)?.toFloat() ?: 0f)
        personalMessageText?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        personalMessageText?.setSingleLine(true)
        personalMessageText?.ellipsize = TextUtils.TruncateAt.END
        personalMessageRelativeLayout?.addView(personalMessageText)
    }

    /**
     * Bypass VoIP blocking row. It sets only horizontal padding and no top or bottom padding,
     * unlike the other icon rows.
     */
    fun createBypassVoipBlockingRelativeLayout() {
        bypassVoipBlockingRelativeLayout = RelativeLayout(context)
        bypassVoipBlockingRelativeLayout?.id = R.id.bypass_voip_blocking_container
        val layoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        bypassVoipBlockingRelativeLayout?.layoutParams = layoutParams
        // Each setPadding call changes one side and re-reads the other three from the view.
        // Together the two calls set left and right to the padding dimen and keep top and bottom
        // as they were. The !! reads are on the container assigned two lines above, so it is
        // non-null here.
        bypassVoipBlockingRelativeLayout?.setPadding(context.resources.getDimensionPixelOffset(R.dimen.padding), bypassVoipBlockingRelativeLayout!!.paddingTop, bypassVoipBlockingRelativeLayout!!.paddingRight, bypassVoipBlockingRelativeLayout!!.paddingBottom)
        // The second call reads paddingLeft after the first call set it, so the left value
        // survives this call.
        bypassVoipBlockingRelativeLayout?.setPadding(bypassVoipBlockingRelativeLayout!!.paddingLeft, bypassVoipBlockingRelativeLayout!!.paddingTop, context.resources.getDimensionPixelOffset(R.dimen.padding), bypassVoipBlockingRelativeLayout!!.paddingBottom)
        // The ripple is set through the background property here rather than through
        // backgroundDrawable.
        bypassVoipBlockingRelativeLayout?.background = ContextCompat.getDrawable(context, R.drawable.list_item_or_button_click_riple_hover)
        bypassVoipBlockingRelativeLayout?.isClickable = true
        createBypassVoipBlockingIcon()
        createBypassVoipBlockingLinerLayout()
        rootLinearLayoutItems?.addView(bypassVoipBlockingRelativeLayout)
    }

    /**
     * Icon of the bypass row with drawable voip_icon. No CENTER_VERTICAL here, so it sits at the
     * top of the row.
     */
    fun createBypassVoipBlockingIcon() {
        bypassVoipBlockingIcon = ImageView(context)
        bypassVoipBlockingIcon?.id = R.id.bypass_voip_blocking_icon
        var layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        // The start margin is the padding dimen, added to the row's own left padding of the same
        // dimen; the other icons use settings_page_left_margin.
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

    /**
     * Column for the title and hint. The switch builder is also called from here, so the switch is
     * attached to the row before this column, giving child order icon, switch, column.
     */
    fun createBypassVoipBlockingLinerLayout() {
        bypassVoipBlockingLinerLayout = LinearLayout(context)
        // LinearLayout.LayoutParams with MATCH_PARENT width; start and end margins are set on them
        // the same way as in the other rows.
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
        createBypassVoipBlockingText()
        createBypassVoipBlockingHintText()
        // The switch goes into bypassVoipBlockingRelativeLayout, not into this column, even though
        // it is created here.
        createBypassVoipBlockingSwichCompat()
        bypassVoipBlockingRelativeLayout?.addView(bypassVoipBlockingLinerLayout)
    }

    /**
     * Title line of the bypass row, sized from the contact_list_name_size dimen in pixels.
     */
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

    /**
     * Hint line of the bypass row in the secondary text color.
     */
    fun createBypassVoipBlockingHintText() {
        bypassVoipBlockingHintText = TextView(context)
        val layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        bypassVoipBlockingHintText?.layoutParams = layoutParams
        bypassVoipBlockingHintText?.text = context.resources.getString(R.string.bypass_voip_blocking_text)
        // COMPLEX_UNIT_SP with 13 gives the same size as the plain setTextSize(13.0f) used by the
        // low data hint.
        bypassVoipBlockingHintText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        bypassVoipBlockingHintText?.setTextColor(ContextCompat.getColor(context, R.color.profie_sub_text_color))
        bypassVoipBlockingLinerLayout?.addView(bypassVoipBlockingHintText)
    }

    /**
     * Switch for the bypass row with id bypass_voip_blocking_switch, using the same margins as the
     * low data switch.
     */
    fun createBypassVoipBlockingSwichCompat(){
        bypassVoipBlockingSwichCompat = SwitchCompat(context)
        bypassVoipBlockingSwichCompat?.id = R.id.bypass_voip_blocking_switch
        var params = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(ALIGN_END)
        }
        // Pinned against the row's right padding edge, which here is the padding dimen set by the
        // row builder.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        val startMargin = context.resources.getDimensionPixelOffset(R.dimen.settings_page_swich_compat_margin_left)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = startMargin
        } else {
            params.leftMargin = startMargin
        }
        LayoutUtils.setMarginEnd(params, context.resources.getDimensionPixelOffset(R.dimen.padding))
        bypassVoipBlockingSwichCompat?.layoutParams = params
        // Starts GONE, so it adds no width or height to the row.
        bypassVoipBlockingSwichCompat?.visibility = View.GONE
        bypassVoipBlockingRelativeLayout?.addView(bypassVoipBlockingSwichCompat)
    }

    /**
     * Sticker store row with id stickers_store, clickable with the ripple background.
     */
    fun createStickerRelativeLayout() {
        stickerRelativeLayout = RelativeLayout(context)
        stickerRelativeLayout?.id = R.id.stickers_store
        val layoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        stickerRelativeLayout?.layoutParams = layoutParams
        // Same one-side-at-a-time setPadding pair as the bypass row, but here
        // padding_bottom_and_top_setting_more goes on left and right while top and bottom stay as
        // they were.
        stickerRelativeLayout?.setPadding(context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more), stickerRelativeLayout!!.paddingTop, stickerRelativeLayout!!.paddingRight, stickerRelativeLayout!!.paddingBottom)
        stickerRelativeLayout?.setPadding(stickerRelativeLayout!!.paddingLeft, stickerRelativeLayout!!.paddingTop, context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more), stickerRelativeLayout!!.paddingBottom)
        // this.context and context are the same view context here; both name this view's context.
        stickerRelativeLayout?.background = ContextCompat.getDrawable(this.context, R.drawable.list_item_or_button_click_riple_hover)
        stickerRelativeLayout?.isClickable = true
        createStickerIcon()
        createStickerText()
        rootLinearLayoutItems?.addView(stickerRelativeLayout)

    }


    /**
     * Icon of the sticker row with id stickers_icon_id and drawable menu_stickers.
     */
    fun createStickerIcon() {
        stickerIcon =  ImageView(getContext())
        stickerIcon?.id = R.id.stickers_icon_id
        val layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        // API level 17 written as a number is JELLY_BEAN_MR1, the same threshold the other rows
        // name by constant.
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            layoutParams.marginStart = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        } else {
            layoutParams.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        }
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        stickerIcon?.layoutParams = layoutParams
        stickerIcon?.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.menu_stickers))
        stickerRelativeLayout?.addView(stickerIcon)

    }

    /**
     * Builds the title inside apply, where this is the new TextView and context is the TextView's
     * own context, the one it was created with. stickerText is assigned only after apply returns,
     * so addView inside the block runs before the field is set. This title gets no id.
     */
    fun createStickerText() {
        // run on a nullable context yields null when context is null; apply is then skipped,
        // nothing is added and stickerText stays null.
        stickerText = context?.run {
            TextView(this)
        }?.apply {
            val layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
            // Unlike the other titles, start alignment replaces left alignment on API 17 and later
            // instead of being added next to it.
            if (android.os.Build.VERSION.SDK_INT >= 17) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            }
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
            if (android.os.Build.VERSION.SDK_INT >= 17) {
                layoutParams.marginStart = context.resources.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge)
            } else {
                layoutParams.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge)
            }
            // The end margin goes through the setEndMargin extension with the padding dimen.
            layoutParams.setEndMargin( context.resources.getDimensionPixelOffset(R.dimen.padding))
            this?.layoutParams = layoutParams
            this?.text = context.resources.getString(R.string.stickers_store_text)
            // getDimension keeps fractional pixels, so this title can differ by under one pixel
            // from rows that use getDimensionPixelOffset: 39.375 px here against 39 px there.
            this?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.contact_list_name_size))
            this?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
            this?.singleLine = true
            this?.ellipsize = TextUtils.TruncateAt.END
            // Adds the TextView to the sticker row from inside the block, through this.
            stickerRelativeLayout?.addView(this)

        }
    }

    /**
     * Chat settings row with id chat_settings_container, clickable with the ripple background.
     */
    fun createChatRelativeLayout() {
        chatRelativeLayout = RelativeLayout(getContext())
        chatRelativeLayout?.id = R.id.chat_settings_container
        val layoutParams1 = RelativeLayout.LayoutParams(matchParent, wrapContent)
        chatRelativeLayout?.layoutParams = layoutParams1
        chatRelativeLayout?.bottomPadding = context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        chatRelativeLayout?.topPadding = context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        // setBackgroundDrawable sets the same ripple that other rows set through the
        // backgroundDrawable property.
        chatRelativeLayout?.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.list_item_or_button_click_riple_hover))
        chatRelativeLayout?.isClickable = true

        createChatIcon()
        createChatText()
        rootLinearLayoutItems?.addView(chatRelativeLayout)
    }

    /**
     * Icon of the chat row with id chat_settings_icon, at the start edge and vertically centred.
     */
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

    /**
     * Title of the chat row with id chat_settings_text, built like the other single-line titles.
     */
    fun createChatText() {
        chatText =  TextView(getContext())
        chatText?.id = R.id.chat_settings_text
        val layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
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
        // The end margin goes through the setEndMargin extension with the padding dimen.
        layoutParams.setEndMargin( context.resources.getDimensionPixelOffset(R.dimen.padding))
        chatText?.layoutParams = layoutParams
        chatText?.text = context.resources.getString(R.string.chat_settings)
        chatText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.contact_list_name_size)?.toFloat() ?: 0f)
        chatText?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        chatText?.singleLine = true
        chatText?.ellipsize = TextUtils.TruncateAt.END
        chatRelativeLayout?.addView(chatText)
    }

    /**
     * Privacy row with id privacy_container, clickable with the ripple background.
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

    /**
     * Icon of the privacy row with id privacy_icon and drawable menu_privacy.
     */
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

    /**
     * Title of the privacy row with id privacy_text, built like the other single-line titles.
     */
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
     * Notification row with id notification_container, clickable with the ripple background.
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
     * Icon of the notification row with id notification_icon and drawable menu_notifications.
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

    /**
     * Builds the notification, data storage, text size and language rows of the settings list.
     */


    ///-----) notification
    fun createNotificationText() {
        // Title of the notification row with id notification_text, string notification_settings.
        notificationText = TextView(context)
        notificationText?.id = R.id.notification_text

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
        // The end margin is passed to LayoutUtils.setMarginEndCompat with the padding dimen.
        LayoutUtils.setMarginEndCompat(notificationTextLayoutParams,
            context.resources.getDimensionPixelOffset(R.dimen.padding))

        notificationText?.layoutParams = notificationTextLayoutParams

        notificationText?.text = context.resources.getString(R.string.notification_settings)

        // Sized in whole pixels from contact_list_name_size, like most titles in the list.
        notificationText?.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            context?.resources?.getDimensionPixelOffset(R.dimen.contact_list_name_size)?.toFloat() ?: 0f)
        notificationText?.textColor = ContextCompat.getColor(context, R.color.color_black)
        notificationText?.singleLine = true
        notificationText?.ellipsize = TextUtils.TruncateAt.END

        notificationRelativeLayout?.addView(notificationText)
    }

    ///-----) data storage
    fun createDataStorageRelativeLayout() {
        // Data storage row with id data_storage_settings, clickable with the ripple background.
        dataStorageRelativeLayout = RelativeLayout(context)
        dataStorageRelativeLayout?.id = R.id.data_storage_settings

        // These are the row's own match-parent width, wrap-content height params, whatever the
        // local's name says.
        val addressRelativeLayoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        dataStorageRelativeLayout?.layoutParams = addressRelativeLayoutParams

        dataStorageRelativeLayout?.topPadding =
            context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        dataStorageRelativeLayout?.bottomPadding =
            context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        dataStorageRelativeLayout?.backgroundDrawable =
            ContextCompat.getDrawable(context, R.drawable.list_item_or_button_click_riple_hover)
        dataStorageRelativeLayout?.isClickable = true
        createDataStorageIcon()
        createDataStorageText()
        rootLinearLayoutItems?.addView(dataStorageRelativeLayout)
    }

    /**
     * Icon of the data storage row with id data_storage_icon and drawable menu_data_storage.
     */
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

    /**
     * Title of the data storage row with id data_storage_text; the local keeps the notification
     * name but holds this text's params.
     */
    fun createDataStorageText() {
        dataStorageText = TextView(context)
        dataStorageText?.id = R.id.data_storage_text

        // Rules and margins are the same as the notification title's, so both rows line up.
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
        // Text size row with id font_scale_size, clickable with the ripple background.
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
        rootLinearLayoutItems?.addView(textSizeRelativeLayout)
    }

    /**
     * Icon of the text size row with id font_scale_size_icon and drawable menu_text_size.
     */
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

    /**
     * Title of the text size row with id font_scale_size_text, string font_scale_size_alert_title.
     */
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
        // Language row of the scrolling list. Assigning the field makes this container, id
        // change_language, what the public getter returns unless createLanguageFiledRelativeLayout
        // runs afterwards.
        zangiLanguageRelativeLayout = RelativeLayout(context)
        zangiLanguageRelativeLayout?.id = R.id.change_language

        val addressRelativeLayoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        zangiLanguageRelativeLayout?.layoutParams = addressRelativeLayoutParams

        zangiLanguageRelativeLayout?.topPadding =
            context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        zangiLanguageRelativeLayout?.bottomPadding =
            context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        // Same ripple background as the other clickable rows.
        zangiLanguageRelativeLayout?.backgroundDrawable =
            ContextCompat.getDrawable(context, R.drawable.list_item_or_button_click_riple_hover)
        zangiLanguageRelativeLayout?.isClickable = true
        // The icon and text helpers attach to zangiLanguageRelativeLayout as it stands, so the
        // field must be set before they run.
        createZangiLanguageIcon()
        createZangiLanguageText()
        rootLinearLayoutItems?.addView(zangiLanguageRelativeLayout)
    }

    /**
     * Row container for the more-tab list: an optional tick image on the start side and a vertical
     * column of clickable rows after it. Every view is built in code, so ids set here are what the
     * relative rules resolve against.
     *
     * Order matters. createLinearLayout must run before any row builder, because the rows are
     * added to rootLinearLayoutItems. The language row dereferences it with !! and would throw,
     * while later rows use ?. and would be silently dropped. Call order also sets the
     * top-to-bottom order of the rows.
     */
    fun createItemsColumn() {
        // The tick goes straight onto this view; its id img_list_item_selected is the anchor of
        // the new column's END_OF rule.
        createImgListItemSelected()
        createLinearLayout()
        createLanguageFiledRelativeLayout()
        createCallForwardingRelativeLayout()
        createWhyZangiRelativeLayout()
        // Reuses the invite builder, which reassigns inviteFriendRelativeLayout and its children
        // and appends them to the new column.
        createInvaiteFriendRelativeLayout()
    }

    /**
     * Square tick image of image_list_item_selected_size, added directly to this view rather than
     * to any column.
     */
    private fun createImgListItemSelected() {
        imgListItemSelected = ImageView(context)
        imgListItemSelected?.id = R.id.img_list_item_selected
        val params = RelativeLayout.LayoutParams(context.resources.getDimensionPixelOffset(R.dimen.image_list_item_selected_size), context.resources.getDimensionPixelOffset(R.dimen.image_list_item_selected_size))
        imgListItemSelected?.layoutParams = params
        addView(imgListItemSelected)
        // This local shadows the field zangiLanguageIcon; only the local holds the tick drawable,
        // and the field is not touched here.
        val zangiLanguageIcon =
            ContextCompat.getDrawable(
                context,
                R.drawable.tick_selector_icon
            )
        // The drawable is set as the background only on API 21 and later; on older versions the
        // tick image has no drawable at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imgListItemSelected?.let {
                it.backgroundDrawable = zangiLanguageIcon
            }
        }
        // GONE at creation, so layout skips it and the column placed after it takes its place at
        // the start.
        imgListItemSelected?.visibility = View.GONE
    }

    /**
     * Puts a new column into rootLinearLayoutItems and adds it straight to this view, vertically
     * centred and after the tick. Rows built after this go into the new column, not into the
     * scroll view.
     */
    private fun createLinearLayout() {
        rootLinearLayoutItems = LinearLayout(context)
        // !! reads the column created on the line above, so it is non-null here.
        rootLinearLayoutItems!!.id = R.id.root_linear_layout_items
        val rootLinearLayoutItemsParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        rootLinearLayoutItemsParams.addRule(RelativeLayout.CENTER_VERTICAL)
        // While the tick is GONE and has no rules of its own, RelativeLayout finds no visible
        // anchor for this rule, and the column starts at the parent's start edge.
        rootLinearLayoutItemsParams.addRule(RelativeLayout.END_OF, R.id.img_list_item_selected)
        rootLinearLayoutItems!!.layoutParams = rootLinearLayoutItemsParams
        rootLinearLayoutItems!!.orientation = LinearLayout.VERTICAL
        addView(rootLinearLayoutItems)
    }

    /**
     * Second language container with id language_filed. It overwrites zangiLanguageRelativeLayout,
     * so the public getter and the icon and text helpers all switch to this instance.
     */
    private fun createLanguageFiledRelativeLayout() {
        zangiLanguageRelativeLayout = RelativeLayout(context)
        zangiLanguageRelativeLayout!!.id = R.id.language_filed
        val zangiLanguageRelativeLayoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        zangiLanguageRelativeLayout!!.layoutParams = zangiLanguageRelativeLayoutParams
        // Padding and background set through let on the field just assigned, matching the other
        // rows' padding_bottom_and_top_setting_more and ripple.
        zangiLanguageRelativeLayout?.let {
            it.topPadding =
                context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        }
        zangiLanguageRelativeLayout?.let {
            it.bottomPadding =
                context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        }
        zangiLanguageRelativeLayout?.let {
            it.backgroundDrawable =
                ContextCompat.getDrawable(
                    context,
                    R.drawable.list_item_or_button_click_riple_hover
                )
        }
        // Clickable so the ripple shows the pressed state.
        zangiLanguageRelativeLayout!!.isClickable = true

        createZangiLanguageIcon()
        createZangiLanguageText()

        rootLinearLayoutItems!!.addView(zangiLanguageRelativeLayout)
    }

    /**
     * Attaches to whichever container zangiLanguageRelativeLayout holds when called; the icon
     * field is reassigned each time, so after a second call it refers only to the newest icon.
     */
    fun createZangiLanguageIcon() {
        // Icon id language_icon_id; if both language paths run, two icons share this id in
        // different containers.
        zangiLanguageIcon = ImageView(context)
        zangiLanguageIcon?.id = R.id.language_icon_id
        val zangiLanguageIconIdParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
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
        // With no container assigned yet, ?. drops the icon and nothing is attached.
        zangiLanguageRelativeLayout?.addView(zangiLanguageIcon)
    }

    /**
     * Language title with id language_text; it is the only title in the list that sets a text
     * direction.
     */
    fun createZangiLanguageText() {
        zangiLanguageText = TextView(context)
        zangiLanguageText?.id = R.id.language_text
        val zangiLanguageTextParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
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
        // The end margin is handed to LayoutUtils.setEndMargin with the padding dimen.
        LayoutUtils.setEndMargin(zangiLanguageTextParams, context.resources.getDimensionPixelOffset(R.dimen.padding))
        zangiLanguageText?.layoutParams = zangiLanguageTextParams
        zangiLanguageText?.text = context.resources.getString(R.string.zangi_language)
        zangiLanguageText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.contact_list_name_size)?.toFloat() ?: 0f)
        zangiLanguageText?.let {
            it.textColor =
                ContextCompat.getColor(context, R.color.color_black)
        }
        zangiLanguageText?.let {
            it.singleLine = true
        }
        zangiLanguageText?.ellipsize = TextUtils.TruncateAt.END
        // On API 17 and later the paragraph is laid out right-to-left, so neutral characters such
        // as punctuation and the ellipsis are placed as in right-to-left text, whatever the
        // string's language.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            zangiLanguageText?.textDirection = View.TEXT_DIRECTION_RTL
        }

        zangiLanguageRelativeLayout?.addView(zangiLanguageText)
    }

    /**
     * Call forwarding row, built by both row paths. Each call creates a fresh container with id
     * call_forwarding, reassigns the field and appends it to whatever column rootLinearLayoutItems
     * names at that moment.
     */
    fun createCallForwardingRelativeLayout() {
        callForwardingRelativeLayout = RelativeLayout(context)
        callForwardingRelativeLayout?.id = R.id.call_forwarding
        val callForwardingRelativeLayoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        callForwardingRelativeLayout?.layoutParams = callForwardingRelativeLayoutParams
        callForwardingRelativeLayout?.let {
            it.topPadding =
                context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        }
        callForwardingRelativeLayout?.let {
            it.bottomPadding =
                context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        }
        callForwardingRelativeLayout?.let {
            it.backgroundDrawable =
                ContextCompat.getDrawable(
                    context,
                    R.drawable.list_item_or_button_click_riple_hover
                )
        }
        callForwardingRelativeLayout?.isClickable = true

        // Icon and text are attached through callForwardingRelativeLayout, so they land in the
        // container created just above.
        createCallForwardingIcon()
        createCallForwardingText()

        rootLinearLayoutItems?.addView(callForwardingRelativeLayout)
    }

    /**
     * Icon of the call forwarding row with id roaming_icon_id and drawable menu_call_forwarding.
     */
    fun createCallForwardingIcon() {
        callForwardingIcon = ImageView(context)
        callForwardingIcon?.id = R.id.roaming_icon_id
        val callForwardingPlanViewIconParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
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

    /**
     * Title of the call forwarding row with id roaming_text and string my_free_Roamings, sized in
     * whole pixels.
     */
    fun createCallForwardingText() {
        callForwardingText = TextView(context)
        callForwardingText?.id = R.id.roaming_text
        val callForwardingPlanViewTextParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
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
        callForwardingText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.contact_list_name_size)?.toFloat() ?: 0f)
        callForwardingText?.let {
            it.textColor =
                ContextCompat.getColor(context, R.color.color_black)
        }
        callForwardingText?.let {
            it.singleLine = true
        }
        callForwardingText?.ellipsize = TextUtils.TruncateAt.END

        callForwardingRelativeLayout?.addView(callForwardingText)
    }

    /**
     * Why row, built by both row paths like the call forwarding row; each call creates and appends
     * a fresh container.
     */
    fun createWhyZangiRelativeLayout() {
        whyZangiRelativeLayout = RelativeLayout(context)
        whyZangiRelativeLayout?.id = R.id.about_zangi_fild
        val aboutZangiRelativeLayoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        whyZangiRelativeLayout?.layoutParams = aboutZangiRelativeLayoutParams
        whyZangiRelativeLayout?.let {
            it.topPadding =
                context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        }
        whyZangiRelativeLayout?.let {
            it.bottomPadding =
                context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more)
        }
        whyZangiRelativeLayout?.let {
            it.backgroundDrawable =
                ContextCompat.getDrawable(
                    context,
                    R.drawable.list_item_or_button_click_riple_hover
                )
        }
        whyZangiRelativeLayout?.isClickable = true

        createWhyZangiIcon()
        createWhyZangiText()

        rootLinearLayoutItems?.addView(whyZangiRelativeLayout)
    }

    /**
     * Icon of the why row with id about_icon_id and drawable menu_why.
     */
    fun createWhyZangiIcon() {
        whyZangiIcon = ImageView(context)
        whyZangiIcon?.id = R.id.about_icon_id
        val whyZangiIconIdParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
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

    /**
     * Title of the why row with id why_app_text_view and string why_zangi_title.
     */
    fun createWhyZangiText() {
        whyZangiText = TextView(context)
        whyZangiText?.id = R.id.why_app_text_view
        val whyZangiTextParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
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
        whyZangiText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.contact_list_name_size)?.toFloat() ?: 0f)
        whyZangiText?.let {
            it.textColor =
                ContextCompat.getColor(context, R.color.color_black)
        }
        whyZangiText?.let {
            it.singleLine = true
        }
        whyZangiText?.ellipsize = TextUtils.TruncateAt.END
        whyZangiRelativeLayout?.addView(whyZangiText)
    }

    // Builds the rows of the "More" tab (FAQ, functionality switcher, server layout, send log)
    // and the upload progress overlay in code.

    fun createFaqRelativeLayout() {
        // FAQ row with id faq_fild, the last row with an icon; the full-width divider follows it.
        faqRelativeLayout = RelativeLayout(context)
        faqRelativeLayout?.id = R.id.faq_fild
        val params = RelativeLayout.LayoutParams (
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        faqRelativeLayout?.layoutParams = params
        // Padding and the ripple background are set through let, with the same values as the other
        // icon rows.
        faqRelativeLayout?.let { it.topPadding = context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more) }
        faqRelativeLayout?.let { it.bottomPadding = context.resources.getDimensionPixelOffset(R.dimen.padding_bottom_and_top_setting_more) }
        faqRelativeLayout?.let { it.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.list_item_or_button_click_riple_hover) }
        faqRelativeLayout?.isClickable = true
        createFaqIcon()
        createFaqText()
        rootLinearLayoutItems?.addView(faqRelativeLayout)
    }

    /**
     * Icon of the FAQ row with id faq_icon_id and drawable menu_faq.
     */
    fun createFaqIcon() {
        faqIcon = ImageView(context)
        faqIcon?.id = R.id.faq_icon_id
        val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        val marginStart = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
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

    /**
     * Title of the FAQ row with id faq_text_view and string faq_title.
     */
    fun createFaqText() {
        faqText = TextView(context)
        faqText?.id = R.id.faq_text_view
        val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            params.addRule(RelativeLayout.ALIGN_PARENT_START)
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        val marginStart = context.resources.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = marginStart
        } else {
            params.leftMargin = marginStart
        }
        LayoutUtils.setEndMargin(params, context.resources.getDimensionPixelOffset(R.dimen.padding))
        faqText?.layoutParams = params
        faqText?.text = context.resources.getString(R.string.faq_title)
        faqText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.contact_list_name_size)?.toFloat() ?: 0f)
        faqText?.let { it.textColor = ContextCompat.getColor(context, R.color.color_black) }
        faqText?.let { it.singleLine = true }
        faqText?.ellipsize = TextUtils.TruncateAt.END
        faqRelativeLayout?.addView(faqText)
    }

    /**
     * Full-width divider with id divider_line_app_func, separator_line_height tall, in
     * divider_color.
     */
    fun createDividerLineBottom () {
        dividerBottomLine = View(context)
        dividerBottomLine?.id = R.id.divider_line_app_func
        val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                context.resources.getDimensionPixelOffset(R.dimen.separator_line_height)
        )
        // RelativeLayout params handed to a LinearLayout parent are converted on addView, keeping
        // width, height and margins.
        dividerBottomLine?.layoutParams = params
        dividerBottomLine?.let { it.backgroundColor = ContextCompat.getColor(context, R.color.divider_color) }
        rootLinearLayoutItems?.addView(dividerBottomLine)
    }

    /**
     * Functionality switcher row with id app_functionality_switch. It is clickable but has no
     * ripple background, so a press shows no visual feedback.
     */
    fun createFunctionalSwicherRelativeLayout() {
        functionalitySwitcherRelativeLayout = RelativeLayout(context)
        functionalitySwitcherRelativeLayout?.id = R.id.app_functionality_switch
        val params = RelativeLayout.LayoutParams (
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        functionalitySwitcherRelativeLayout?.layoutParams = params
        // 12 is passed to ViewUtils.dpToPx for each of the four sides.
        functionalitySwitcherRelativeLayout?.setPadding(ViewUtils.dpToPx(12),ViewUtils.dpToPx(12),ViewUtils.dpToPx(12),ViewUtils.dpToPx(12))
        functionalitySwitcherRelativeLayout?.isClickable = true
        createFunctionalSwicherText()
        rootLinearLayoutItems?.addView(functionalitySwitcherRelativeLayout)
    }

    /**
     * Label of the functionality switcher row; it has no id and is vertically centred with no
     * horizontal rule, so it sits at the row's start padding edge.
     */
    fun createFunctionalSwicherText() {
        functionalitySwitcherText = TextView(context)
        val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        functionalitySwitcherText?.layoutParams = params
        // A literal label, not a string resource, so it reads the same in every locale.
        functionalitySwitcherText?.text = "Functionality Switcher"
        functionalitySwitcherText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.contact_list_name_size)?.toFloat() ?: 0f)
        // app_gray_1 is the color init gives this outer view; the row itself sits on the column's
        // background_color.
        functionalitySwitcherText?.let { it.textColor = ContextCompat.getColor(context, R.color.app_gray_1) }
        functionalitySwitcherRelativeLayout?.addView(functionalitySwitcherText)
    }

    /**
     * Server layout row with id server_layout, same padding and clickability as the functionality
     * switcher row.
     */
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

    /**
     * Label of the server layout row with id server_text_view.
     */
    fun createServerLayoutText() {
        serverLayoutText = TextView(context)
        serverLayoutText?.id = R.id.server_text_view
        val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        serverLayoutText?.layoutParams = params
        // Literal label, shown as written in every locale.
        serverLayoutText?.text = "server_layout"
        serverLayoutText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.contact_list_name_size)?.toFloat() ?: 0f)
        serverLayoutText?.let { it.textColor = ContextCompat.getColor(context, R.color.app_gray_1) }
        serverLayoutRelativeLayout?.addView(serverLayoutText)
    }

    /**
     * Send log row with id send_log_layout, same padding and clickability as the two rows above
     * it.
     */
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

    /**
     * Label of the send log row; it has no id and uses a literal text.
     */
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

    /**
     * Overlay covering the whole view, added to this view rather than to the scroll view so it
     * stays in place while the list scrolls. It starts GONE.
     */
    fun createProgressLinerLayout () {
        progressLinerLayout = LinearLayout(context)
        progressLinerLayout?.id = R.id.log_upload_progress
        val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        )
        progressLinerLayout?.layoutParams = params
        // CENTER gravity centres the spinner on both axes.
        progressLinerLayout?.gravity = Gravity.CENTER
        progressLinerLayout?.let { it.backgroundColor = ContextCompat.getColor(context, R.color.color_gray_trans) }
        // Clickable so that, once visible, taps are consumed here and do not reach the rows
        // beneath.
        progressLinerLayout?.isClickable = true
        progressLinerLayout?.visibility = View.GONE
        createProgresBar()
        // Added after the scroll view, so it draws above it.
        addView(progressLinerLayout)
    }

    /**
     * Builds the spinner. A plain ProgressBar uses the default indeterminate style and sizes
     * itself to its content.
     */
    fun createProgresBar() {
        progressBar = ProgressBar(context)
        val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        progressBar?.layoutParams = params
        // Attached through ?. on progressLinerLayout, so this must run after that field is
        // assigned; otherwise the bar is created but never attached.
        progressLinerLayout?.addView(progressBar)
    }

}
