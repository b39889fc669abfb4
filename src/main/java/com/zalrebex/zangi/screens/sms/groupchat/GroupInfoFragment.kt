/*
 * Builds, entirely in code, the information screen for one group conversation: a collapsing header
 * with the group picture and name above a scrollable list of option rows and member rows. The
 * conversation comes from the host activity's intent, or is created from picked numbers, and is
 * then reloaded from storage. Its group record drives every view, and broadcasts and event-center
 * events later replace that record and rebuild the member rows. An app-bar offset listener
 * animates the name, member count and picture as the header collapses, using sizes it captures
 * lazily. Receivers and subscriptions registered in onCreateView are released in onDestroyView.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Pair
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.AvatarManager
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.BottomSheetAdapter
import com.zalrebex.zangi.adapter.MuteListAdapter
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.common.EventCenter
import com.zalrebex.zangi.core.common.FileUtils
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.common.NumberUtils
import com.zalrebex.zangi.core.common.PermissionHelper
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.mute.Mute
import com.zalrebex.zangi.core.model.recent.RecentEntry
import com.zalrebex.zangi.core.model.recent.RecentGroup
import com.zalrebex.zangi.core.model.sms.ConversationMember
import com.zalrebex.zangi.core.model.sms.ZangiConversation
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.interfaces.ItemClickListener2
import com.zalrebex.zangi.items.MuteListItem
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.sms.ConversationFragment
import com.zalrebex.zangi.screens.contacts.ActionBottomSheet
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.images.AvatarLoader
import com.zalrebex.zangi.screens.images.LetterTileProvider
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground
import com.zalrebex.zangi.utils.AvatarImageLoader
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ZangiUtils
import com.x2one.flow.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.sdk25.coroutines.onClick
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.regex.Pattern

/**
 * Call order matters. onCreateView builds every view and loads the conversation, onResume
 * refreshes the avatar, member count and visibility from storage, and onDestroyView drops the
 * listeners. The lateinit views must not be touched before onCreateView has run.
 */
class GroupInfoFragment : BaseScreenFragment() {

    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout
    private lateinit var contactImage: ImageView
    private lateinit var collapsingToolbarTopBackground: View
    private lateinit var collapsingToolbarBottomBackground: View
    private lateinit var toolbarLayout: Toolbar
    private lateinit var nameStatusLayout: LinearLayout
    private lateinit var nameStatusLayoutParams: CollapsingToolbarLayout.LayoutParams
    private lateinit var groupName: TextView
    private lateinit var membersSizeTextView: TextView
    private lateinit var nestedScrollView: NestedScrollView
    private lateinit var parentLayoutV: LinearLayout
    private lateinit var parentLayoutR: RelativeLayout
    private lateinit var chatBackgroundLayout: LinearLayout
    private lateinit var sharedMediaLayout: LinearLayout
    private lateinit var notificationLayout: LinearLayout
    private lateinit var groupSettingsLayout: LinearLayout
    private var isActive = true
    private var viewCreated = false
    /**
     * Created in onCreateView with the default chat avatar as its fallback. It loads pictures for
     * members who are not found among contacts.
     */
    private var avatarLoader: AvatarLoader? = null
    /**
     * Holds the numbers from member rows that were matched to a contact or saved as plain numbers.
     * Each rebuildMemberList clears and refills it, and it is handed to the add-members screen as
     * pending numbers.
     */
    private val matchedNumbers = ArrayList<ZangiNumber>()
    /**
     * Container under the option rows that holds the add-members row followed by one row per
     * active member.
     */
    private var memberListLayout: LinearLayout? = null

    private val logTag = GroupInfoFragment::class.java.canonicalName
    /**
     * Current group record. It is replaced from the reloaded conversation, from broadcasts and
     * from GROUP_CHANGED events, and nearly every visibility, menu and avatar method reads it.
     */
    private var group: ZangiGroup? = null

    private lateinit var chatBackgroundDivider: View
    private lateinit var sharedMediaDivider: View
    private lateinit var notificationDivider: View
    private lateinit var groupSettingsDivider: View
    private var recentItems: ArrayList<RecentEntry>? = null
    /**
     * A single receiver instance registered for four actions. One unregisterReceiver call removes
     * all of its filters.
     */
    private var groupChatReceiver: BroadcastReceiver? = null
    /**
     * Recreated on each member-list rebuild, so updateVisibility always works on the current
     * instance. It is null before the first build.
     */
    private var addMembersRow: LinearLayout? = null
    private var conversation: ZangiConversation? = null
    /**
     * Active members as of the last rebuild, handed to the contacts picker as pending recipients.
     */
    private var groupMembers: List<ConversationMember>? = null
    /**
     * Matches any run of non-digit characters. It is applied to one character at a time, so it
     * only tells whether the first character of a group name is a non-digit.
     */
    private val nonDigitRegex = "[^0-9]*"
    private val nonDigitPattern = Pattern.compile(nonDigitRegex)

    /**
     * Null until the header first collapses below its expanded height. Once set, the listener
     * writes it back to the name's x, so the name returns to its captured position when the header
     * is fully expanded again.
     */
    private var textViewXValue: Float? = null

