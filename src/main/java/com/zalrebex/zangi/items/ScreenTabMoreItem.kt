package com.zalrebex.zangi.items

import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.SwitchCompat
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.screens.setMargins
import com.x2one.flow.R
import org.jetbrains.anko.allCaps
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent

// Settings-style tab view built in code: a scroll view with the account header and the setting rows.
class ScreenTabMoreItem(context: Context) : RelativeLayout(context) {
    /**
     * Each view field is null until its create function runs during init. The create functions are
     * public: calling one again appends a second view and points the field at the new one.
     */
    private var myAccountRelativeLayout: RelativeLayout? = null
    private var userAvatarImageView: ImageView? = null
    private var userInfoRelativeLayout: RelativeLayout? = null
    private var userInfoLinerLayout: LinearLayout? = null
    private var userNameTextView: TextView? = null
    private  var userPhoneNumberTextView: TextView? = null

    private var scrollView: ScrollView? = null
    private var rootLinearLayoutItems: LinearLayout? = null
    private var progressLinerLayout: LinearLayout? = null

    private var lineView: View? = null
    private var userDataBottomLine: View? = null

    private var balanceRelativeLayout: RelativeLayout? = null
    private var balanceIcon: ImageView? = null
    private var balanceText: TextView? = null
    private var addCreditBalance: TextView? = null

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

    private var zangiLanguageRelativeLayout: RelativeLayout? = null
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

    private var dividerBottomLine: View? = null

    private var functionalitySwitcherRelativeLayout: RelativeLayout? = null
    private var functionalitySwitcherText: TextView? = null

    private var serverLayoutRelativeLayout: RelativeLayout? = null
    private var serverLayoutText: TextView? = null

    private var sendLogRelativeLayout: RelativeLayout? = null
    private var sendLogText: TextView? = null

    private var bottomLine: TextView? = null

    private var progressBar: ProgressBar? = null

    init {
        // The divider gets its id in createView(), and the scroll view is placed BELOW that id.
        // Children added later are drawn on top of earlier ones.
        this.layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
        this.backgroundColor = ContextCompat.getColor(context, R.color.app_gray_1)
        createView()
        createScrollView()
        createProgressLinerLayout()
    }