    /**
     * True only on API 17 or higher with a right-to-left layout direction. It flips the horizontal
     * direction in which the name and the name block slide while collapsing.
     */
    private val isRtl: Boolean by lazy {
        val configuration = resources.configuration
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL)
    }
    /**
     * Screen width in pixels, used as the header picture height so the picture is square. On a
     * 1080-pixel-wide screen the header is 1080 pixels tall.
     */
    private val contactImageHeight: Int by lazy {
        val displayMetrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
        displayMetrics.widthPixels
    }
    /**
     * Distance by which the app bar is pre-scrolled so that only expandedHeight of the picture
     * shows. With width 1080 and dp(227) = 681 at 3x density, the offset is 399.
     */
    private val collapsingToolbarOffset: Int by lazy {
        contactImageHeight - expandedHeight
    }
    /**
     * This value and the next three are captured once, on their first read inside the offset
     * listener. Every later frame scales and shifts the name from that laid-out size and position,
     * so the first read has to come after layout.
     */
    private val textViewHeight: Float by lazy {
        groupName.height.toFloat()
    }
    private val textViewWidth: Float by lazy {
        groupName.width.toFloat()
    }
    private val textViewX: Float by lazy {
        groupName.x
    }
    private val textViewY: Float by lazy {
        groupName.y
    }
    /**
     * Read on the listener's first call, including the expanded case. It serves as the base y of
     * the name block for every later frame.
     */
    private val nameStatusLayoutY: Float by lazy {
        nameStatusLayout.y
    }
    private val membersSizeWidth: Int by lazy {
        membersSizeTextView.width
    }
    /**
     * Header width minus 32 dp, divided by four and capped at 100 dp. For 1080 pixels at 3x
     * density: (1080 - 96) / 4 = 246, which is under the 300-pixel cap.
     */
    private val contactImageSize: Int by lazy {
        if ((contactImageHeight - ViewUtils.dp(32)) / 4 > ViewUtils.dp(100)) ViewUtils.dp(100) else (contactImageHeight - ViewUtils.dp(32)) / 4
    }
    /**
     * Looks up the platform's status-bar height resource. When that resource is missing it returns
     * 0, and the toolbar gets no top margin.
     */
    private val statusBarHeight: Int by lazy {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else 0
    }

    /**
     * Horizontal margin of the name block while expanded. The listener moves the block toward
     * collapseEndOffset as the header collapses.
     */
    private val collapseStartOffset = ViewUtils.dp(30)
    private val collapseEndOffset = ViewUtils.dp(60)
    /**
     * Name text size when expanded. The listener scales the view instead of changing the text
     * size, and contactNameEndSize is the fully collapsed target.
     */
    private val contactNameStartSize: Float by lazy {
        resources.getDimension(R.dimen.contact_info_contact_name_start_size)
    }
    private val contactNameEndSize: Float by lazy {
        resources.getDimension(R.dimen.contact_info_contact_name_end_size)
    }
    private val contactStatusSize: Float by lazy {
        resources.getDimension(R.dimen.contact_info_contact_status_size)
    }
    private val functionalButtonTextSize: Float by lazy {
        resources.getDimension(R.dimen.contact_info_functional_button_text_size)
    }
    private val functionalButtonPropertyTextSize: Float by lazy {
        resources.getDimension(R.dimen.contact_info_functional_button_property_text_size)
    }

    private val callButtonTextSize: Float by lazy {
        resources.getDimension(R.dimen.contact_info_call_button_text_size)
    }
    private val contactAvatarSize: Int by lazy {
        resources.getDimension(R.dimen.contact_info_avatar_size).toInt()
    }
    private val numberListItemHeight: Int by lazy {
        resources.getDimension(R.dimen.contact_info_number_list_item_size).toInt()
    }
    /**
     * Visible header heights that bound the collapse animation: opacity is 1 at expandedHeight and
     * reaches 0 at collapsedHeight.
     */
    private val collapsedHeight = ViewUtils.dp(80)
    private val expandedHeight = ViewUtils.dp(227)
    /**
     * Bottom margin of the name block and the gap inside it. Their difference is how far the block
     * drops as the header collapses, 13 dp at full collapse.
     */
    private val nameStatusBottomMargin = ViewUtils.dp(18)
    private val nameStatusSpacing = ViewUtils.dp(5)
    /**
     * Set to false when the view is built. When true, it hides the notification row and blocks the
     * kick dialog.
     */
    private var notificationOverride: Boolean = false
    private var hostActivity: AppCompatActivity? = null

    /**
     * Registers the screen name and the info tab with the base fragment before any view exists.
     */
    init {
        setScreenName(logTag)
        setScreenTab(BaseScreenFragment.ScreenTab.TAB_INFO_T)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Publishes this instance through the companion's weak reference so code outside the
        // fragment can reach it.
        instanceRef = WeakReference(this)
        val act = activity as AppCompatActivity
        hostActivity = act
        val context = context!!

        // Applied before any view is constructed, so the views built below pick up the app-bar
        // overlay theme.
        context.setTheme(R.style.AppTheme_AppBarOverlay)

        parentLayoutR = RelativeLayout(context)
        parentLayoutR.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        parentLayoutR.setBackgroundColor(Color.WHITE)
        // A clickable root consumes touches that would otherwise reach views lying under this
        // fragment.
        parentLayoutR.isClickable = true

        coordinatorLayout = CoordinatorLayout(context)
        coordinatorLayout.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        parentLayoutR.addView(coordinatorLayout)

        appBarLayout = AppBarLayout(context)
        appBarLayout.layoutParams = CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT)
        coordinatorLayout.addView(appBarLayout)
        // Posted so it runs after the first layout, when the coordinator has attached a behavior.
        // It starts the header pre-scrolled by collapsingToolbarOffset, so the screen opens at
        // expandedHeight rather than showing the full square picture.
        appBarLayout.post {
            if ((appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior != null) {
                ((appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior as AppBarLayout.Behavior).setTopAndBottomOffset(-collapsingToolbarOffset)
            }
        }
        // The listener runs on every scroll step of the app bar and drives the whole collapse
        // animation.
        appBarLayout.addOnOffsetChangedListener(createOffsetListener())

        collapsingToolbarLayout = CollapsingToolbarLayout(context)
        appBarLayout.addView(collapsingToolbarLayout)
        (collapsingToolbarLayout.layoutParams as AppBarLayout.LayoutParams).scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED

        contactImage = ImageView(context)
        val contactImageParams = CollapsingToolbarLayout.LayoutParams(
                CollapsingToolbarLayout.LayoutParams.MATCH_PARENT,
                contactImageHeight)
        // Parallax mode makes the picture scroll more slowly than the header as it collapses.
        contactImageParams.collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
        contactImage.layoutParams = contactImageParams
        contactImage.scaleType = ImageView.ScaleType.CENTER_CROP
        contactImage.setBackgroundColor(resources.getColor(R.color.app_main_color))
        collapsingToolbarLayout.addView(contactImage)

        // Shade strips at the top and bottom of the header. They stay hidden until applyAvatar
        // shows a real photo, and they fade together with the picture's alpha.
        collapsingToolbarTopBackground = View(context)
        collapsingToolbarTopBackground.setBackgroundResource(R.drawable.contact_info_toolbar_top_background)
        collapsingToolbarLayout.addView(collapsingToolbarTopBackground)
        val topBackgroundParams = collapsingToolbarTopBackground.layoutParams as CollapsingToolbarLayout.LayoutParams
        topBackgroundParams.gravity = Gravity.TOP
        topBackgroundParams.collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
        // A parallax multiplier of 1 cancels the scroll offset, so the top shade stays at the top
        // of the visible header while the picture moves beneath it.
        topBackgroundParams.parallaxMultiplier = 1f
        collapsingToolbarTopBackground.layoutParams.height = ViewUtils.dp(75)
        collapsingToolbarTopBackground.visibility = View.GONE

        collapsingToolbarBottomBackground = View(context)
        collapsingToolbarBottomBackground.setBackgroundResource(R.drawable.contact_info_toolbar_bottom_background)
        collapsingToolbarLayout.addView(collapsingToolbarBottomBackground)
        val bottomBackgroundParams = collapsingToolbarBottomBackground.layoutParams as CollapsingToolbarLayout.LayoutParams
        bottomBackgroundParams.gravity = Gravity.BOTTOM
        collapsingToolbarBottomBackground.layoutParams.height = ViewUtils.dp(75)
        collapsingToolbarBottomBackground.visibility = View.GONE
        avatarLoader = AvatarLoader(activity, R.drawable.chat_default_avatar)

        toolbarLayout = Toolbar(context)
        val toolbarParams = CollapsingToolbarLayout.LayoutParams(CollapsingToolbarLayout.LayoutParams.MATCH_PARENT,
                ViewUtils.dp(55))
        // Pinned mode keeps the toolbar at the top while the picture scrolls underneath it.
        toolbarParams.collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN
        // On Lollipop and later the status bar is recolored, and the toolbar is pushed down by the
        // status-bar height so it sits below the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (activity != null) {
                val window = activity!!.window
                window.statusBarColor = resources.getColor(R.color.contact_info_status_bar_color)
                toolbarParams.setMargins(0, statusBarHeight, 0, 0)
            }
        }
        toolbarLayout.layoutParams = toolbarParams
        // The toolbar becomes the activity's action bar, so menu creation and clicks reach
        // onCreateOptionsMenu and onOptionsItemSelected. The !! calls rely on setSupportActionBar
        // having produced an action bar.
        hostActivity?.setSupportActionBar(toolbarLayout)
        hostActivity?.supportActionBar!!.setDisplayShowHomeEnabled(true)
        hostActivity?.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        setHasOptionsMenu(true)
        // The title is cleared so that only the custom name view shows text in the header.
        hostActivity?.setTitle(null)
        collapsingToolbarLayout.addView(toolbarLayout)
        toolbarLayout.requestLayout()

        nameStatusLayout = LinearLayout(context)
        nameStatusLayout.orientation = LinearLayout.VERTICAL
        collapsingToolbarLayout.addView(nameStatusLayout)
        nameStatusLayoutParams = CollapsingToolbarLayout.LayoutParams(CollapsingToolbarLayout.LayoutParams.MATCH_PARENT, CollapsingToolbarLayout.LayoutParams.WRAP_CONTENT)
        nameStatusLayoutParams.gravity = Gravity.BOTTOM
        // Side margins start at collapseStartOffset and the bottom margin at
        // nameStatusBottomMargin. The listener moves the block through x and y and leaves these
        // params as they are.
        nameStatusLayoutParams.setMargins(collapseStartOffset, 0, collapseStartOffset, nameStatusBottomMargin)
        nameStatusLayout.layoutParams = nameStatusLayoutParams

        groupName = TextView(context)
        // Pixel units are used because getDimension already returns pixels.
        groupName.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactNameStartSize)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            groupName.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        groupName.maxLines = 1
        groupName.setTextColor(resources.getColor(R.color.color_white))
        val nameLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        groupName.layoutParams = nameLayoutParams
        nameStatusLayout.addView(groupName)

        // Shows the active-member count. onResume fills it in, and a kick adjusts it.
        membersSizeTextView = TextView(context)
        membersSizeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactStatusSize)
        membersSizeTextView.maxLines = 1
        membersSizeTextView.setTextColor(resources.getColor(R.color.color_white))
        val membersSizeTextViewLayoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        membersSizeTextView.layoutParams = membersSizeTextViewLayoutParams

        nameStatusLayout.addView(membersSizeTextView)

        nestedScrollView = NestedScrollView(context)
        val nestedScrollViewLayoutParams = CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT)
        // ScrollingViewBehavior places the scroll view below the app bar and routes its scrolling
        // into the app bar's collapse.
        nestedScrollViewLayoutParams.behavior = AppBarLayout.ScrollingViewBehavior()
        nestedScrollView.layoutParams = nestedScrollViewLayoutParams
        nestedScrollView.clipToPadding = false
        coordinatorLayout.addView(nestedScrollView)
        nestedScrollView.requestLayout()

        parentLayoutV = LinearLayout(context)
        parentLayoutV.orientation = LinearLayout.VERTICAL
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        parentLayoutV.layoutParams = params

        // The non-null cast throws when the extra is absent or of another type. The empty catch
        // then leaves conversation null, so the picked-numbers path can supply one.
        try {
            conversation = activity?.intent?.getSerializableExtra("com.x2one.flow.GET_GROUP_CHAT") as ZangiConversation
        } catch (e: Exception) {
        }
        // From the contacts picker (GROUP_CHAT mode): the group of the picked numbers is created.
        val pickedNumbers = activity?.intent?.getSerializableExtra("com.x2one.flow.GET_GROUP_CHAT_NUMBERS") as? List<ZangiNumber>
        // Runs only when no conversation was passed. A group is created from the picked numbers
        // and written back to the intent under the conversation key, so a later read of the intent
        // finds this conversation instead of creating another.
        if (conversation == null && pickedNumbers != null) {
            conversation = ZangiEngine.getInstance().groupChatService.createGroup(pickedNumbers)
            activity?.intent?.putExtra("com.x2one.flow.GET_GROUP_CHAT", conversation)
        }
        // The count becomes the row's value text, and it is "0" while there is no conversation.
        val sharedMediaCount = if (conversation != null) Engine.getInstance().storageService.getSharedMediaCount(conversation?.conversationJid).toString() else "0"
        // Built before being attached, so that updateSharedMediaVisibility can hide it and the
        // notification row can read its visibility.
        sharedMediaLayout = buildOptionRow(LinearLayout(context), R.color.color_black, R.string.shared_media_text, true, true, sharedMediaCount)
        nestedScrollView.addView(parentLayoutV)

        // Reloads the conversation by id to get the stored group record. The !! throws if neither
        // intent extra produced a conversation.
        conversation = getStorageService().getConversationById(conversation!!.conversationId)
        group = conversation?.groupInfo

        // Must come after the group is assigned, because it reads the group's room id.
        updateSharedMediaVisibility()

        // Current mute entry for the conversation. With no entry, the row's value falls back to
        // the "on" string inside buildOptionRow.
        val muteItem = getMuteService().getMute(conversation)
        // The top margin depends on whether the shared-media row is visible at this moment, and it
        // is computed only once, here.
        notificationLayout = buildOptionRow(LinearLayout(context), R.color.color_black, R.string.notification_settings, true, ViewUtils.isVisible(sharedMediaLayout), muteItem?.let { formatMuteText(muteItem.muteType, muteItem.tillWhen, true) } ?: "")
        notificationLayout.onClick {
            showMuteDialog(conversation)
        }

        chatBackgroundLayout = buildOptionRow(LinearLayout(context), R.color.color_black, R.string.chat_bg)
        chatBackgroundLayout.onClick {
            // The jid !! throws if the conversation has no jid at click time.
            requestBackgroundPermission(conversation?.conversationJid!!)
        }

        groupSettingsLayout = buildOptionRow(LinearLayout(context), R.color.color_black, R.string.group_info_edit)
        groupSettingsLayout.onClick {
            // Replaces the main container with a new conversation screen and pushes the change
            // onto the back stack. executePendingTransactions applies it at once.
            activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(ConversationFragment().getTag())
                    ?.replace(R.id.main_layout_general, ConversationFragment())
                    ?.commitAllowingStateLoss()
            activity?.supportFragmentManager?.executePendingTransactions()
        }

        // The !! on group throws when the reloaded conversation carries no group record.
        groupName.text = group!!.filedName
        // Reset before updateNotificationVisibility, so that only membership decides whether the
        // notification row shows.
        notificationOverride = false
        updateNotificationVisibility()

        // The chat background divider gets a 25 dp bottom margin, which spaces the option rows
        // from the member list. The other dividers have no bottom margin.
        chatBackgroundDivider = View(context)
        chatBackgroundDivider.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
        val chatBackgroundDividerLayoutParams = chatBackgroundDivider.layoutParams as LinearLayout.LayoutParams
        chatBackgroundDividerLayoutParams.setMargins(ViewUtils.dp(25), 0, ViewUtils.dp(25), ViewUtils.dp(25))
        chatBackgroundDivider.backgroundColor = resources.getColor(R.color.contact_info_divider_color)

        sharedMediaDivider = View(context)
        sharedMediaDivider.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
        val sharedMediaDividerLayoutParams = sharedMediaDivider.layoutParams as LinearLayout.LayoutParams
        sharedMediaDividerLayoutParams.setMargins(ViewUtils.dp(25), 0, ViewUtils.dp(25), 0)
        sharedMediaDivider.backgroundColor = resources.getColor(R.color.contact_info_divider_color)

        notificationDivider = View(context)
        notificationDivider.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
        val notificationDividerLayoutParams = notificationDivider.layoutParams as LinearLayout.LayoutParams
        notificationDividerLayoutParams.setMargins(ViewUtils.dp(25), 0, ViewUtils.dp(25), 0)
        notificationDivider.backgroundColor = resources.getColor(R.color.contact_info_divider_color)

        groupSettingsDivider = View(context)
        groupSettingsDivider.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
        val groupSettingsDividerLayoutParams = groupSettingsDivider.layoutParams as LinearLayout.LayoutParams
        groupSettingsDividerLayoutParams.setMargins(ViewUtils.dp(25), 0, ViewUtils.dp(25), 0)
        groupSettingsDivider.backgroundColor = resources.getColor(R.color.contact_info_divider_color)

        // The order of these calls fixes the on-screen order: shared media, notifications and chat
        // background, each followed by its divider, then the member list.
        parentLayoutV.addView(sharedMediaLayout)
        parentLayoutV.addView(sharedMediaDivider)
        parentLayoutV.addView(notificationLayout)
        parentLayoutV.addView(notificationDivider)
        parentLayoutV.addView(chatBackgroundLayout)
        parentLayoutV.addView(chatBackgroundDivider)

        memberListLayout = LinearLayout(context)
        val memberListParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        memberListLayout?.orientation = LinearLayout.VERTICAL
        memberListLayout?.layoutParams = memberListParams
        parentLayoutV.addView(memberListLayout)

        toolbarLayout.setPopupTheme(R.style.AppTheme_PopupOverlay)
        recentItems = ArrayList()

        // Runs after memberListLayout is attached, so the add-members row and the member rows
        // appear under the option rows.
        rebuildMemberList()
        groupChatReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Room id of the group the broadcast is about, compared against the shown group's
                // room id.
                val intentRoomId = intent.getStringExtra("com.x2one.flow.GROUP_CHAT_ROOMID")
                val conversation = getStorageService().getConversationByJid(intentRoomId)
                // Ignores broadcasts for other rooms, for rooms that are not in storage, and any
                // that arrive before a group is shown.
                if (conversation == null || group == null || group?.roomUid != intentRoomId) {
                    return
                }
                // For every matching action, including leave-room, which has no branch below, the
                // stored group replaces the shown one and the member rows are rebuilt.
                val gi = conversation.groupInfo
                if (gi != null) {
                    group = gi
                    rebuildMemberList()
                }
                when (intent.action) {
                    "com.x2one.flow.GROUP_CHAT_JOIN_ROOM" -> {
                        // On join, removeMember is called with a null member, and then the rows
                        // and menu are refreshed for the current user's membership.
                        if (this@GroupInfoFragment.conversation != null) getContactService().removeMember(this@GroupInfoFragment.conversation, null)
                        updateVisibility()
                    }
                    "com.x2one.flow.GROUP_CHAT_CREATED" -> {
                        // The created broadcast opens the chat only when it concerns the
                        // conversation shown here, replacing this screen in the main container.
                        if (this@GroupInfoFragment.conversation?.conversationJid == conversation.conversationJid) {
                            val jid = this@GroupInfoFragment.conversation?.conversationJid
                            ConversationManager.openConversationForJid(jid, this@GroupInfoFragment.activity!!, layoutId = R.id.main_layout_general)
                        }
                    }
                    "com.x2one.flow.GROUP_CHAT_KICK_USER" -> {
                        // After a kick the current user may no longer be a member, so the
                        // member-only rows and menu items are re-evaluated.
                        updateVisibility()
                    }
                    else -> { }
                }
            }
        }
        sharedMediaLayout.setOnClickListener {
            // Opens shared media only when the group has a room id, which is passed as a
            // one-element array under the media key.
            if (group != null && group?.roomUid != null) {
                val userPhoneNumberfForMediaArray = arrayOf<String?>(group?.roomUid)
                val intent = Intent(activity, SharedMediaActivity::class.java)
                intent.putExtra(AppConstants.userPhoneNumberForMediaKey, userPhoneNumberfForMediaArray)
                startActivity(intent)
            }
        }
        // All subscriptions are keyed by this fragment, so the single unsubscribe(this) in
        // onDestroyView removes all three.
        EventCenter.subscribe(this, EventCenter.EventName.GROUP_CHANGED) {
            val c = it as ZangiConversation
            // Applies only changes to the shown conversation: the name and the member rows are
            // refreshed from the event's group record.
            if (c.conversationJid == this@GroupInfoFragment.conversation?.conversationJid) {
                this@GroupInfoFragment.group = c.groupInfo
                groupName.text = this@GroupInfoFragment.group?.filedName
                rebuildMemberList()
            }
        }
        EventCenter.subscribe(this, EventCenter.EventName.MUTE_CHANGED) { o ->
            val i = (o as Intent)
            // Rewrites the notification row's value text from the mute type and end time carried
            // in the intent. A missing end time defaults to 0.
            val muteStateChanged = i.getSerializableExtra("com.x2one.flow.MUTE_CHANGED_TYPE") as Mute.MuteType
            val muteTillWhenSt = i.getLongExtra("com.x2one.flow.MUTE_CHANGED_TILL_WHEN", 0L)
            val textView = getRowTextView(notificationLayout)
            textView?.text = formatMuteText(muteStateChanged, muteTillWhenSt, true)
        }
        // The same receiver is registered four times, once per action, and the single
        // unregisterReceiver call removes all four together.
        activity!!.registerReceiver(groupChatReceiver, IntentFilter("com.x2one.flow.GROUP_CHAT_JOIN_ROOM"))
        activity!!.registerReceiver(groupChatReceiver, IntentFilter("com.x2one.flow.GROUP_CHAT_LEAVE_ROOM"))
        activity!!.registerReceiver(groupChatReceiver, IntentFilter("com.x2one.flow.GROUP_CHAT_CREATED"))
        activity!!.registerReceiver(groupChatReceiver, IntentFilter("com.x2one.flow.GROUP_CHAT_KICK_USER"))
        // Resolves the avatar the same way as onResume. If loadAvatarBitmap returns a letter tile,
        // loadGroupAvatar gets a second try and its result is applied when present. The room id !!
        // throws if the group has none.
        EventCenter.subscribe(this, EventCenter.EventName.GROUP_IMAGE_CHANGED) {
            val av = loadAvatarBitmap(this@GroupInfoFragment.group?.roomUid!!)
            if (av != null) {
                if (!av.first) {
                    val avPair = loadGroupAvatar(this@GroupInfoFragment.group?.roomUid!!)
                    if (avPair != null) applyAvatar(avPair.first, avPair.second)
                } else applyAvatar(av.first, av.second)
            }
        }
        // The relative root, not the coordinator, is the fragment's view, so the clickable white
        // background covers the whole screen.
        return parentLayoutR
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Event subscriptions and the broadcast receiver are both released, so neither can update
        // views after they are gone.
        EventCenter.unsubscribe(this)
        activity?.unregisterReceiver(groupChatReceiver)
    }

    /**
     * Shows or hides the member-only rows. In both cases it invalidates the options menu, so
     * onCreateOptionsMenu re-evaluates the member-only items.
     */
    private fun updateVisibility() {
        if (isNotGroupMember()) {
            chatBackgroundLayout.visibility = View.GONE
            notificationLayout.visibility = View.GONE
            addMembersRow?.visibility = View.GONE
            activity?.invalidateOptionsMenu()
        } else {
            chatBackgroundLayout.visibility = View.VISIBLE
            notificationLayout.visibility = View.VISIBLE
            addMembersRow?.visibility = View.VISIBLE
            activity?.invalidateOptionsMenu()
        }
    }

    /**
     * Returns true only when a group is set and it reports that the current username is not a
     * member. When the group is null, the !! on the null result throws, the catch swallows the
     * exception and false is returned, so a missing group counts as membership.
     */
    fun isNotGroupMember(): Boolean {
        try {
            val hasMember = group?.hasMember(username)
            return !hasMember!!
        } catch (e: Exception) {
        }

        return false
    }

    /**
     * Works as a toggle. A muted conversation is unmuted at once without a dialog. Otherwise a
     * list of mute durations is shown, and picking one mutes the conversation with that type.
     */
    override fun showMuteDialog(sc: ZangiConversation?) {
        if (sc == null) return
        val message = sc
        val items = ArrayList<MuteListItem>()
        val muteArray = resources.getStringArray(R.array.mute_array)

        val muteState = getMuteService().getMuteType(message)
        var isMute = false
        var i = 0

        // When the conversation is not muted, the index starts at 1, so the first mute_array entry
        // is skipped. Entry i is paired with MuteType.fromValue(i), so the array order must follow
        // the enum's values. For example, a five-entry array yields four choices, for values 1 to
        // 4.
        if (muteState != null && muteState != Mute.MuteType.NOT_MUTED) isMute = true else i++

        if (isMute) {
            unmuteConversation(message)
            return
        }

        while (i < muteArray.size) {

            val item = MuteListItem()
            item.setName(muteArray[i])
            item.setMuteType(Mute.MuteType.fromValue(i))
            if (isMute) {
                if (muteState == Mute.MuteType.fromValue(i)) {
                    item.setChecked(true)
                } else {
                    item.setChecked(false)
                }
            }
            items.add(item)
            i++
        }

        val adapter = MuteListAdapter(items, activity)
        val dialogBuilder = DialogUtils.getAlertDialogBuilder(activity)
        dialogBuilder.setTitle(R.string.mute_button)
        dialogBuilder.setCancelable(true)
        // which is the clicked position in items, and items holds the entries from array index 1
        // onward, so items[which] maps back to the intended mute type.
        dialogBuilder.setAdapter(adapter as ListAdapter, DialogInterface.OnClickListener { _, which ->
            getMuteService().muteConversation(message, items[which].getMuteType())
        })
        val alertDialog = dialogBuilder.create()
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.show()

        val window = alertDialog.window
        // The width is applied after show, once the dialog window exists.
        window!!.setLayout(AppConstants.dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Hides the row when the override is set or the user is not a member. The !! throws when there
     * is no group.
     */
    private fun updateNotificationVisibility() {
        if (notificationOverride || !(group?.hasMember(username)!!)) {
            notificationLayout.visibility = View.GONE
        } else {
            notificationLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Reads the group's avatar.png. A decoded photo returns (true, bitmap). A file that fails to
     * decode, or a missing file, gives (false, letter tile) when the group has a name. A missing
     * file with no name starts the async image.png load and returns null. Any exception, including
     * a failed conversation lookup, is logged and yields null.
     */
    private fun loadGroupAvatar(filedUid: String): kotlin.Pair<Boolean, Bitmap?>? {
        try {
            val newFile = StoragePaths.GROUP_DIR + filedUid + "/avatar.png"

            val conversation = Engine.getInstance().storageService.getConversationByJid(filedUid)
            val group = conversation.groupInfo

            val fileToDecode = File(newFile)
            if (fileToDecode.exists()) {
                val options = BitmapFactory.Options()
                val image = BitmapFactory.decodeFile(newFile, options)
                if (image != null) return kotlin.Pair(true, image)
                if (group != null && !NumberUtils.isNullOrEmpty(group.filedName))
                    return kotlin.Pair(false, createLetterAvatar(group.filedName, conversation.conversationId))
            } else {
                if (group != null && !NumberUtils.isNullOrEmpty(group.filedName))
                    return kotlin.Pair(false, createLetterAvatar(group.filedName, conversation.conversationId))
                else {
                    loadGroupAvatarFile(filedUid)
                }
            }
        } catch (e: Exception) {
            Logger.error(logTag, e.message)
        }

        return null
    }

    /**
     * Follows the same scheme as loadGroupAvatar but reads image.png. The Boolean tells the caller
     * whether it got a real photo (true) or a letter tile (false). It returns null when the async
     * load is started, when an existing file decodes to nothing and the group has no name, and on
     * any exception.
     */
    fun loadAvatarBitmap(filedUid: String): kotlin.Pair<Boolean, Bitmap?>? {

        try {
            val conversation = Engine.getInstance().storageService.getConversationByJid(filedUid)
            val gi = conversation.groupInfo

            val filePath = StoragePaths.GROUP_DIR + filedUid
            val newFile = "image.png"
            val avatarFile = File(filePath, newFile)
            if (avatarFile.exists()) {
                val options = BitmapFactory.Options()
                val image = BitmapFactory.decodeFile(avatarFile.absolutePath, options)
                if (image != null) return kotlin.Pair(true, image)
                if (gi != null && !NumberUtils.isNullOrEmpty(gi.filedName))
                    return kotlin.Pair(false, createLetterAvatar(gi.filedName, conversation.conversationId))
            } else {
                if (gi != null && !NumberUtils.isNullOrEmpty(gi.filedName))
                    return kotlin.Pair(false, createLetterAvatar(gi.filedName, conversation.conversationId))
                else loadGroupAvatarFile(filedUid)
            }
        } catch (e: Exception) {
            Logger.error(logTag, e.message)
        }

        return null
    }

    /**
     * Decodes image.png off the main thread, scaled against the header height, and then applies it
     * as a full photo. A missing file or an IO failure leaves the header unchanged.
     */
    private fun loadGroupAvatarFile(filedUid: String) {
        var bitmap: Bitmap? = null
        doAsync {
            val filePath = StoragePaths.GROUP_DIR + filedUid + "/image.png"
            if (File(filePath).exists()) {
                try {
                    bitmap = FileUtils.decodeScaledBitmap(filePath, contactImageHeight)
                } catch (e: IOException) {
                    Logger.error(logTag, "setGroupAvatar e = " + e.toString())
                }

            }

            // Views may only be touched on the UI thread, hence the hop back. The activity !!
            // requires the fragment to still be attached when the background work ends.
            activity!!.runOnUiThread {
                if (bitmap != null) applyAvatar(true, bitmap)
            }
        }
    }

    /**
     * Builds a 70 dp letter tile colored by the room id and then crops it. A name that starts with
     * a character that is neither a letter nor a digit, such as "#news" or " x", gets a blank
     * tile. Otherwise the tile shows the first character of the first word, plus the first
     * character of the second word when that is a letter. So "Book club" gives "Bc", "7 Wonders"
     * gives "7W" and "Trip 42" gives "T".
     */
    private fun createLetterAvatar(title: String?, roomId: Long): Bitmap {

        val loader = LetterTileProvider(context, true)
        var letter = " "

        if (!TextUtils.isEmpty(title)) {
            // The pattern check on a single character only tests that it is not a digit, so names
            // starting with a digit fall through and still get that character.
            if (nonDigitPattern.matcher(title!![0].toString() + "").matches() && !Character.isLetter(title[0])) {
                return ZangiUtils.getCroppedBitmap(loader.getLetterTile(letter, roomId, ZangiUtils.dpToPx(70)))
            }
            // Empty words from repeated spaces are dropped. Because the first character passed the
            // check above, parts always has at least one word.
            val parts = title.split(" ").filter { it.isNotEmpty() }
            letter = parts[0][0].toString()

            if (parts.size > 1) {
                if (Character.isLetter(parts[1][0])) {
                    letter += parts[1][0].toString()
                }
            }
            return ZangiUtils.getCroppedBitmap(loader.getLetterTile(letter, roomId, ZangiUtils.dpToPx(70)))
        } else {
            return ZangiUtils.getCroppedBitmap(loader.getLetterTile(letter, roomId, ZangiUtils.dpToPx(70)))
        }
    }

    /**
     * The row shows only when the room has at least one stored media item, and a missing room id
     * hides it.
     */
    private fun updateSharedMediaVisibility() {
        if (group?.roomUid != null) {
            val uid = group?.roomUid
            val hasMedia = Engine.getInstance().storageService.getMediaCount(uid)

            if (hasMedia > 0)
                sharedMediaLayout.visibility = View.VISIBLE
            else sharedMediaLayout.visibility = View.GONE
        } else {
            sharedMediaLayout.visibility = View.GONE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewCreated = true
    }

    /**
     * Hides the member-only items for non-members, and updateVisibility triggers a rerun through
     * invalidateOptionsMenu. The !! throws when there is no group.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.group_member_menu, menu)
        if (!group?.hasMember(username)!!) {
            menu?.findItem(R.id.confirm_button)?.isVisible = false
            menu?.findItem(R.id.edit_contact_button)?.isVisible = false
            menu?.findItem(R.id.leaveGroup_button)?.isVisible = false
        }
    }

    /**
     * Always reports the item as handled. Home closes the screen, leave offers a bottom sheet, and
     * any other item opens the member editor in edit mode with this conversation.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                closeScreen()
                return true
            }

            R.id.leaveGroup_button -> {
                val dialog = ActionBottomSheet()
                dialog.setTitleVisible(false)
                val list = ArrayList<BottomSheetAdapter.Item>()
                // Position 0 leaves and keeps the history, and position 1 leaves and deletes the
                // group, matching the order in which these items are added.
                list.add(BottomSheetAdapter.Item(0, R.string.leave_and_keep_history))
                list.add(BottomSheetAdapter.Item(0, R.string.leave_and_delete_group))
                val adapter = BottomSheetAdapter(activity, list)
                dialog.setAdapter(adapter)
                val l = object : ItemClickListener2 {
                    override fun onClick(position: Int) {
                        when (position) {
                            0 -> {
                                // The group is refreshed from the conversation before the
                                // membership check. The screen closes before the leave request is
                                // sent.
                                group = this@GroupInfoFragment.conversation?.groupInfo

                                if (group?.hasMember(this@GroupInfoFragment.username)!!) {
                                    closeScreen()
                                    ZangiEngine.getInstance().groupChatService.leaveGroup(conversation, false)
                                }
                            }
                            1 -> {
                                group = this@GroupInfoFragment.conversation?.groupInfo

                                if (group?.hasMember(this@GroupInfoFragment.username)!!) {
                                    closeScreen()
                                    // Deleting also closes the conversation screen, while leaving
                                    // with history keeps that screen open.
                                    ZangiEngine.getInstance().groupChatService.leaveGroup(conversation, true)
                                    ConversationManager.closeConversationScreen()
                                }
                            }
                        }
                    }
                }
                dialog.setItemClickListener(l)
                dialog.show(childFragmentManager, logTag)
            }

            else -> {
                val intent = Intent(context, GroupAddMemberActivity::class.java)
                intent.putExtra("Key", GroupAddMemberActivity.Mode.GROUP_EDIT)
                intent.putExtra("conversation", conversation)
                activity!!.startActivity(intent)
            }
        }
        return true
    }

    /**
     * A real photo fills the header with center-crop and turns on the shade strips for contrast. A
     * letter tile is centered with the strips hidden. A null bitmap leaves the header as it was.
     */
    private fun applyAvatar(fullImage: Boolean, bitmap: Bitmap?) {
        if (bitmap != null) {
            if (fullImage) {
                contactImage.scaleType = ImageView.ScaleType.CENTER_CROP
                collapsingToolbarTopBackground.visibility = View.VISIBLE
                collapsingToolbarBottomBackground.visibility = View.VISIBLE
            } else {
                contactImage.scaleType = ImageView.ScaleType.CENTER
                collapsingToolbarTopBackground.visibility = View.GONE
                collapsingToolbarBottomBackground.visibility = View.GONE
            }
            contactImage.setImageBitmap(bitmap)
        }
    }

    /**
     * When requestPermissions returns true, the background chooser opens at once. Otherwise the
     * callback opens it only after every requested permission is granted, and a denial does
     * nothing.
     */
    private fun requestBackgroundPermission(jid: String) {
        if (PermissionHelper.requestPermissions(activity, 1007, true, object : PermissionHelper.PermissionResultCallback {
                    override fun onResult(permissionResult: ArrayList<Pair<String, Boolean>>, isAllPermissionGranted: Boolean) {
                        if (isAllPermissionGranted) openBackgroundScreen(jid)
                    }
                })) openBackgroundScreen(jid)
    }

    /**
     * The chooser receives the conversation jid under the individual-background key, so the chosen
     * background applies to this chat only.
     */
    private fun openBackgroundScreen(s: String) {
        val intent = Intent(activity, ScreenChooseBackground::class.java)
        intent.putExtra(AppConstants.userIndividualBackgroundKey, s)
        startActivity(intent)
    }

    /**
     * Animates only while the visible header is shorter than expandedHeight. opacity is the
     * collapse progress, going from 1 at expandedHeight to 0 at collapsedHeight. At 3x density
     * (681 and 240 pixels) with 460 pixels visible, opacity = 220 / 441 ≈ 0.5. The picture and the
     * shades fade with it, and the name shrinks toward its end size.
     */
    private fun createOffsetListener(): AppBarLayout.OnOffsetChangedListener {
        return object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                var opacity = 1f
                var textViewScale = 1f
                var textViewYValue = 0f
                var positionOffset = collapseStartOffset.toFloat()
                var positionDifference = 0f
                if (contactImageHeight + verticalOffset < expandedHeight) {
                    opacity = (verticalOffset + contactImageHeight - collapsedHeight) / (expandedHeight - collapsedHeight.toFloat())
                    // The scale interpolates the text size linearly. With a start size of 60 px,
                    // an end size of 45 px and opacity 0.5: (45 + 15 × 0.5) / 60 = 0.875.
                    textViewScale = (contactNameEndSize + (contactNameStartSize - contactNameEndSize) * opacity) / contactNameStartSize
                    // Width and height the name loses at full collapse. Scaling happens around the
                    // view's center, so shifting by half the current loss keeps the leading and
                    // bottom edges in place.
                    val removedWidth = textViewWidth * (1f - contactNameEndSize / contactNameStartSize)
                    val removedHeight = textViewHeight * (1f - contactNameEndSize / contactNameStartSize)
                    textViewYValue = textViewY + (removedHeight - removedHeight * opacity) / 2.0f
                    // The name block drops by up to 13 dp. At opacity 0.5 and 3x density: (54 -
                    // 15) × 0.5 = 19.5 pixels.
                    positionDifference = (nameStatusBottomMargin - nameStatusSpacing) * (1f - opacity)
                    textViewXValue = if (isRtl) {
                        textViewX + (removedWidth - removedWidth * opacity) / 2.0f
                    } else {
                        textViewX - (removedWidth - removedWidth * opacity) / 2.0f
                    }
                    // The block slides from 30 dp toward 60 dp. In a left-to-right layout at 3x
                    // density and opacity 0.5, its x is 90 + 90 × 0.5 = 135 pixels. A
                    // right-to-left layout moves it the other way.
                    positionOffset = if (isRtl) {
                        collapseStartOffset - (collapseEndOffset - collapseStartOffset) * (1f - opacity)
                    } else {
                        collapseStartOffset + (collapseEndOffset - collapseStartOffset) * (1f - opacity)
                    }

                } else {
                    // When fully expanded, the name's captured x is restored, but only after a
                    // collapse has set textViewXValue, so the initial layout is left untouched.
                    if (textViewXValue != null) textViewXValue = textViewX
                }
                if (textViewXValue != null) groupName.x = textViewXValue!!
                // With no member-count text the name sits alone in the block, so it moves down by
                // an extra half of the block's drop.
                groupName.y = textViewYValue + if (membersSizeTextView.text.isEmpty()) positionDifference.toInt() / 2 else 0
                contactImage.alpha = opacity
                collapsingToolbarTopBackground.alpha = opacity
                collapsingToolbarBottomBackground.alpha = opacity
                // The block's x and y are set absolutely from the captured base values, so each
                // frame is computed from scratch rather than added to the last one.
                nameStatusLayout.x = positionOffset
                nameStatusLayout.y = nameStatusLayoutY + positionDifference
                groupName.scaleX = textViewScale
                groupName.scaleY = textViewScale
            }
        }
    }

    /**
     * Builds the notification row's value text. Timed mutes fill the mute_till_text format with
     * the end time, prefixed by the tomorrow label when the end falls on a different day of the
     * year than now. For example, muting at 23:50 for 15 minutes gives the tomorrow label plus
     * 00:05 in the short locale format. Forever reads as off in a row and on elsewhere, and not
     * muted reads on. The !! throws when tillWhen is null.
     */
    private fun formatMuteText(muteState: Mute.MuteType, tillWhen: Long?, isRow: Boolean): String {
        var muteStr = ""
        val muteTill = Calendar.getInstance()
        muteTill.timeInMillis = tillWhen!!
        val now = Calendar.getInstance()

        var timeText: String
        if (muteTill.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR))
            timeText = resources.getString(R.string.mute_till_tomorrow_text) + " " +
                    DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(muteTill.time)
        else timeText = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(muteTill.time)

        when (muteState) {
            Mute.MuteType.MUTED_15_MIN,
            Mute.MuteType.MUTED_60_MIN,
            Mute.MuteType.MUTED_8_HRS,
            Mute.MuteType.MUTED_24_HRS -> muteStr = String.format(resources.getString(R.string.mute_till_text), timeText)
            Mute.MuteType.MUTED_FOREVER -> muteStr = if (isRow) resources.getString(R.string.off) else resources.getString(R.string.on)
            Mute.MuteType.NOT_MUTED -> muteStr = resources.getString(R.string.on)
        }

        return muteStr
    }

    /**
     * Builds one 49 dp option row. Child 0 is the label, and when isProperty is set, child 1 is an
     * end-aligned value text. hasDivider adds a 25 dp top margin, and the side margins are always
     * 25 dp.
     */
    private fun buildOptionRow(layout: LinearLayout, textColor: Int, groupInfoRowTextText: Int, isProperty: Boolean = false, hasDivider: Boolean = false, text: String = ""): LinearLayout {
        layout.orientation = LinearLayout.HORIZONTAL
        layout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.dp(49))
        val layoutParams = layout.layoutParams as LinearLayout.LayoutParams
        layoutParams.setMargins(ViewUtils.dp(25), if (hasDivider) ViewUtils.dp(25) else 0, ViewUtils.dp(25), 0)
        layout.gravity = Gravity.CENTER_VERTICAL
        layout.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)

        val groupInfoRowText = TextView(layout.context)
        groupInfoRowText.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        groupInfoRowText.text = layout.resources.getString(groupInfoRowTextText)
        groupInfoRowText.setTextColor(layout.resources.getColor(textColor))
        groupInfoRowText.setTextSize(TypedValue.COMPLEX_UNIT_PX, functionalButtonTextSize)
        layout.addView(groupInfoRowText)

        if (isProperty) {
            val groupInfoRowProperty = TextView(layout.context)
            groupInfoRowProperty.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            groupInfoRowProperty.setTextSize(TypedValue.COMPLEX_UNIT_PX, functionalButtonPropertyTextSize)
            groupInfoRowProperty.gravity = Gravity.END
            // An empty value falls back to the "on" string, which is the value shown for a
            // conversation without a mute entry.
            if ((text as CharSequence).isEmpty()) {
                groupInfoRowProperty.text = layout.resources.getString(R.string.on)
            } else {
                groupInfoRowProperty.text = text
            }
            groupInfoRowProperty.setTextColor(layout.resources.getColor(R.color.contact_info_call_button_color))
            layout.addView(groupInfoRowProperty)
        }
        return layout
    }

    /**
     * Relies on buildOptionRow's layout, where the value text is child 1. Rows built without
     * isProperty return null.
     */
    private fun getRowTextView(rowLayout: LinearLayout): TextView? {
        val child = rowLayout.getChildAt(1)

        return if (child is TextView) {
            child
        } else {
            null
        }
    }

    /**
     * Clears and rebuilds every row and empties matchedNumbers. The add-members row always comes
     * first, even when there is no group or member list, and each member row gets its list index
     * as its view id.
     */
    private fun rebuildMemberList() {
        memberListLayout?.removeAllViews()
        val ctx = context
        val res = ctx!!.resources
        // The direction here comes from a boolean resource, not from the layout-direction check
        // behind the isRtl field, which this local variable shadows.
        val isRtl = res.getBoolean(R.bool.is_rtl)
        matchedNumbers.clear()

        addMembersRow = createAddMembersRow(isRtl)
        memberListLayout?.addView(addMembersRow)

        // Without a group or member list, only the add-members row is shown.
        if (group == null || group?.activeMembers == null) return

        groupMembers = group!!.activeMembers
        for (i in 0 until groupMembers!!.size) memberListLayout?.addView(createMemberRow(groupMembers!![i], i, isRtl))

    }

    /**
     * Builds one member row. The current user gets the "me" label and the own profile picture.
     * Other members are looked up as a contact, first through the recent service, then by number,
     * then by email. A found contact supplies the name and avatar, and unknown members are saved
     * as number records and named from profile or email data.
     */
    private fun createMemberRow(member: ConversationMember, id: Int, isRtl: Boolean): LinearLayout {
        val row = LinearLayout(activity)
        val infoLayout = LinearLayout(activity)
        val text = TextView(activity)
        text.maxLines = 1
        text.ellipsize = TextUtils.TruncateAt.END
        text.setPadding(0, 0, ZangiUtils.dpToPx(20), 0)
        val image = ImageView(activity)
        val divider = ImageView(activity)
        row.id = id
        // The member jid holds a number, optionally followed by a bar and an email, as in "N|E".
        // Without a bar, parts has one element and the email lookups are skipped.
        val parts = member.memberJid.split("|")
        val number = parts[0]
        val isMyAccount = number == username
        var contact: ZangiContact? = null
        if (!isMyAccount) {
            contact = getRecentService().getContact(number)
            if (contact == null) contact = AvatarManager.findContactByNumber(number)
            if (contact == null && parts.size > 1) contact = ZangiEngine.getInstance().zangiContactService.getContactByEmail(parts[1])
        }
        row.orientation = LinearLayout.VERTICAL
        row.isClickable = true
        var params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        params.gravity = Gravity.CENTER
        divider.setBackgroundColor(Color.parseColor("#E8E9F0"))
        val imageParams = LinearLayout.LayoutParams(ZangiUtils.dpToPx(40), ZangiUtils.dpToPx(40))
        val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textParams.gravity = Gravity.CENTER_VERTICAL
        if (isRtl) {
            imageParams.setMargins(0, ZangiUtils.dpToPx(4), ZangiUtils.dpToPx(20), ZangiUtils.dpToPx(4))
            textParams.setMargins(0, 0, ZangiUtils.dpToPx(12), 0)
        } else {
            textParams.setMargins(ZangiUtils.dpToPx(10), 0, 0, 0)
            imageParams.setMargins(0, ZangiUtils.dpToPx(4), ZangiUtils.dpToPx(12), ZangiUtils.dpToPx(4))
        }
        text.layoutParams = textParams
        image.layoutParams = imageParams
        params.gravity = Gravity.CENTER
        text.setTextColor(Color.BLACK)
        text.textSize = 16f

        when {
            isMyAccount -> {
                text.setText(R.string.me_text)
                loadProfileImage(image)
            }
            contact != null -> {
                // Each contact number that formats to the same text as the member's number is
                // tagged with the contact's external id and added to matchedNumbers. The !! throws
                // if the contact has no external id.
                contact.setAddGroup(true)
                val humanContactPhoneNumber = PhoneNumberUtils.formatNumber(PhoneNumberUtils.toE164(number), PhoneNumberUtils.getDefaultCountryCode(), false)
                for (cn in contact.numbers) {
                    val contactNumber = PhoneNumberUtils.formatNumber(cn.number, PhoneNumberUtils.getDefaultCountryCode(), false)
                    if (!TextUtils.isEmpty(humanContactPhoneNumber) && !TextUtils.isEmpty(contactNumber) && contactNumber == humanContactPhoneNumber) {
                        cn.contactExtId = contact.extId!!
                        matchedNumbers.add(cn)
                    }
                }
                text.text = contact.name
                // Only the contact's first number keys the avatar. It prefers the E.164 form, then
                // the full number, then a locally formatted number.
                val c = contact.getNumbers()[0] as ZangiNumber?
                if (c != null) {
                    val phone = if (!TextUtils.isEmpty(c.e164Number)) c.e164Number
                    else if (!TextUtils.isEmpty(c.fullNumber)) c.fullNumber
                    else PhoneNumberUtils.formatNumber(c.number, PhoneNumberUtils.getDefaultCountryCode(), false)
                    AvatarImageLoader.instance.loadAvatar(context, image, phone, contact.name, false, R.drawable.chat_default_avatar, null)
                }
            }
            else -> {
                // An unknown member is saved as a number record, with a new one created if storage
                // has none. An email from the jid takes priority over member.email.
                var zangiNumber = ZangiEngine.getInstance().storageService.getNumber(number)
                if (zangiNumber == null) zangiNumber = createNumber(number)
                if (parts.size > 1) zangiNumber.email = parts[1]
                else if (!TextUtils.isEmpty(member.email)) zangiNumber.email = member.email
                ZangiEngine.getInstance().storageService.saveNumber(zangiNumber)
                matchedNumbers.add(zangiNumber)

                // The display text is chosen in this order: the cached profile name, then a
                // freshly loaded profile's name, then the stored number's email, the jid's email,
                // member.email, and finally the raw number with a plus sign.
                var profile: Profile? = ZangiEngine.getInstance().zangiProfileService.getContactProfile(ZangiUtils.normalizeNumber(number))
                if (profile == null) profile = ZangiEngine.getInstance().zangiProfileService.loadProfile(ZangiUtils.normalizeNumber(number))
                if (profile != null && !TextUtils.isEmpty(profile.getDisplayName())) text.text = profile.getDisplayName()
                else {
                    if (zangiNumber.isHaveEmail) {
                        text.text = zangiNumber.email
                    } else {
                        if (parts.size > 1) text.text = parts[1]
                        else if (!TextUtils.isEmpty(member.email)) text.text = member.email
                        else text.text = "+$number"
                    }
                }
                avatarLoader?.loadImage(ZangiUtils.normalizeNumber(number), image, R.drawable.chat_default_avatar)
            }
        }
        infoLayout.addView(image)
        infoLayout.addView(text)
        row.addView(divider)
        row.addView(infoLayout)
        params.setMargins(ZangiUtils.dpToPx(11), 0, 0, 0)
        row.layoutParams = params

        // The current user's row gets no listeners. For other members, a tap opens contact info
        // with the shown name and a long press asks whether to remove the member.
        if (!isMyAccount) {
            val finalNumber = number
            row.setOnClickListener {
                startContactInfo(finalNumber, text.text.toString())
            }
            row.setOnLongClickListener {
                showKickConfirm(member)
                true
            }
        }

        return row
    }

    /**
     * Uses the same layout as a member row but with a fixed label and icon. A tap first requests
     * permissions and then opens the member picker, following the same pattern as
     * requestBackgroundPermission.
     */
    private fun createAddMembersRow(isRtl: Boolean): LinearLayout {
        val row = LinearLayout(activity)
        val infoLayout = LinearLayout(activity)
        val text = TextView(activity)
        val image = ImageView(activity)
        val divider = ImageView(activity)
        row.id = id
        row.orientation = LinearLayout.VERTICAL
        row.isClickable = true
        var params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        params.gravity = Gravity.CENTER
        divider.setBackgroundColor(Color.parseColor("#E8E9F0"))
        val imageParams = LinearLayout.LayoutParams(ZangiUtils.dpToPx(40), ZangiUtils.dpToPx(40))
        val textParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textParams.gravity = Gravity.CENTER_VERTICAL
        if (isRtl) {
            imageParams.setMargins(0, ZangiUtils.dpToPx(4), ZangiUtils.dpToPx(20), ZangiUtils.dpToPx(4))
            textParams.setMargins(0, 0, ZangiUtils.dpToPx(12), 0)
        } else {
            textParams.setMargins(ZangiUtils.dpToPx(10), 0, 0, 0)
            imageParams.setMargins(0, ZangiUtils.dpToPx(4), ZangiUtils.dpToPx(12), ZangiUtils.dpToPx(4))
        }
        text.layoutParams = textParams
        image.layoutParams = imageParams
        params.gravity = Gravity.CENTER
        text.setTextColor(Color.BLACK)
        text.textSize = 16f
        text.text = resources.getString(R.string.add_members_text)
        infoLayout.addView(image)
        infoLayout.addView(text)
        row.onClick {
            if (PermissionHelper.requestPermissions(this@GroupInfoFragment.context, 1006, true, object : PermissionHelper.PermissionResultCallback {
                        override fun onResult(permissionResult: ArrayList<Pair<String, Boolean>>, isAllPermissionGranted: Boolean) {
                            if (isAllPermissionGranted) openAddMembers()
                        }
                    })) openAddMembers()
        }
        image.imageResource = R.drawable.ic_add_members
        row.addView(divider)
        row.addView(infoLayout)
        params.setMargins(ZangiUtils.dpToPx(11), 0, 0, 0)
        row.layoutParams = params
        return row
    }

    /**
     * Non-members cannot add members. The picker receives ADD_MEMBERS mode and the conversation,
     * and the current members and matched numbers are handed over through static pending fields,
     * which are set before startActivity.
     */
    private fun openAddMembers() {
        if (isNotGroupMember()) return

        val intent = Intent(context, GroupAddMemberActivity::class.java)
        intent.putExtra("Key", GroupAddMemberActivity.Mode.ADD_MEMBERS)
        intent.putExtra("conversation", conversation)
        ContactsTabFragment.pendingRecipients = groupMembers
        ConversationManager.setPendingNumbers(matchedNumbers)
        activity!!.startActivity(intent)
    }

    /**
     * A bare number record for a member unknown to storage, with both number and full number set
     * to the raw value.
     */
    private fun createNumber(number: String): ZangiNumber {
        val newNumber = ZangiNumber()
        newNumber.number = number
        newNumber.fullNumber = number
        return newNumber
    }

    /**
     * Refreshes each time the screen resumes: the avatar, the member count, the reloaded
     * conversation and the member-only visibility. This way, changes made on other screens show up
     * here.
     */
    override fun onResume() {
        super.onResume()
        val s = group?.roomUid

        if (s != null) {
            val av = loadAvatarBitmap(s)
            if (av != null) {
                // A letter tile from image.png triggers a second try with avatar.png, and its
                // result is applied when present.
                if (!av.first) {
                    val avPair = loadGroupAvatar(s)
                    if (avPair != null) {
                        applyAvatar(avPair.first, avPair.second)
                    }
                } else {
                    applyAvatar(av.first, av.second)
                }
            } else {
                Logger.info(logTag, "onResume, avatar is null")
            }
        } else {
            Logger.info(logTag, "onResume, fieldUid is null")
        }
        // For example, five active members give "5 " followed by the members string.
        val membersSizeText = group?.activeMembers?.size.toString() + " " + resources.getString(R.string.members_lowercase_text)
        membersSizeTextView.setText(membersSizeText)

        // The conversation !! assumes onCreateView resolved one.
        conversation = getStorageService().getConversationById(conversation!!.conversationId)
        updateVisibility()
        updateSharedMediaVisibility()
    }

    /**
     * The second parameter carries the display text shown on the member row. If no contact is
     * found by number, the lookup falls back to the E.164 number without its plus sign. Both the
     * contact and a recent entry are set on AvatarManager before the contact-info activity starts.
     */
    private fun startContactInfo(number: String, group: String) {
        val humanNumber = PhoneNumberUtils.toE164(number)
        var recentContact: RecentGroup? = null
        var contact = Engine.getInstance().zangiContactService.getContactByNumber(number)
        if (contact == null) {
            contact = AvatarManager.findContactByNumber(humanNumber.replace("+", ""))
        }
        // Reuses an existing recent entry with the same E.164 number. Otherwise a new one is built
        // from the stored email, the display text and the current time.
        for (r in getProfileService().getRecentGroups(false)) {
            if (r.number == humanNumber) {
                recentContact = r
                recentContact?.number = humanNumber
                break
            }
        }
        if (recentContact == null) {
            recentContact = RecentGroup()
            val zangiNumber = ZangiEngine.getInstance().storageService.getNumber(number)
            if (zangiNumber != null) recentContact?.setEmail(zangiNumber.email)
            recentContact?.number = humanNumber
            recentContact?.setDisplayName(group)
            recentContact?.setDate(System.currentTimeMillis())
        }
        AvatarManager.setSelectedContact(contact)
        AvatarManager.setRecentContact(recentContact)
        AbstractZangiActivity.startContactInfoACtivity(activity, false)
    }

    private fun loadProfileImage(imageView: ImageView) {
        val imagePath = StoragePaths.PROFILE_DIR + username + "/avatar.png"
        val currentProfile = ZangiEngine.getInstance().zangiProfileService.currentProfile
        // The own avatar is decoded only when the current profile has a non-empty image and the
        // avatar service reports an avatar. Otherwise, or when decoding fails, the default avatar
        // is shown.
        if (currentProfile != null && currentProfile.getImg() != null && !currentProfile.getImg().isEmpty() && getAvatarService().hasAvatar(username, true)) {
            val options = BitmapFactory.Options()
            options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT
            val bitmap = BitmapFactory.decodeFile(imagePath, options)
            if (bitmap != null) {
                val resizedBitmap = FileUtils.getRoundedBitmap(bitmap, 0)
                imageView.setImageBitmap(resizedBitmap)
                return
            }
        }
        imageView.setImageResource(R.drawable.chat_default_avatar)
    }

    /**
     * Only members can remove others, and not while the override is set. The negative button just
     * cancels the dialog.
     */
    private fun showKickConfirm(member: ConversationMember) {
        if (isNotGroupMember() || notificationOverride) return
        val ad = DialogUtils.getAlertDialogBuilder(activity).create()
        ad.setTitle(R.string.kick_dialog_title)
        ad.setMessage(resources.getString(R.string.kick_dialog_message))
        ad.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel).uppercase(), DialogInterface.OnClickListener { _, _ ->
            ad.cancel()
        })
        // Membership is checked again because it may have changed while the dialog was open. The
        // member-count text is then lowered from the current group record: six active members show
        // 5, and with no member list the base is 1, which shows 0.
        ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.kick_button).uppercase(), DialogInterface.OnClickListener { di, i ->
            if (isNotGroupMember()) {
                ad.cancel()
            } else {
                logAction("Groupinfo remove contact in group")
                getContactService().removeMember(conversation, member)
                val size = group?.activeMembers?.size ?: 1
                membersSizeTextView.text = (size - 1).toString() + " " + resources.getString(R.string.members_lowercase_text)
            }
        })
        ad.show()
        val window = ad.window
        window!!.setLayout(AppConstants.dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        DialogUtils.dialogWrapContent(ad)
    }

    companion object {

        /**
         * A weak reference, so this static field does not keep a destroyed fragment alive. It can
         * only be written inside the class and is set on every onCreateView.
         */
        var instanceRef: WeakReference<GroupInfoFragment>? = null
            private set
    }
}