    fun createView() {
        lineView = View(context)
        lineView?.id = R.id.divider_line
        val params = RelativeLayout.LayoutParams(matchParent, context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height))
        lineView?.layoutParams = params
        lineView?.backgroundColor = ContextCompat.getColor(context, R.color.tab_stroce_color)
        addView(lineView)
    }

    fun createScrollView(){
        scrollView = ScrollView(context)
        val params = RelativeLayout.LayoutParams(matchParent, matchParent)
        params.addRule(RelativeLayout.BELOW, R.id.divider_line)
        scrollView?.layoutParams = params
        // isNestedScrollingEnabled exists only from API 21, hence the guard. Older devices keep
        // the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scrollView?.isNestedScrollingEnabled = true
        }
        // Turns off the edge glow and overscroll effect at both ends of the list.
        scrollView?.overScrollMode = View.OVER_SCROLL_NEVER
        // scrollView is assigned first because building the items ends by adding them to that
        // field. If the order were reversed, the items would be dropped silently through the
        // null-safe call.
        createItemsRootLinearLayout()
        addView(scrollView)
    }

    fun createItemsRootLinearLayout(){
        rootLinearLayoutItems = LinearLayout(context)
        val params = LinearLayout.LayoutParams(matchParent,wrapContent)
        rootLinearLayoutItems?.layoutParams = params
        rootLinearLayoutItems?.backgroundColor =  ContextCompat.getColor(context, R.color.background_color)
        rootLinearLayoutItems?.orientation = LinearLayout.VERTICAL
        // Without splitting, one gesture cannot reach two rows at once, so two rows cannot be
        // pressed at the same time.
        rootLinearLayoutItems?.isMotionEventSplittingEnabled = false

        // Rows appear top to bottom in call order, so reordering these calls reorders the screen.
        // Each call appends to rootLinearLayoutItems, which must already exist.
        createMyAccountRelativeLayout()
        createLinesView()
        createInvaiteFriendRelativeLayout()
        createBottomLine(true)
        createWebDescRelativeLayout()
        createBottomLine(false)
        createLowDataRelativeLayout()
        createBottomLine(true)
        createBalanceRelativeLayout()
        createBottomLine(true)
        createPersonalMessageRelativeLayout()
        createBottomLine(true)
        createBypassVoipBlockingRelativeLayout()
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
        createDividerLineBottom()
        createFunctionalSwicherRelativeLayout()
        createServerLayoutRelativeLayout()
        createSendLogRelativeLayout()
        // A ScrollView accepts only one direct child, so every row goes into this LinearLayout
        // first and the layout is attached once, at the end.
        scrollView?.addView(rootLinearLayoutItems)
    }

    fun createMyAccountRelativeLayout(){
        myAccountRelativeLayout = RelativeLayout(context)
        myAccountRelativeLayout?.id = R.id.my_accaunt
        val params = RelativeLayout.LayoutParams(matchParent, wrapContent)
        myAccountRelativeLayout?.layoutParams = params
        // Left and right padding both use the left-margin dimension, which keeps the header
        // horizontally symmetric.
        myAccountRelativeLayout?.bottomPadding = context.resources.getDimensionPixelOffset(R.dimen.settings_page_bottom_margin)
        myAccountRelativeLayout?.leftPadding = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        myAccountRelativeLayout?.rightPadding = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        myAccountRelativeLayout?.topPadding = context.resources.getDimensionPixelOffset(R.dimen.settings_page_top_margin)
        // The avatar is added before the info block. The block only references the avatar's id, so
        // the avatar needs that id before layout.
        createUserAvatarImageView()
        createUserInfoRelativeLayout()
        rootLinearLayoutItems?.addView(myAccountRelativeLayout)
    }

    fun createUserAvatarImageView(){
        userAvatarImageView = ImageView(context)
        userAvatarImageView?.id = R.id.account_icon_id
        // Inside a RelativeLayout subclass, the unqualified LayoutParams is
        // RelativeLayout.LayoutParams, which matches the parent myAccountRelativeLayout. The id
        // set above is what the user info block anchors to.
        val params = LayoutParams(context.resources.getDimensionPixelOffset(R.dimen.profile_icon_size_in_settings),context.resources.getDimensionPixelOffset(R.dimen.profile_icon_size_in_settings))
        params.setMargins(context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin))
        // This is set after setMargins, so it wins over any right margin set there.
        params.rightMargin = context.resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        userAvatarImageView?.layoutParams = params
        userAvatarImageView?.scaleType = ImageView.ScaleType.CENTER_CROP
        userAvatarImageView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.default_contact_avatar_big))
        myAccountRelativeLayout?.addView(userAvatarImageView)
    }

    fun createUserInfoRelativeLayout(){
        userInfoRelativeLayout = RelativeLayout(context)
        val params = LayoutParams(matchParent, wrapContent)
        // RIGHT_OF covers every API level. END_OF, from API 17, also places the text block on the
        // correct side in right-to-left locales.
        params.addRule(RelativeLayout.RIGHT_OF, R.id.account_icon_id)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.END_OF, R.id.account_icon_id)
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        userInfoRelativeLayout?.layoutParams = params
        createUserInfoLinerLayout()
        myAccountRelativeLayout?.addView(userInfoRelativeLayout)
    }

    fun createUserInfoLinerLayout(){
        userInfoLinerLayout = LinearLayout(context)
        val params = LinearLayout.LayoutParams(matchParent, wrapContent)
        params.gravity = RelativeLayout.CENTER_VERTICAL
        userInfoLinerLayout?.layoutParams = params
        userInfoLinerLayout?.orientation = LinearLayout.VERTICAL
        createUserNameTextView()
        createUserPhoneNumberTextView()
        userInfoRelativeLayout?.addView(userInfoLinerLayout)
    }

    fun createUserNameTextView() {
        userNameTextView = TextView(context)
        userNameTextView?.id = R.id.account_id
        val params = LinearLayout.LayoutParams(matchParent, wrapContent)
        params.gravity = RelativeLayout.CENTER_VERTICAL
        // ViewUtils.dp converts 4 dp to pixels for the gap between the name and the number.
        params.bottomMargin = ViewUtils.dp(4)
        userNameTextView?.layoutParams = params
        userNameTextView?.gravity = Gravity.CENTER_VERTICAL
        userNameTextView?.text = context.resources.getString(R.string.your_name)
        // The textSize setter takes scaled pixels, so 19 follows the user's font scale.
        userNameTextView?.textSize = 19F
        userNameTextView?.textColor = ContextCompat.getColor(context, R.color.color_black)
        userNameTextView?.allCaps = true
        userInfoLinerLayout?.addView(userNameTextView)
    }

    fun createUserPhoneNumberTextView() {
        userPhoneNumberTextView = TextView(context)
        userPhoneNumberTextView?.id = R.id.account
        val params = LinearLayout.LayoutParams(wrapContent, wrapContent)
        userPhoneNumberTextView?.layoutParams = params
        userPhoneNumberTextView?.text = "12025550123"
        userPhoneNumberTextView?.textSize = 15F
        userPhoneNumberTextView?.textColor = ContextCompat.getColor(context, R.color.profie_sub_text_color)
        userPhoneNumberTextView?.allCaps = true
        userInfoLinerLayout?.addView(userPhoneNumberTextView)

    }

    fun createLinesView() {
        userDataBottomLine = View(context)
        // The parent here is the vertical rootLinearLayoutItems, so LinearLayout params are
        // required. Its height is the same line-height dimension as the top divider.
        val params = LinearLayout.LayoutParams(matchParent,context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height))
        userDataBottomLine?.layoutParams = params
        userDataBottomLine?.backgroundColor =  ContextCompat.getColor(context, R.color.menu_separator_thin_gray)
        rootLinearLayoutItems?.addView(userDataBottomLine)
    }
}
