/*
 * Builds and runs a contact details fragment whose whole view tree is created in code: a
 * collapsing header with the avatar, name and presence status, a row of four action buttons, a
 * recent calls list, a numbers list and a column of setting rows. The constructor takes the
 * selected contact, recent group, conversation, chat info and avatar from AvatarManager and then
 * calls its clearState. onCreate starts an avatar load, onCreateView builds the views, and
 * onViewCreated registers receivers and event handlers and opens the gate for setContactInfo.
 * setContactInfo is the main refresh path: it stores the three data sources, fills the views from
 * whichever is set, and is replayed by onViewCreated when pendingUpdate was raised before the view
 * existed. When no contact is set, the action handlers build a temporary contact from blockInfo
 * and then act on one number directly or show a numbers bottom sheet, and onDestroyView undoes the
 * registrations and drops the cached bitmaps.
 */
package com.zalrebex.zangi.screens.contacts

import android.content.BroadcastReceiver
import android.graphics.Bitmap
import android.os.Build
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.DisplayMetrics
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.AvatarManager
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.adapter.ContactInfoAdapter
import com.zalrebex.zangi.adapter.RecentInfoAdapter
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.model.ContactInfo
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentEntry
import com.zalrebex.zangi.core.model.recent.RecentGroup
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.BaseScreenFragment.ScreenTab
import com.zalrebex.zangi.screens.listeners.ContactsListener
import com.zalrebex.zangi.screens.helpers.ContactInfoHost
import com.x2one.flow.R
import java.lang.ref.WeakReference
import java.util.ArrayList
import android.os.Bundle
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import org.jetbrains.anko.doAsync
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.services.impl.ServiceRegistry
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.dp2px
import com.zalrebex.zangi.hideView
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor
import android.content.Intent
import android.view.MenuInflater
import android.view.MenuItem
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.enums.ContactsMode
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.mute.MuteInfo
import com.zalrebex.zangi.core.model.recent.CallStatus
import com.zalrebex.zangi.items.ContactItem
import com.zalrebex.zangi.utils.DateFormatter
import android.os.AsyncTask
import android.support.v4.content.LocalBroadcastManager
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.services.impl.ProfileNames
import android.content.Context
import android.content.IntentFilter
import com.zalrebex.zangi.core.common.EventCenter
import com.zalrebex.zangi.core.model.mute.Mute
import com.zalrebex.zangi.core.model.sms.InstantMessage
import com.zalrebex.zangi.core.services.impl.ServiceProvider
import android.provider.ContactsContract
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.actions.ContactAction
import com.zalrebex.zangi.adapter.NumbersBottomSheetAdapter
import com.zalrebex.zangi.addcontact.AddContact
import com.zalrebex.zangi.core.common.AvatarDefaults
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.items.AddContactItem
import com.zalrebex.zangi.show
import com.zalrebex.zangi.utils.DateTimeUtils
import com.zalrebex.zangi.utils.DimensionUtils
import java.util.Date
import java.util.GregorianCalendar
import android.content.DialogInterface
import android.util.Pair
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.core.common.CallAvailability
import com.zalrebex.zangi.core.common.PermissionHelper
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.sms.ConversationFragment
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.core.common.EventBus
import com.zalrebex.zangi.core.common.ZangiEngineUtils
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs
import com.zalrebex.zangi.core.events.ZangiRegistrationEventType
import com.zalrebex.zangi.interfaces.ItemClickListener2
import com.zalrebex.zangi.navigation.ActivityLauncher
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground
import android.content.ClipData
import android.content.ClipboardManager
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import com.zalrebex.zangi.core.services.impl.ContactService
import java.text.DateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The chat a contact screen may be opened from.
 */
typealias Chat = SmsConversation

/**
 * Fragment showing one entry's details, built entirely in code. Exactly one of contact, recentInfo
 * or blockInfo is expected to be set, and the first non-null one in that order supplies the title
 * and the avatar.
 *
 * Contact details screen; one pass of setContactInfo fills the numbers, recent calls, notification
 * row, avatar and shared media count.
 *
 * Contact details screen. It starts calls, video calls, messages and shared media for one contact,
 * and handles block and favorite. When no contact is set, most actions fall back to a contact
 * built from blockInfo.
 */
class ContactInfoScreen : BaseScreenFragment(), ContactInfoAdapter.NumbersListener, ContactsListener, AlertScreen.AlertListener, AlertScreen.AlertScreenDelegate {
    /**
     * Holds a weak handle to the screen whose view is currently built, so other code can reach it
     * without keeping a destroyed fragment alive.
     */
    companion object {
        /**
         * Written with this screen after its root view's first post in onCreateView, and reset to
         * an empty reference in onDestroyView; between those two points get() returns the live
         * screen.
         */
        var instanceRef: WeakReference<ContactInfoScreen> = WeakReference(null)

        /**
         * The weak reference does not keep a destroyed screen alive. Callers of getInstanceReference() must
         * expect get() to return null.
         */
        fun getInstanceReference(): WeakReference<ContactInfoScreen> {
            return instanceRef
        }
        /**
         * Replaces the shared reference as a whole; onCreateView and onDestroyView assign
         * instanceRef directly instead of calling this.
         */
        fun setInstance(instance: WeakReference<ContactInfoScreen>) {
            this.instanceRef = instance
        }
    }

    /**
     * Also copied into the inherited TAG in the init block, so the base class logs under the same
     * name.
     */
    private val logTag = ContactInfoScreen::class.java.canonicalName
    private var contentLayout: RelativeLayout? = null
    private lateinit var nameStatusLayout: LinearLayout
    /**
     * Passed as the last argument of every NumbersBottomSheetAdapter built here; invite and
     * call-out set it to false before building the sheet, while message, free call, video call and
     * chat background set it to true.
     */
    private var showAllNumbers: Boolean = true

    private var contactInfoLayout: LinearLayout? = null
    private lateinit var createNewContactLayout: LinearLayout
    private lateinit var createGroupLayout: LinearLayout

    private lateinit var addToFavoriteLayout: LinearLayout
    private lateinit var blockContactLayout: LinearLayout
    private lateinit var notificationLayout: LinearLayout
    private lateinit var chatBackgroundLayout: LinearLayout
    private lateinit var sharedMediaLayout: LinearLayout
    private lateinit var callButtonLayout: Button
    private lateinit var videoCallButtonLayout: Button
    private lateinit var chatButtonLayout: Button
    private lateinit var zangiOutButtonLayout: Button
    /**
     * The contact the screen acts on; setContactInfo replaces it, and populateFromRecent swaps in
     * a synthetic ZangiContact with extId -1 when the screen was opened from a recent entry.
     */
    private var contact: ZangiContact? = null
    /**
     * Read-only alias that returns the current value of contact on each access, not a copy taken
     * at construction.
     */
    private val zangiContact: ZangiContact?
        get() = contact
    private lateinit var contactName: TextView
    /**
     * Recent call group the screen was opened from, if any; setContactInfo replaces it and
     * UPDATE_RECENT_ITEM replaces its entries in place.
     */
    private var recentInfo: RecentGroup? = null
    private val zangiRecentGroup: RecentGroup?
        get() = recentInfo
    /**
     * Conversation taken from AvatarManager at construction and never reassigned; it decides
     * whether the notification row is shown and which number is marked selected.
     */
    private var smsMessage: SmsConversation? = null
    private lateinit var recentListDivider: View
    private lateinit var contactListDivider: View
    private lateinit var inviteToZangiDivider: View
    private lateinit var createNewContactDivider: View
    private lateinit var contactStatus: TextView
    private lateinit var createGroupDivider: View
    private lateinit var addToFavoriteDivider: View

    private lateinit var chatBackgroundDivider: View
    /**
     * Written both by the background avatar loads in onCreate, which store the third element of
     * the load result, and by onCreateView, which stores the display name here before copying it
     * into contactName; whichever runs last leaves its value.
     */
    private var avatarPath: String? = null
    /**
     * Latest decoded or loaded avatar; unlike shownAvatarBitmap it is overwritten by every load
     * and cleared by the CONTACT_LIST_CHANGED handler and clearCache.
     */
    private var avatarBitmap: Bitmap? = null
    /**
     * Built once in the init block from the initial selection; onAvatarUpdate, showContactInfo and
     * the CONTACT_LIST_CHANGED handler ask it to refresh.
     */
    private lateinit var contactHelper: ContactInfoHost

    private lateinit var progressBar: ProgressBar
    /**
     * Fixed when the fragment is constructed; it decides whether recentListReceiver is registered
     * and unregistered, and which branch getReciverNumber takes.
     */
    private val isGroupMode = AppConstants.GROUP_MODE_ENABLED

    /**
     * Backing store for titleX; it stays null until the first collapse frame sets it, and the
     * expanded branch of the offset listener only resets it once it is non-null.
     */
    private var cachedOffset: Float? = null
    private lateinit var parentLayoutR: RelativeLayout
    private lateinit var parentLayoutV: LinearLayout

    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var appBarLayout: AppBarLayout
    private var collapsingToolbar: CollapsingToolbarLayout? = null
    private var toolbar: Toolbar? = null
    private var collapsingListener: AppBarLayout.OnOffsetChangedListener? = null
    private var scrollView: NestedScrollView? = null

    /**
     * Second element of the avatar load result; setContactImage treats true as a real photo
     * (center crop with both gradients shown) and false as an initials image (centered, gradients
     * hidden).
     */
    private var initialSync = true

    /**
     * Snapshot of the recent list, refreshed by recentListReceiver; UPDATE_RECENT_ITEM only trusts
     * the stored recent position while the fresh list has the same size as this snapshot.
     */
    private var recentItems: List<RecentGroup>? = null
    private lateinit var recentOutgoingDate: TextView
    /**
     * Chat or block record the screen was opened from; when it is set and no contact is, most
     * actions and the populate step read their numbers from it.
     */
    private var blockInfo: ContactInfo? = null

    private var avatarImage: ImageView? = null
    private lateinit var collapsingToolbarTopBackground: View
    private lateinit var collapsingToolbarBottomBackground: View
    /**
     * Header image height equals the display width in pixels, so the image area is square; a 1080
     * px wide display gives a 1080 px tall image. The first read needs an attached activity.
     */
    private val CONTACT_IMAGE_HEIGHT by lazy {
        val displayMetrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
        displayMetrics.widthPixels
    }
    /**
     * Distance the header can travel before reaching the 227 dp content height, in pixels.
     */
    private val COLLAPSING_TOOLAR_OFFSET by lazy { CONTACT_IMAGE_HEIGHT - contentHeight }
    /**
     * These lazies freeze the name view's size and position on their first read, which happens
     * inside the offset listener, so they hold the values laid out before the first collapse
     * frame.
     */
    private val TEXT_VIEW_HEIGHT by lazy { contactName.height.toFloat() }
    private val TEXT_VIEW_WIDTH by lazy { contactName.width.toFloat() }
    private val TEXT_VIEW_X by lazy { contactName.x }
    private val TEXT_VIEW_Y by lazy { contactName.y }
    private val NAME_STATUS_LAYOUT_Y by lazy { nameStatusLayout.y }
    // A quarter of the image width without the side margins, at most 100dp
    private val COLL_BOTTOM_LENGTH by lazy {
        // Worked example at 3 px per dp on a 1080 px wide screen: 32 dp is 96 px, (1080 - 96) / 4
        // = 246, and 100 dp is 300 px, so the result is 246.
        if ((CONTACT_IMAGE_HEIGHT - ViewUtils.dpToPx(32))/4 > ViewUtils.dpToPx(100)) ViewUtils.dpToPx(100) else (CONTACT_IMAGE_HEIGHT - ViewUtils.dpToPx(32))/4
    }

    /**
     * Falls back to 0 when the platform has no status_bar_height dimension; onCreateView uses it
     * as the toolbar's top margin on Lollipop and later.
     */
    private val STATUS_BAR_HEIGHT by lazy {
        var result = 0
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        result
    }
    /**
     * Start and end margin of the name/status block; the offset listener also uses it as the
     * collapsed x position (startX).
     */
    private val nameStatusMargin: Int = 16.dp2px()
    /**
     * Horizontal position the name/status block slides to while the header is collapsed, used by
     * the offset listener's x interpolation.
     */
    private val avatarSize = ViewUtils.dpToPx(60)

    private lateinit var recentAdapter: RecentInfoAdapter

    private val TEXT_SIZE_START by lazy { resources.getDimension(R.dimen.contact_info_contact_name_start_size) }
    private val TEXT_SIZE_END by lazy { resources.getDimension(R.dimen.contact_info_contact_name_end_size) }
    private val TEXT_SIZE_STATUS by lazy { resources.getDimension(R.dimen.contact_info_contact_status_size) }
    /**
     * SDK-guarded right-to-left check; the offset listener reads the separate isRtl lazy instead.
     */
    private val isRTL by lazy {
        val config = resources.configuration
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && config.layoutDirection == View.LAYOUT_DIRECTION_RTL
    }
    private val TEXT_SIZE_FUNCTIONAL_BUTTON by lazy { resources.getDimension(R.dimen.contact_info_functional_button_text_size) }
    private val TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY by lazy { resources.getDimension(R.dimen.contact_info_functional_button_property_text_size) }
    private val TEXT_SIZE_CALL_BUTTON by lazy { resources.getDimension(R.dimen.contact_info_call_button_text_size) }
    private val CONTACT_TILE_AVATAR_SIZE by lazy { resources.getDimension(R.dimen.contact_info_avatar_size).toInt() }
    private val NUMBER_LIST_ITEM_HEIGHT by lazy { resources.getDimension(R.dimen.contact_info_number_list_item_size).toInt() }

    /**
     * Lower bound of the collapse range (collapseEnd): when thumbnailSize plus the offset reaches
     * this height, percentage reaches 0.
     */
    private val collapsingOffset = ViewUtils.dpToPx(80)
    /**
     * Upper bound of the collapse range (collapseStart): the header animation starts once
     * thumbnailSize plus the offset drops below this height.
     */
    private val contentHeight = ViewUtils.dpToPx(227)
    /**
     * Bottom margin of the name/status block, also subtracted from topMargin to size the vertical
     * shift in the offset listener.
     */
    private val bottomMargin: Int = 16.dp2px()
    private val dividerSpacing = ViewUtils.dpToPx(5)

    /**
     * Recreated by every initNumbersList call; the conversation branch of setContactInfo only
     * fills it when it already exists.
     */
    private var numbersAdapter: ContactInfoAdapter? = null
    private var numbersListView: ListView? = null
    /**
     * Raised before actions that may change the contact; the next setContactInfo call runs
     * updateMenu and lowers it again.
     */
    private var addContactRequested = false
    /**
     * Raised after opening shared media so the next onResume reloads the shared media count once
     * and lowers it.
     */
    private var isLoaded = false
    /**
     * Number/email pairs built by loadNumberEmailPairs; onInviteClick and startCall act directly
     * when it holds one pair and show a bottom sheet when it holds more.
     */
    private var numberEmailPairs: ArrayList<kotlin.Pair<String, String>>? = null

    private lateinit var blockContactDivider: View

    /**
     * False until onViewCreated; setContactInfo returns early while it is false, and the avatar
     * callback in onCreate only applies the image once it is true.
     */
    private var blockChecked = false
    private lateinit var notificationDivider: View

    private lateinit var sharedMediaDivider: View

    private lateinit var recentCallsList: ArrayList<RecentEntry>
    /**
     * First non-null avatar the screen got, from AvatarManager in init, from the onCreate load or
     * from the disk decode in onCreateView; only clearCache resets it.
     */
    private var shownAvatarBitmap: Bitmap? = null
    /**
     * Left holding the result of the last block-service lookup made by hasBlockedNumber.
     */
    private var blockNumber: ZangiBlockNumber? = null
    private var callReceiver: BroadcastReceiver? = null
    private var contactReceiver: BroadcastReceiver? = null
    /**
     * Raised through setPendingUpdate; onViewCreated then replays setContactInfo with the stored
     * contact, block info and recent group.
     */
    private var pendingUpdate : Boolean = false

    private var blockReceiver: BroadcastReceiver? = null
    private var menu: Menu? = null
    private lateinit var infoNumbersRecyclerView: RecyclerView
    /**
     * Read from AvatarManager.getRemovedFromMap in init; when false, setContactInfo hides the
     * recent calls section, and updateLayoutVisibility forces it to false.
     */
    private var hasRecentCalls = false

    lateinit var alertDialog: AlertDialog
    lateinit var titleView: TextView

    /**
     * Runs at construction, before onCreate; every AvatarManager read must come before clearState,
     * and contactHelper is built with the values taken here.
     */
    init {
        TAG = logTag
        setScreenTab(ScreenTab.TAB_INFO_T)
        this.contact = AvatarManager.getSelectedContact()
        recentInfo = AvatarManager.getRecentContact()
        smsMessage = AvatarManager.getCurrentSms()
        hasRecentCalls = AvatarManager.getRemovedFromMap()
        blockInfo = AvatarManager.getCurrentChat()
        AvatarManager.clearState()
        // Recent list snapshot used later by the UPDATE_RECENT_ITEM handler to detect a changed
        // list length.
        recentItems = getRecentService().getRecents(false)
        // A bitmap handed over here makes onCreate skip its background avatar load.
        if (AvatarManager.getAvatarBitmap() != null) {
            shownAvatarBitmap = AvatarManager.getAvatarBitmap()
        }
        // The helper gets the initial contact, block info, recent group and the recent-calls flag.
        contactHelper = ContactInfoHost(this, contact, blockInfo, recentInfo, hasRecentCalls)
    }

    private lateinit var contactImage: ImageView
    /**
     * Normalizes each of the contact's numbers with the default region and asks the block service
     * about it, returning true at the first blocked one. With no contact or an empty number list
     * it returns false and leaves blockNumber unchanged.
     */
    private fun hasBlockedNumber(): Boolean {
        val region = PhoneNumberUtils.getDefaultRegion()
        val numbers = contact?.numbers
        if (numbers != null && numbers.isNotEmpty()) {
            for (number in numbers) {
                val validNumber = PhoneNumberUtils.normalizeNumber(number.number, region, false)
                // Overwritten on every iteration, so after a false result it holds the null from
                // the last lookup.
                blockNumber = engine.blockService.getBlockNumber(validNumber)
                if (blockNumber != null) return true
            }
        }
        return false
    }

    /**
     * Returns true when some number is not flagged isHaveEmail and passes
     * PhoneNumberUtils.isPhoneNumber; updateButtons uses it to force the call button on.
     */
    private fun hasEmailNumber(): Boolean {
        if (contact != null && contact!!.numbers != null) {
            val numbers = contact!!.numbers
            for (number in numbers) {
                if (!number.isHaveEmail && PhoneNumberUtils.isPhoneNumber(number.number)) {
                    return true
                }
            }

        }
        return false
    }

    /**
     * Reads blockInfo's numbers when blockInfo is set, otherwise the contact's; true when some
     * number is not flagged isHaveEmail and fails isPhoneNumber. updateButtons uses it to decide
     * the call-out button.
     */
    private fun hasNonZangiNumber(): Boolean {
        val numbers = if (blockInfo != null)
            blockInfo?.numbers
        else
            contact?.numbers
        if (numbers != null) {
            for (number in numbers) {
                if (!number.isHaveEmail && !PhoneNumberUtils.isPhoneNumber(number.number)) {
                    return true
                }
            }

        }
        return false
    }

    /**
     * Starts the avatar load before any view exists; the result is kept in shownAvatarBitmap so
     * onCreateView can show it if it arrives first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A conversation whose jid contains the text "flow" finishes the hosting activity; the
        // method still goes on to start the avatar load.
        val conversationJid = smsMessage?.conversationJid
        if (conversationJid != null && conversationJid.contains("flow")) {
            activity?.finish()
        }
        // The source is chosen in the order contact, recent group, block info; the key passed is
        // an empty string for a contact, the normalized recent number for a recent group, and the
        // block key for block info.
        if (shownAvatarBitmap == null) {
            // Loads the avatar in the background, then shows it on the UI thread
            doAsync {
                if (contact != null) {
                    val pair = AvatarManager.loadAvatarOrInitials(contact, "", thumbnailSize, photoSize, context!!)
                    shownAvatarBitmap = pair.first
                    initialSync = pair.second
                    avatarPath = pair.third
                } else if (recentInfo != null) {
                    val pair = AvatarManager.loadAvatarOrInitials(recentInfo, PhoneNumberUtils.normalizeNumber(recentInfo?.number, PhoneNumberUtils.getDefaultRegion(), false), thumbnailSize, photoSize, context!!)
                    shownAvatarBitmap = pair.first
                    initialSync = pair.second
                    avatarPath = pair.third
                } else if (blockInfo != null) {
                    val pair = AvatarManager.loadAvatarOrInitials(blockInfo, blockInfo?.key, thumbnailSize, photoSize, context!!)
                    shownAvatarBitmap = pair.first
                    initialSync = pair.second
                    avatarPath = pair.third
                }

                // If the load ends before onCreateView reads shownAvatarBitmap, onCreateView shows
                // it; otherwise this callback shows it, but only once onViewCreated has set
                // blockChecked.
                activity?.runOnUiThread {
                    if (blockChecked && shownAvatarBitmap != null) {
                        setContactImage(initialSync, shownAvatarBitmap)
                    }
                }
            }
        }
    }

    private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout
    private lateinit var recentNumbersListView: ListView
    private lateinit var inviteToZangiLayout: LinearLayout
    private var recentItems2: ArrayList<RecentEntry>? = null

    lateinit var tvPhoneOrEmailNotInContacts: TextView
    private lateinit var nameStatusLayoutParams: CollapsingToolbarLayout.LayoutParams
    private lateinit var toolbarLayout: Toolbar
    private lateinit var nestedScrollView: NestedScrollView
    private lateinit var functionalButtonPropertySizeDelegate: Lazy<Int>

    /**
     * Creates the full hierarchy in code: parentLayoutR holds a CoordinatorLayout with an
     * AppBarLayout (collapsing image, two gradients, pinned toolbar, name/status block) above a
     * NestedScrollView whose vertical parentLayoutV holds the banner, buttons, recent list,
     * numbers list and setting rows. Returns parentLayoutR.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val parentActivity = activity as AppCompatActivity
        // The theme is set on the shared context before any view is created, so every view built
        // below inflates with it.
        context!!.setTheme(R.style.AppTheme_AppBarOverlay)
        parentLayoutR = RelativeLayout(context)
        parentLayoutR.layoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        parentLayoutR.setBackgroundColor(Color.WHITE)
        parentLayoutR.isClickable = true

        coordinatorLayout = CoordinatorLayout(context!!)
        coordinatorLayout.layoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        parentLayoutR.addView(coordinatorLayout)

        appBarLayout = AppBarLayout(context)
        appBarLayout.layoutParams = CoordinatorLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        coordinatorLayout.addView(appBarLayout)
        // After the first layout pass, shifts the app bar up by the screen width, which is also
        // the image height, so the header starts scrolled toward its collapsed state; nothing
        // happens when no behavior is attached yet.
        appBarLayout.post {
            if ((appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior != null) {
                ((appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior as AppBarLayout.Behavior).setTopAndBottomOffset(-screenWidth)
            }
        }
        // offsetListener's getter builds a new listener object on each read, and this is the only
        // place it is read.
        appBarLayout.addOnOffsetChangedListener(offsetListener)

        collapsingToolbarLayout = CollapsingToolbarLayout(context)
        // The scroll flags let the collapsing layout scroll off until only the pinned toolbar
        // remains visible.
        appBarLayout.addView(collapsingToolbarLayout)
        (collapsingToolbarLayout.layoutParams as AppBarLayout.LayoutParams).scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED

        contactImage = ImageView(context)
        // The parallax image is CONTACT_IMAGE_HEIGHT tall and full width, so the expanded header
        // is square.
        val param = CollapsingToolbarLayout.LayoutParams(MATCH_PARENT, CONTACT_IMAGE_HEIGHT)
        param.collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
        contactImage.layoutParams = param
        // CENTER suits the default icon; setContactImage switches to CENTER_CROP for a real photo.
        contactImage.scaleType = ImageView.ScaleType.CENTER
        contactImage.setImageResource(R.drawable.ic_default_contact_avatar)
        contactImage.setBackgroundColor(ContextCompat.getColor(context!!, R.color.app_main_color))
        collapsingToolbarLayout.addView(contactImage)

        // The top and bottom gradients are 75 dp tall and stay hidden until setContactImage shows
        // a real photo.
        collapsingToolbarTopBackground = View(context)
        collapsingToolbarTopBackground.setBackgroundResource(R.drawable.contact_info_toolbar_top_background)
        collapsingToolbarLayout.addView(collapsingToolbarTopBackground)
        (collapsingToolbarTopBackground.layoutParams as CollapsingToolbarLayout.LayoutParams).gravity = Gravity.TOP
        (collapsingToolbarTopBackground.layoutParams as CollapsingToolbarLayout.LayoutParams).collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
        (collapsingToolbarTopBackground.layoutParams as CollapsingToolbarLayout.LayoutParams).parallaxMultiplier = 1.0f
        collapsingToolbarTopBackground.layoutParams.height = 75.dp2px()
        hideView(collapsingToolbarTopBackground)

        collapsingToolbarBottomBackground = View(context)
        collapsingToolbarBottomBackground.setBackgroundResource(R.drawable.contact_info_toolbar_bottom_background)
        collapsingToolbarLayout.addView(collapsingToolbarBottomBackground)
        (collapsingToolbarBottomBackground.layoutParams as CollapsingToolbarLayout.LayoutParams).gravity = Gravity.BOTTOM
        collapsingToolbarBottomBackground.layoutParams.height = 75.dp2px()
        hideView(collapsingToolbarBottomBackground)

        toolbarLayout = Toolbar(context)
        // The toolbar is pinned at 55 dp; on Lollipop and later its top margin equals the status
        // bar height and the status bar gets its own color.
        val toolbarLayoutParams = CollapsingToolbarLayout.LayoutParams(MATCH_PARENT, 55.dp2px())
        toolbarLayoutParams.collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
            activity!!.window.statusBarColor = ContextCompat.getColor(context!!, R.color.contact_info_status_bar_color)
            toolbarLayoutParams.setMargins(0, STATUS_BAR_HEIGHT, 0, 0)
        }
        toolbarLayout.layoutParams = toolbarLayoutParams
        // The toolbar becomes the activity's action bar, and setHasOptionsMenu is needed for
        // onCreateOptionsMenu and onOptionsItemSelected to be called.
        parentActivity.setSupportActionBar(toolbarLayout)
        parentActivity.supportActionBar?.setDisplayShowHomeEnabled(true)
        parentActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setHasOptionsMenu(true)
        // The activity title is cleared so the only visible name is contactName, which the offset
        // listener moves and scales.
        parentActivity.title = null
        collapsingToolbarLayout.addView(toolbarLayout)
        toolbarLayout.requestLayout()

        // Anchored to the bottom of the collapsing layout; the offset listener later rewrites its
        // x and y on every offset change.
        nameStatusLayout = LinearLayout(context)
        nameStatusLayout.orientation = LinearLayout.VERTICAL
        collapsingToolbarLayout.addView(nameStatusLayout)
        nameStatusLayoutParams = CollapsingToolbarLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        nameStatusLayoutParams.gravity = Gravity.BOTTOM
        nameStatusLayoutParams.setMargins(nameStatusMargin, 0, nameStatusMargin, bottomMargin)
        nameStatusLayout.layoutParams = nameStatusLayoutParams

        contactName = TextView(context)
        // Starts at the large size; the offset listener scales the view between this size and the
        // end size instead of changing the text size.
        contactName.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_START)
        contactName.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        contactName.maxLines = 1
        contactName.ellipsize = TextUtils.TruncateAt.END
        contactName.setTextColor(ContextCompat.getColor(context!!, R.color.color_white))
        contactName.layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        nameStatusLayout.addView(contactName)

        contactStatus = TextView(context)
        contactStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_STATUS)
        contactStatus.text = ""
        contactStatus.maxLines = 1
        contactStatus.setTextColor(ContextCompat.getColor(context!!, R.color.color_white))
        contactStatus.layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        nameStatusLayout.addView(contactStatus)

        // ScrollingViewBehavior links the scroll view to the app bar, so scrolling the content
        // collapses and expands the header.
        nestedScrollView = NestedScrollView(context!!)
        val scrollViewParam = CoordinatorLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        scrollViewParam.behavior = AppBarLayout.ScrollingViewBehavior()
        nestedScrollView.layoutParams = scrollViewParam
        nestedScrollView.clipToPadding = false
        coordinatorLayout.addView(nestedScrollView)
        nestedScrollView.requestLayout()

        parentLayoutV = LinearLayout(context)
        parentLayoutV.orientation = LinearLayout.VERTICAL
        parentLayoutV.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        // Children of the content column never take focus, so focusable lists inside it cannot
        // pull focus.
        parentLayoutV.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        nestedScrollView.addView(parentLayoutV)

        // Banner shown when the entry is not a saved contact; clicking it opens AlertScreen.
        tvPhoneOrEmailNotInContacts = TextView(context)
        tvPhoneOrEmailNotInContacts.gravity = Gravity.CENTER
        tvPhoneOrEmailNotInContacts.textColor = ContextCompat.getColor(context!!, R.color.contact_info_call_button_color)
        tvPhoneOrEmailNotInContacts.text = getString(R.string.this_number_is_not_in_your_contacts)
        tvPhoneOrEmailNotInContacts.textSize = 12F
        tvPhoneOrEmailNotInContacts.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        tvPhoneOrEmailNotInContacts.backgroundColor = ContextCompat.getColor(context!!, R.color.when_email_or_phone_is_not_in_contacts_bg)
        // The block row's title decides the argument: while it reads block_contact, showAlert gets
        // false, otherwise true.
        tvPhoneOrEmailNotInContacts.setOnClickListener {
            val title = getRowTitle(blockContactLayout)
            val str = activity!!.getString(R.string.block_contact)
            if (title == str) {
                showAlert(false)
            } else {
                showAlert(true)
            }
        }
        // The banner starts visible only when resolveContact finds no saved contact; populate
        // steps and updateSectionVisibility change it later.
        if (resolveContact() != null) {
            tvPhoneOrEmailNotInContacts.visibility = View.GONE
        } else {
            tvPhoneOrEmailNotInContacts.visibility = View.VISIBLE
        }
        tvPhoneOrEmailNotInContacts.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 30.dp2px())
        parentLayoutV.addView(tvPhoneOrEmailNotInContacts)

        val buttonsLayout = LinearLayout(context)
        buttonsLayout.orientation = LinearLayout.HORIZONTAL
        buttonsLayout.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        (buttonsLayout.layoutParams as LinearLayout.LayoutParams).setMargins(16.dp2px(), 28.dp2px(), 16.dp2px(), 10.dp2px())
        buttonsLayout.gravity = Gravity.CENTER_HORIZONTAL
        parentLayoutV.addView(buttonsLayout)
        // Each button is a quarter of the screen wide and 70 dp tall; the two call buttons and the
        // video button pass through a permission check before acting.
        callButtonLayout = styleButton(Button(context), R.drawable.contact_info_call_button_selector, R.string.free_call)
        videoCallButtonLayout = styleButton(Button(context), R.drawable.contact_info_video_button_selector, R.string.video_call)
        chatButtonLayout = styleButton(Button(context), R.drawable.contact_info_chat_button_selector, R.string.message_from_message)
        zangiOutButtonLayout = styleButton(Button(context), R.drawable.contact_info_zangiout_button_selector, R.string.call_out)
        callButtonLayout.setOnClickListener { checkFreeCallPermission() }
        videoCallButtonLayout.setOnClickListener { checkVideoCallPermission() }
        chatButtonLayout.setOnClickListener { startMessage() }
        zangiOutButtonLayout.setOnClickListener { checkCallPermission() }
        buttonsLayout.addView(callButtonLayout)
        buttonsLayout.addView(videoCallButtonLayout)
        buttonsLayout.addView(chatButtonLayout)
        buttonsLayout.addView(zangiOutButtonLayout)

        // Header line above the recent calls list; setContactInfo fills it with the group's date.
        recentOutgoingDate = TextView(context)
        parentLayoutV.addView(recentOutgoingDate)
        recentOutgoingDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        recentOutgoingDate.setTextColor(ContextCompat.getColor(context!!, R.color.color_black))
        (recentOutgoingDate.layoutParams as LinearLayout.LayoutParams).setMargins(25.dp2px(), 0, 25.dp2px(), 13.dp2px())
        try {
            recentOutgoingDate.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        } catch (ex: Exception) {
            Logger.e(logTag, "OS has bug in font")
        }

        // The recent list wraps its content inside the scroll view and stays hidden until
        // setContactInfo finds calls to show.
        recentNumbersListView = ListView(context)
        recentNumbersListView.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        (recentNumbersListView.layoutParams as LinearLayout.LayoutParams).setMargins(25.dp2px(), 0, 25.dp2px(), 13.dp2px())
        recentNumbersListView.cacheColorHint = ContextCompat.getColor(context!!, R.color.color_light_gray)
        recentNumbersListView.setHeaderDividersEnabled(false)
        parentLayoutV.addView(recentNumbersListView)
        recentAdapter = RecentInfoAdapter(activity, recentNumbersListView)
        recentNumbersListView.adapter = recentAdapter

        recentListDivider = View(context)
        parentLayoutV.addView(recentListDivider)
        recentListDivider.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 1)
        (recentListDivider.layoutParams as LinearLayout.LayoutParams).setMargins(25.dp2px(), 0, 25.dp2px(), 0)
        recentListDivider.backgroundColor = ContextCompat.getColor(context!!, R.color.contact_info_divider_color)

        hideView(recentNumbersListView)
        hideView(recentListDivider)
        hideView(recentOutgoingDate)

        // Numbers list; initNumbersList shows it and installs a fresh adapter.
        infoNumbersRecyclerView = RecyclerView(context!!)
        val manager = LinearLayoutManager(context)
        infoNumbersRecyclerView.layoutManager = manager
        // Nested scrolling is off so the outer NestedScrollView handles every scroll gesture.
        infoNumbersRecyclerView.isNestedScrollingEnabled = false
        infoNumbersRecyclerView.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        (infoNumbersRecyclerView.layoutParams as LinearLayout.LayoutParams).setMargins(25.dp2px(), 6.dp2px(), 25.dp2px(), 10.dp2px())
        parentLayoutV.addView(infoNumbersRecyclerView)

        contactListDivider = View(context)
        parentLayoutV.addView(contactListDivider)
        contactListDivider.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 1)
        (contactListDivider.layoutParams as LinearLayout.LayoutParams).setMargins(25.dp2px(), 0, 25.dp2px(), 0)
        contactListDivider.backgroundColor = ContextCompat.getColor(context!!, R.color.contact_info_divider_color)

        hideView(infoNumbersRecyclerView)
        hideView(contactListDivider)

        // styleRow gives each row a title as child 0; the notification and shared media rows also
        // get a value view as child 1, which getRowValueView reads.
        inviteToZangiLayout = styleRow(LinearLayout(context), R.color.contact_info_call_button_color, R.string.invite_btn)
        createNewContactLayout = styleRow(LinearLayout(context), R.color.contact_info_call_button_color, R.string.create_new_contact)
        createGroupLayout = styleRow(LinearLayout(context), R.color.contact_info_call_button_color, R.string.create_group)
        addToFavoriteLayout = styleRow(LinearLayout(context), R.color.contact_info_call_button_color, R.string.add_to_favorites)
        // The favorite row is hidden when there is no contact or it is already a favorite
        run {
            if (contact != null && !contact!!.isFavorite()) {
                // The row is only shown when the chat service knows a contact with the same extId;
                // otherwise it keeps the default visibility.
                val favoriteContact = ServiceRegistry.chatService?.getContactByExtId(contact!!.extId)
                if (favoriteContact != null) {
                    addToFavoriteLayout.visibility = View.VISIBLE
                }
            } else {
                addToFavoriteLayout.visibility = View.GONE
            }
        }
        // The value starts at the "on" string; setContactInfo and the MUTE_CHANGED handler
        // overwrite it from the mute state.
        notificationLayout = styleRow(LinearLayout(context), R.color.color_black, R.string.notification_settings, true, resources.getString(R.string.on))
        chatBackgroundLayout = styleRow(LinearLayout(context), R.color.color_black, R.string.chat_bg)
        // The count starts at "0" and is replaced by setContactInfo and onResume.
        sharedMediaLayout = styleRow(LinearLayout(context), R.color.color_black, R.string.shared_media_text, true, "0")
        blockContactLayout = styleRow(LinearLayout(context), R.color.contact_info_block_contact_color, R.string.block_contact)

        // The rows are added in this order, each followed by a 1 px divider with 25 dp side
        // margins: invite, create contact, create group, favorite, chat background, shared media,
        // notification, block.
        parentLayoutV.addView(inviteToZangiLayout)
        inviteToZangiDivider = View(context)
        parentLayoutV.addView(inviteToZangiDivider)
        inviteToZangiDivider.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 1)
        (inviteToZangiDivider.layoutParams as LinearLayout.LayoutParams).setMargins(25.dp2px(), 0, 25.dp2px(), 0)
        inviteToZangiDivider.backgroundColor = ContextCompat.getColor(context!!, R.color.contact_info_divider_color)

        parentLayoutV.addView(createNewContactLayout)
        createNewContactDivider = View(context)
        parentLayoutV.addView(createNewContactDivider)
        createNewContactDivider.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 1)
        (createNewContactDivider.layoutParams as LinearLayout.LayoutParams).setMargins(25.dp2px(), 0, 25.dp2px(), 0)
        createNewContactDivider.backgroundColor = ContextCompat.getColor(context!!, R.color.contact_info_divider_color)

        parentLayoutV.addView(createGroupLayout)
        createGroupDivider = View(context)
        parentLayoutV.addView(createGroupDivider)
        createGroupDivider.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 1)
        (createGroupDivider.layoutParams as LinearLayout.LayoutParams).setMargins(25.dp2px(), 0, 25.dp2px(), 0)
        createGroupDivider.backgroundColor = ContextCompat.getColor(context!!, R.color.contact_info_divider_color)

        parentLayoutV.addView(addToFavoriteLayout)
        addToFavoriteDivider = View(context)
        parentLayoutV.addView(addToFavoriteDivider)
        addToFavoriteDivider.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 1)
        (addToFavoriteDivider.layoutParams as LinearLayout.LayoutParams).setMargins(25.dp2px(), 0, 25.dp2px(), 0)
        addToFavoriteDivider.backgroundColor = ContextCompat.getColor(context!!, R.color.contact_info_divider_color)

        parentLayoutV.addView(chatBackgroundLayout)
        chatBackgroundDivider = View(context)
        parentLayoutV.addView(chatBackgroundDivider)
        chatBackgroundDivider.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 1)
        (chatBackgroundDivider.layoutParams as LinearLayout.LayoutParams).setMargins(25.dp2px(), 0, 25.dp2px(), 0)
        chatBackgroundDivider.backgroundColor = ContextCompat.getColor(context!!, R.color.contact_info_divider_color)

        parentLayoutV.addView(sharedMediaLayout)
        sharedMediaDivider = View(context)
        parentLayoutV.addView(sharedMediaDivider)
        sharedMediaDivider.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 1)
        (sharedMediaDivider.layoutParams as LinearLayout.LayoutParams).setMargins(25.dp2px(), 0, 25.dp2px(), 0)
        sharedMediaDivider.backgroundColor = ContextCompat.getColor(context!!, R.color.contact_info_divider_color)

        parentLayoutV.addView(notificationLayout)
        notificationDivider = View(context)
        parentLayoutV.addView(notificationDivider)
        notificationDivider.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 1)
        (notificationDivider.layoutParams as LinearLayout.LayoutParams).setMargins(25.dp2px(), 0, 25.dp2px(), 0)
        notificationDivider.backgroundColor = ContextCompat.getColor(context!!, R.color.contact_info_divider_color)

        parentLayoutV.addView(blockContactLayout)
        blockContactDivider = View(context)
        parentLayoutV.addView(blockContactDivider)
        blockContactDivider.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 1)
        (blockContactDivider.layoutParams as LinearLayout.LayoutParams).setMargins(25.dp2px(), 0, 25.dp2px(), 0)
        blockContactDivider.backgroundColor = ContextCompat.getColor(context!!, R.color.contact_info_divider_color)

        inviteToZangiLayout.setOnClickListener { onInviteClick() }
        createGroupLayout.setOnClickListener { onCreateGroupClick() }
        addToFavoriteLayout.setOnClickListener { addToFavoriteCLicked() }
        // All the work happens inside getContactInfoMessage (unmute or mute dialog); the title
        // read afterwards is discarded.
        notificationLayout.setOnClickListener { getContactInfoMessage()?.let { getRowTitle(it) } }
        // The chat background row first goes through the permission check with request code 1007,
        // then chooseBackground.
        chatBackgroundLayout.setOnClickListener { checkFavoritePermission() }
        sharedMediaLayout.setOnClickListener { openSharedMedia() }
        blockContactLayout.setOnClickListener { blockContactCLicked() }
        createNewContactLayout.setOnClickListener { onAddContactClick() }
        toolbarLayout.popupTheme = R.style.AppTheme_PopupOverlay
        recentCallsList = ArrayList()

        // Display name fallback: the contact's name; else the recent group's display name or
        // number; else block info's name or display number; an empty result becomes the unknown
        // string.
        if (contact != null) {
            avatarPath = contact?.name ?: ""
        } else if (recentInfo != null) {
            if (!TextUtils.isEmpty(recentInfo?.displayName)) {
                avatarPath = recentInfo?.displayName ?: ""
            } else
                avatarPath = recentInfo?.number ?: ""
        } else if (blockInfo != null) {
            if (!TextUtils.isEmpty(blockInfo?.name)) {
                avatarPath = blockInfo?.name ?: ""
            } else
                avatarPath = blockInfo?.displayNumber ?: ""
        }

        if (TextUtils.isEmpty(avatarPath)) {
            avatarPath = resources.getText(R.string.unknown) as String
        }
        contactName.text = avatarPath

        if (contact != null) {
            // Reads a cached avatar PNG under AVATAR_DIR, keyed by the contact's ppUriSuffix, the
            // recent number or the block display number; BitmapFactory.decodeFile gives null when
            // the file is missing or unreadable.
            avatarBitmap = BitmapFactory.decodeFile(StoragePaths.AVATAR_DIR + contact?.ppUriSuffix + "/" + "avatar" + ".png", BitmapFactory.Options())
        } else if (recentInfo != null) {
            avatarBitmap = BitmapFactory.decodeFile(StoragePaths.AVATAR_DIR + recentInfo?.number + "/" + "avatar" + ".png", BitmapFactory.Options())
        } else if (blockInfo != null) {
            avatarBitmap = BitmapFactory.decodeFile(StoragePaths.AVATAR_DIR + blockInfo?.displayNumber + "/" + "avatar" + ".png", BitmapFactory.Options())
        }
        // shownAvatarBitmap keeps the first non-null bitmap for as long as this fragment instance
        // lives. Later decodes do not replace it.
        if (avatarBitmap != null) {
            if (shownAvatarBitmap == null)
                shownAvatarBitmap = avatarBitmap
        }
        // Whatever bitmap is known by now is shown at once, using the current initialSync to pick
        // photo or initials styling.
        if (shownAvatarBitmap != null) {
            setContactImage(initialSync, shownAvatarBitmap)
        }

        // Posted to the root view, so the instance reference is published only after the view is
        // handed back and laid out.
        parentLayoutR.post { ContactInfoScreen.instanceRef = WeakReference<ContactInfoScreen>(this) }
        return parentLayoutR
    }
    lateinit var statusText: TextView
    private var imageView: ImageView? = null

    private var needsRefresh = true
    private var needsUpdate = true

    lateinit var alert: AlertDialog

    private var bitmap: Bitmap? = null

    /**
     * A recent group with a non-empty recentKey is looked up in the contacts service. Otherwise
     * the current contact counts only when there is no blockInfo; for a recent group without a
     * key, that is the synthetic contact populateFromRecent built.
     */
    private fun resolveContact(): ZangiContact? {
        if (recentInfo != null && !TextUtils.isEmpty(recentInfo?.recentKey)) {
            return Engine.getInstance().contactsService.findContact(recentInfo?.recentKey)
        }
        return if (blockInfo == null && zangiContact != null) zangiContact else null
    }

    /**
     * The order matters: the conversation is bound before receivers can fire, and blockChecked is
     * raised before replaying a setContactInfo that arrived too early.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        companionRef.bindSmsConversation(smsMessage)
        registerReceivers()
        blockChecked = true
        if (pendingUpdate) {
            setContactInfo(zangiContact, blockInfo, recentInfo, false)
        }
    }

    /**
     * Undoes onViewCreated: drops the instance reference, unbinds the conversation, unregisters
     * receivers and event handlers, and clears the cached bitmaps.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        instanceRef = WeakReference(null)
        companionRef.unbind()
        unregisterReceivers()
        clearCache()
    }

    /**
     * The menu is kept in a field so updateMenu and addToFavorite can change item visibility
     * later.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        menu?.clear()
        inflater?.inflate(R.menu.contact_info_page, menu)
        this.menu = menu
        updateMenu()
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Returns without a dialog when the fragment has no context; otherwise the dialog is stored in
     * alert, which the three AlertScreen callbacks below dismiss.
     */
    fun showAlert(isZangiUser : Boolean) {
        val context = this.context ?: return
        val alerBuilder = AlertDialog.Builder(context, R.style.CustomAlertDialog)
        alerBuilder.setCancelable(true)
        val msg = getString(R.string.this_number_is_not_in_your_contacts)
        val alertView = AlertScreen(context, msg, isZangiUser)
        alertView.delegate = this
        alerBuilder.setView(alertView)
        alert = alerBuilder.create()
        alert.show()
    }

    /**
     * Opens the add-contact flow and then closes the alert shown by showAlert.
     */
    override fun onCreateNewContact() {
        onAddContactClick()
        alert.dismiss()
    }

    /**
     * Opens the multi-select contacts screen in add-to-existing mode, passing the recent number
     * or, when there is none, the block display number.
     */
    override fun onAddToExisting() {
        val intent = Intent()
        intent.putExtra(AppConstants.loadOnlyNotZangiContactsKey, ContactsMode.CONVERSTAION_CONTACTS)
        intent.putExtra("isExisting", true)
        intent.putExtra(AppConstants.NUMBER_EXTRA, recentInfo?.getNumber() ?: blockInfo?.displayNumber)
        getScreenService().showScreen(MultiSelectContactsFragment::class.java, intent, null, false)
        alert.dismiss()
    }

    /**
     * Blocks or unblocks through toggleBlockContact, then closes the alert.
     */
    override fun onBlockContact() {
        toggleBlockContact()
        alert.dismiss()
    }

    /**
     * The edit item needs a contact with an extId; updateMenu only shows it when one resolves with
     * a non-negative extId.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId) {
            R.id.edit_contact_button -> {
                val extId = zangiContact!!.extId
                openEditContact(extId)
            }
            R.id.recent_add_contact_button -> {
                onAddContactClick()
            }
            android.R.id.home -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity!!.onBackPressed()
                } else {
                    activity!!.onBackPressed()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A contact with a null or negative extId (populateFromRecent uses -1) gets the add item only.
     * Otherwise the resolved contact, found as in resolveContact, decides: found shows edit and
     * sets favorite from isFavorite, missing shows add.
     */
    private fun updateMenu() {
        val findContact = if (recentInfo != null && !TextUtils.isEmpty(recentInfo?.recentKey)) {
            Engine.getInstance().contactsService.findContact(recentInfo?.recentKey)
        } else if (blockInfo == null && zangiContact != null) {
            zangiContact
        } else {
            null
        }
        if (zangiContact != null) {
            // A contact without a valid external id can only be added, not edited
            if (zangiContact!!.extId == null || zangiContact!!.extId < 0) {
                menu?.findItem(R.id.favorite_button)?.isVisible = false
                menu?.findItem(R.id.recent_add_contact_button)?.isVisible = true
                menu?.findItem(R.id.edit_contact_button)?.isVisible = false
                menu?.findItem(R.id.favorite_button)?.isVisible = false
                return
            }
        }

        // Example: a recent entry whose recentKey matches a saved contact shows edit, while a
        // block record without a saved contact shows add.
        if (findContact != null) {
            menu?.findItem(R.id.favorite_button)?.isVisible = findContact.isFavorite
            menu?.findItem(R.id.recent_add_contact_button)?.isVisible = false
            menu?.findItem(R.id.edit_contact_button)?.isVisible = true
        } else {
            menu?.findItem(R.id.favorite_button)?.isVisible = false
            menu?.findItem(R.id.recent_add_contact_button)?.isVisible = true
            menu?.findItem(R.id.edit_contact_button)?.isVisible = false
        }
    }

    /**
     * Lets a caller mark an update made before the view existed, so onViewCreated replays
     * setContactInfo.
     */
    override fun setPendingUpdate(setValue : Boolean) {
        pendingUpdate = setValue
    }

    /**
     * Stores the three sources and refills the screen: header, numbers and sections via a populate
     * step, the recent calls list, a background presence refresh, the conversation's number list
     * and mute state, and the avatar and shared media count. photo decides whether the avatar is
     * reloaded.
     */
    override fun setContactInfo(
        zangiContact: ZangiContact?,
        blockInfo: ContactInfo?,
        recentInfo: RecentGroup?,
        photo: Boolean
    ) {
        // The call is dropped only when the fragment has neither an activity nor an attached
        // state.
        if (activity == null && !isAdded) {
            return
        }
        // Calls arriving before onViewCreated are ignored; pendingUpdate is how they get replayed.
        if (!blockChecked) {
            return
        }
        // With all three sources null, AvatarManager state is cleared and the hosting activity is
        // finished.
        if (zangiContact == null && blockInfo == null && recentInfo == null) {
            AvatarManager.clearState()
            if (activity != null) {
                activity!!.finish()
            }
        }
        this.contact = zangiContact
        this.recentInfo = recentInfo
        this.blockInfo = blockInfo
        // The menu is refreshed only once after an action that may have added or changed the
        // contact.
        if (addContactRequested) {
            updateMenu()
            addContactRequested = false
        }
        // A recent entry without a contact first gets a synthetic contact from populateFromRecent,
        // which populateFromContact then renders; block info alone uses populateFromBlockInfo.
        if (contact == null && this.recentInfo != null) {
            populateFromRecent()
            populateFromContact()
        } else if (contact == null && blockInfo != null) {
            populateFromBlockInfo()
        } else {
            populateFromContact()
        }
        if (hasRecentCalls) {
            filterRecentCalls()
            recentAdapter.update(recentCallsList)
            // An empty filtered list hides the whole section even when hasRecentCalls is true.
            if (recentCallsList.isEmpty()) {
                ViewUtils.hide(recentOutgoingDate)
                ViewUtils.hide(recentListDivider)
                ViewUtils.hide(recentNumbersListView)
            } else if (this.recentInfo != null) {
                ViewUtils.show(recentOutgoingDate)
                ViewUtils.show(recentListDivider)
                ViewUtils.show(recentNumbersListView)
                // The header line shows the date of the recent group.
                recentOutgoingDate.text = (DateFormatter.formatDate(this.recentInfo!!.date))
            }
        } else {
            ViewUtils.hide(recentNumbersListView)
            ViewUtils.hide(recentListDivider)
            ViewUtils.hide(recentOutgoingDate)
        }
        // Ask for fresh data on each of the contact's Zangi numbers, pausing between requests
        ZangiApplication.getMainExecutor().submit(Runnable {
            // contact is read when the task runs, not when it was submitted; for example, 4
            // numbers keep the executor busy for about 2 seconds. Empty normalized numbers and the
            // user's own number get no request.
            if (contact != null) {
                val countryCode: String? = PhoneNumberUtils.getCountryCode()
                val ownNumber: String? = PhoneNumberUtils.getOwnNumber()
                val onlyZangiNumbersList = contact?.onlyZangiNumbersList
                if (onlyZangiNumbersList != null) {
                    for (number in onlyZangiNumbersList) {
                        val num = PhoneNumberUtils.normalizeNumber(
                            number.number, countryCode, false
                        )
                        if (!TextUtils.isEmpty(num) && num != ownNumber) {
                            Engine.getInstance().getContactsService()
                                .requestUpdate(num)
                        }
                        Thread.sleep(500)
                    }
                }
            }
        })
        // The conversation-specific part: the mute state of the notification row and a number list
        // built from the messaging service.
        if (smsMessage != null) {
            var contactInfo: MuteInfo? = null
            // The mute info is fetched off the main thread and applied on the UI thread to the
            // notification row's value view.
            doAsync {
            contactInfo = companionRef
                    .getContactInfo(smsMessage)
            activity!!.runOnUiThread(Runnable runnable@{
                    if (contactInfo != null) applyMuteState(
                        contactInfo!!.getMuteState(),
                        contactInfo!!.getTillWhen(),
                        getRowValueView(notificationLayout),
                        true
                    )
                })
            }
            // A known conversation contact hides the banner and replaces the list; the number
            // whose fullNumber equals the conversation jid is marked selected.
            val smsContact =
                ZangiEngine.getInstance().getMessagingService().findContact(smsMessage?.conversationJid)
            if (smsContact != null) {
                tvPhoneOrEmailNotInContacts.visibility = View.GONE
                val numberItems: MutableList<ContactItem> = ArrayList<ContactItem>()
                for (number in smsContact.numbers) {
                    var isZangi = number.isZangi
                    // A number not flagged isZangi still counts as one when isValidNumber accepts
                    // it.
                    if (!isZangi) {
                        isZangi = PhoneNumberUtils.isValidNumber(number.number)
                    }
                    var selected = false
                    if (number.fullNumber == smsMessage?.conversationJid) {
                        selected = true
                    }
                    numberItems.add(
                        ContactItem(
                            number.number,
                            number.email,
                            number.label,
                            getNumberStatusText(number),
                            isZangi,
                            number.isFavorite,
                            number,
                            selected
                        )
                    )
                }
                // The list is only filled when a populate step already created the adapter.
                if (numbersAdapter != null) {
                    numbersAdapter!!.setItems(numberItems)
                }
            } else {
                val number =
                    ZangiEngine.getInstance().getMessagingService().findNumber(smsMessage?.conversationJid)
                // An unknown number adds one selected item, "+" followed by the jid, with the
                // conversation's display email and the isZangi flag set.
                if (number == null) {
                    if (numbersAdapter != null) {
                        val item =
                            ContactItem("+" + smsMessage?.conversationJid, smsMessage?.displayEmail, null, null, true,
                                false, null, true)
                        numbersAdapter!!.addItem(item)
                    }
                } else {
                    var isZangi = number.isZangi
                    if (!isZangi) {
                        isZangi = PhoneNumberUtils.isValidNumber(number.number)
                    }
                    // The number's email falls back to the conversation's display email and is
                    // written back into the number object.
                    var email: String? = number.email
                    if (TextUtils.isEmpty(number.email) && !TextUtils.isEmpty(smsMessage?.displayEmail)) {
                        email = smsMessage?.displayEmail
                    }
                    number.email = email
                    if (numbersAdapter != null) {
                        val item =
                            ContactItem("+" + smsMessage?.conversationJid, number.email,
                                number.label, getNumberStatusText(number), isZangi,
                                number.isFavorite, number, true)
                        numbersAdapter!!.addItem(item)
                    }
                }
            }
            // The notification row and its divider are visible only for screens opened from a
            // conversation.
            ViewUtils.show(notificationLayout)
            ViewUtils.show(notificationDivider)
        } else {
            ViewUtils.hide(notificationLayout)
            ViewUtils.hide(notificationDivider)
        }
        if (contact != null) {
            // With photo true, the avatar is reloaded in the background using the normalized
            // ppUriSuffix; otherwise the current avatarBitmap is reapplied, which setContactImage
            // ignores when null.
            if (photo) {
                doAsync {
                    val result = AvatarManager.loadAvatarOrInitials(
                        this@ContactInfoScreen.contact,
                        PhoneNumberUtils.normalizeNumber(
                            contact!!.ppUriSuffix,
                            PhoneNumberUtils.getCountryCode(), false
                        ),
                        this@ContactInfoScreen.thumbnailSize,
                        this@ContactInfoScreen.photoSize,
                        context!!
                    )
                    this@ContactInfoScreen.avatarBitmap = result.first
                    this@ContactInfoScreen.initialSync = result.second
                    this@ContactInfoScreen.activity!!.runOnUiThread(
                        Runnable { this@ContactInfoScreen.setContactImage(this@ContactInfoScreen.initialSync, this@ContactInfoScreen.avatarBitmap) })
                }
            } else {
                setContactImage(this.initialSync, this.avatarBitmap)
            }
            // The count stays "0" when the contact has no ppUriSuffix to query.
            var text: String? = "0"
            if (!contact?.ppUriSuffix.isNullOrEmpty()) {
                text =
                    (Engine.getInstance().getMessagingService()
                        .getSharedMediaCount(contact?.ppUriSuffix).toString())
            }
            val sharedMediaCount = getRowValueView(sharedMediaLayout)
            if (sharedMediaCount != null) {
                sharedMediaCount.text = text
            }
        }
    }

    /**
     * Rebuilds recentCallsList from the recent group's entries in their original order, keeping
     * outgoing, canceled, out, incoming, missed and callback calls and skipping every other
     * status. With no recent group the list is left as it was.
     */
    private fun filterRecentCalls() {
        if (recentInfo == null) {
            return
        }
        // Cleared first so repeated calls do not append duplicates.
        recentCallsList.clear()

        for (zangiRecent in recentInfo!!.entries) {
            // An outgoing call that never connected is shown as canceled
            if (zangiRecent.duration == 0L && zangiRecent.status == CallStatus.OUTGOING) {
                zangiRecent.status = (CallStatus.CANCELED)
            }
            // The status change above is written into the entry object itself, so it stays
            // canceled after this method.
            if (zangiRecent.status == CallStatus.OUTGOING || zangiRecent.status == CallStatus.CANCELED || zangiRecent.status == CallStatus.ZANGI_OUT) {
                recentCallsList.add(zangiRecent)
            } else if (zangiRecent.status == CallStatus.INCOMING || zangiRecent.status == CallStatus.MISSED || zangiRecent.status == CallStatus.CALLBACK) {
                recentCallsList.add(zangiRecent)
            } else {
                continue
            }
        }
    }
    private lateinit var blockDivider: View

    /**
     * Chooses between unblocking and blocking when the positive button of showAlertView is
     * pressed.
     */
    private var isBlockedDialog = false
    private var isBlock = false
    /**
     * Passed as the isZangi/isZangiUser flag when a dialog blocks or unblocks a contact's
     * ppUriSuffix; blockContactCLicked resets it to false.
     */
    private var longClick = false

    private var isFromGroupAdd = false

    private var chatRoom: Chat? = null
    private var numbers: ArrayList<Number>? = null
    private var isTalking = false
    private var isVideoCall = false
    private var mute = false
    /**
     * Raised by requestZangiNumberInfo when the server reports a valid user for the requested
     * number.
     */
    private var isZangiUserByNumber = false

    private var reciverNumber: ZangiNumber? = null

    override fun getNameResourceId() = R.string.contact_info_page

    /**
     * Assigns contactReceiver and blockReceiver from ContactReceiver and BlockListener;
     * registerReceivers only builds its own contactReceiver while that field is null.
     */
    private fun setListeners() {
        contactReceiver = ContactReceiver(WeakReference<ContactsListener>(this@ContactInfoScreen)).registerReceiver(context)
        blockReceiver = BlockListener(this).registerReceiver(context)
    }

    /**
     * Renders a contact: resolves the shown name, sets the favorite and block rows, fills the
     * numbers list, number/email pairs and avatar, then enables buttons and sections. A contact
     * without a number list returns at once.
     */
    private fun populateFromContact() {
        if (contact == null || contact?.numbers == null) {
            return
        }
        var name: String = contact?.name ?: ""
        var trimmedName = ""
        var isZangi = true
        // a leading "0" or "+" is cut off before the name is matched against the Zangi id
        if ((name.startsWith("0") || name.startsWith("+")) && name.length > 1) {
            trimmedName = name.substring(1)
        }
        // A name that is empty, or that without its leading "0" or "+" occurs inside ppUriSuffix,
        // is treated as a raw number. Example: name "+12345", ppUriSuffix "12345" gives trimmed
        // "12345", so the profile's display name replaces it.
        if (contact?.ppUriSuffix != null) {
            if (TextUtils.isEmpty(name) || (!TextUtils.isEmpty(trimmedName) && contact!!.ppUriSuffix!!.contains(trimmedName))) {
                val profile: Profile? = Engine.getInstance().profileService.getProfile(contact?.ppUriSuffix)
                if (profile != null) {
                    name = ProfileNames.getDisplayName(profile, contact?.displayNumber) ?: name
                }
            }
        }
        // An empty resolved name keeps the text already in contactName.
        if (!TextUtils.isEmpty(name)) {
            contactName.text = name
        }
        initParentLayout(parentLayoutV)
        // A non-favorite contact shows the favorite row only when the chat service knows a contact
        // with its extId; a favorite hides it.
        if (!contact!!.isFavorite) {
            val service = ServiceRegistry.chatService
            val favoriteContact = if (service != null) service.getContactByExtId(contact!!.extId) else null
            if (favoriteContact != null) {
                ViewUtils.show(addToFavoriteLayout)
                ViewUtils.show(addToFavoriteDivider)
            }
        } else {
            ViewUtils.hide(addToFavoriteLayout)
            ViewUtils.hide(addToFavoriteDivider)
        }
        // The block row title follows the chat service's blocked list, which isContactBlocked
        // checks by ppUriSuffix.
        if (isContactBlocked()) {
            setRowText(blockContactLayout, R.string.unblock_contact)
        } else {
            setRowText(blockContactLayout, R.string.block_contact)
        }
        ViewUtils.show(contactListDivider)
        initNumbersList(contact?.numbers)
        loadNumberEmailPairs(contact)
        loadAvatar(contact as ZangiContact)
        // isZangi stays true for a contact flagged isZangi; otherwise it needs a non-empty
        // onlyZangiNumbersList.
        if (!contact!!.isZangi) {
            if (contact?.onlyZangiNumbersList != null) {
                val onlyZangiNumbersList = contact?.onlyZangiNumbersList
                if (onlyZangiNumbersList!!.isEmpty()) {
                    isZangi = false
                }
            } else {
                isZangi = false
            }
        }
        // Both calls use the same flag, so buttons and sections switch together.
        updateButtons(isZangi)
        updateSectionVisibility(isZangi)
        val contactNumbers = contact?.numbers
        if (contactNumbers != null) {
            // A profile load is queued on the main executor for every number of the contact.
            for (nb in contactNumbers) {
                ProfileNames.LoadProfileTask(nb.fullNumber, null).executeOnExecutor(ZangiApplication.getMainExecutor())
            }
        }
    }

    /**
     * Turns a recent group into a synthetic contact with extId -1, one number and a display name,
     * and shows that one number. The banner text depends on whether the recent group has an email.
     */
    private fun populateFromRecent() {
        val recentInfo = recentInfo ?: return
        if (TextUtils.isEmpty(recentInfo.getEmail())) {
            tvPhoneOrEmailNotInContacts.text = getString(R.string.this_number_is_not_in_your_contacts)
        } else {
            tvPhoneOrEmailNotInContacts.text = getString(R.string.this_email_is_not_in_your_contacts)
        }
        // contact is replaced here; setContactInfo then renders it with populateFromContact, and
        // updateMenu treats extId -1 as add-only.
        contact = ZangiContact()
        val list = ArrayList<ZangiNumber>()
        val zPhoneNumber = PhoneNumberUtils.formatNumber(recentInfo.getNumber(), PhoneNumberUtils.getDefaultCountryCode(), false)
        // A number missing locally or not flagged isZangi triggers a server query, whose answer
        // may reload the contact through loadContact.
        var number = Engine.getInstance().contactService.getZangiNumber(zPhoneNumber)
        if (number == null || !number.isZangi) {
            requestZangiNumberInfo(zPhoneNumber)
        }
        // A missing number is created with the mobile label.
        if (number == null) {
            number = ZangiNumber()
            number.label = getString(R.string.title_mobile)
        }
        // The looked-up number object gets the recent group's raw number and email written into
        // it.
        number.number = recentInfo.getNumber()
        number.email = recentInfo.getEmail()
        val profile: Profile? = Engine.getInstance().profileService.getProfile(recentInfo.getNumber())
        // Name fallback: the email when present, else the number; a profile first name replaces
        // it, and a last name gives "first last" or the last name alone. Example: "Ann" and "Lee"
        // give "Ann Lee".
        var displayName: String? = if (TextUtils.isEmpty(recentInfo.getEmail())) {
            recentInfo.getNumber()
        } else {
            recentInfo.getEmail()
        }
        if (profile != null) {
            contact?.firstName = profile.firstName
            if (!TextUtils.isEmpty(profile.firstName)) {
                displayName = profile.firstName
            }
            contact?.lastName = profile.lastName
            if (!TextUtils.isEmpty(profile.lastName)) {
                displayName = if (!TextUtils.isEmpty(profile.firstName))
                    profile.firstName + " " + profile.lastName else profile.lastName
            }
        }
        // ppUriSuffix takes the formatted number, which isContactBlocked and the shared media
        // count later read.
        contact?.ppUriSuffix = zPhoneNumber
        contact?.displayNumber = displayName
        if (!TextUtils.isEmpty(displayName)) {
            contact?.name = displayName
        } else if (TextUtils.isEmpty(contact?.name)) {
            contact?.name = recentInfo.getNumber()
        }
        contact?.extId = -1L
        contactName.text = displayName
        // The favorite row appears only when a saved contact exists for the formatted number and
        // is not yet a favorite.
        val savedContact = Engine.getInstance().contactService.getContactByNumber(zPhoneNumber)
        if (savedContact != null && !savedContact.isFavorite) {
            ViewUtils.show(addToFavoriteLayout)
            ViewUtils.show(addToFavoriteDivider)
        } else {
            ViewUtils.hide(addToFavoriteLayout)
            ViewUtils.hide(addToFavoriteDivider)
        }
        // The same number object goes into the contact and into the shown list, so the list shows
        // exactly one entry.
        list.add(number)
        contact?.setNumbers(list)
        val shownNumbers = ArrayList<ZangiNumber>()
        shownNumbers.add(number)
        initNumbersList(shownNumbers)
        ViewUtils.show(contactListDivider)
    }

    /**
     * Renders a block or chat record: resets sections through updateLayoutVisibility, derives
     * isZangi from its numbers, sets the banner, resolves a name from the profile, and fills the
     * numbers list and avatar from a temporary contact. Requires blockInfo to be set.
     */
    private fun populateFromBlockInfo() {
        updateLayoutVisibility()
        // True when at least one number in blockInfo is flagged isZangi.
        var isZangi = false
        if (blockInfo?.numbers != null) {
            val list = blockInfo?.numbers
            for (number in list!!) {
                if (number.isZangi) {
                    isZangi = true
                }
            }
        }
        // A match in either the display number or the first name selects the email wording of the
        // banner.
        if (matchesEmailPattern(blockInfo!!.displayNumber) || matchesEmailPattern(blockInfo!!.firstName)) {
            tvPhoneOrEmailNotInContacts.text = getString(R.string.this_email_is_not_in_your_contacts)
        } else {
            tvPhoneOrEmailNotInContacts.text = getString(R.string.this_number_is_not_in_your_contacts)
        }
        // A number that is missing locally or not flagged isZangi triggers the server query
        // handled by requestZangiNumberInfo.
        val zPhoneNumber = PhoneNumberUtils.formatNumber(blockInfo?.displayNumber, PhoneNumberUtils.getDefaultCountryCode(), false)
        val number = Engine.getInstance().contactService.getZangiNumber(zPhoneNumber)
        if (number == null || !number.isZangi) {
            requestZangiNumberInfo(zPhoneNumber)
        }
        if (number != null) {
            number.number = blockInfo?.displayNumber
        }
        // A found profile overwrites blockInfo's first name, which becomes the shown name below.
        val profile: Profile? = Engine.getInstance().profileService.getProfile(blockInfo?.displayNumber)
        if (profile != null) {
            blockInfo?.firstName = profile.firstName
        }
        // The name, list, pairs and avatar are only filled when blockInfo has a number list.
        if (blockInfo?.numbers != null) {
            val name = blockInfo?.firstName ?: ""
            if (!TextUtils.isEmpty(name)) {
                contactName.text = name
            }
            val blockedContact = ZangiContact()
            blockedContact.numbers = blockInfo?.numbers
            ViewUtils.show(contactListDivider)
            initNumbersList(blockInfo?.numbers)
            loadNumberEmailPairs(blockedContact)
            loadAvatar(blockedContact)
        }
        // updateSectionVisibility can show the block and group rows again that
        // updateLayoutVisibility hid above.
        updateButtons(isZangi)
        updateSectionVisibility(isZangi)
        // The invite row is hidden for a record with a flagged number or with no key; the
        // create-contact row is shown in every case.
        if (isZangi || blockInfo?.key == null) {
            ViewUtils.hide(inviteToZangiLayout)
            ViewUtils.hide(inviteToZangiDivider)
        }
        ViewUtils.show(createNewContactLayout)
    }

    /**
     * Each call builds a new adapter, so earlier items and listener state are dropped; a null list
     * leaves the new adapter empty but the list visible.
     */
    private fun initNumbersList(list: List<ZangiNumber>?) {
        ViewUtils.show(infoNumbersRecyclerView)
        numbersAdapter = ContactInfoAdapter(context)
        numbersAdapter?.setListener(WeakReference<ContactInfoAdapter.NumbersListener>(this))
        infoNumbersRecyclerView.adapter = numbersAdapter
        updateNumbers(list)
    }

    private fun matchesEmailPattern(text: String?): Boolean {
        if (TextUtils.isEmpty(text)) {
            return false
        }
        // find() accepts a match anywhere in the text; null or empty text gives false.
        return AppConstants.EMAIL_PATTERN.matcher(text).find()
    }

    /**
     * With a contact, marks it favorite. Without one, uses blockInfo's key: an existing favorite
     * for that key is re-added through the chat service; otherwise AddContactTask saves a favorite
     * contact and the row visibility is toggled. Requires blockInfo and the chat service in that
     * case.
     */
    private fun addToFavoriteCLicked() {

        val contact: ZangiContact? = contact

        if (contact == null) {

            val service = ServiceRegistry.chatService
            if (service!!.getFavorite(blockInfo!!.key) != null) {
                service.addFavorite(blockInfo!!.key)
                return
            }
            addContactTask = AddContactTask(blockInfo)
            addContactTask?.executeOnExecutor(ZangiApplication.getMainExecutor())
            changeContactRLayoutState()

        } else {
            setContactFavorite()
        }

    }

    /**
     * A contact that is already a favorite is left untouched; otherwise it is saved as a favorite
     * and the row is hidden.
     */
    private fun setContactFavorite() {
        if (contact!!.isFavorite) return

        contact!!.isFavorite = true
        Engine.getInstance().contactService.updateContact(contact)
        ViewUtils.hide(addToFavoriteLayout)
        ViewUtils.hide(addToFavoriteDivider)
    }

    /**
     * Picks the number a message or call would target. In group mode only the recent group is
     * read: its sole number, or a lookup of its main number when it has several. Otherwise block
     * info yields a new number with its display number, and a plain contact yields its first
     * number.
     */
    private fun getReciverNumber(): ZangiNumber? {
        var number: ZangiNumber? = null
        if (isGroupMode) {
            if (recentInfo != null) {
                val numbersList = recentInfo!!.getNumbers()
                if (numbersList != null && !numbersList.isEmpty()) {
                    number = if (numbersList.size == 1) {
                        numbersList[0]
                    } else {
                        Engine.getInstance().contactService.getZangiNumber(recentInfo!!.getNumber())
                    }
                }
            }
        } else if (blockInfo != null) {

            // Formatted with the default country code to match the keys the contact service and
            // blockInfo's fullNumber values use.
            val zPhoneNumber = PhoneNumberUtils.formatNumber(blockInfo!!.displayNumber, PhoneNumberUtils.getDefaultCountryCode(), false)
            var isZangi = false

            val service = ServiceRegistry.chatService
            if (service != null) {

                val engines = Engine.getInstance()
                val contactService = engines.contactService
                val contact = contactService.getZangiNumber(zPhoneNumber)

                if (contact != null && contact.isZangi) {
                    isZangi = true
                }

            } else {
                // Without a chat service the screen sends the IS_FINSH_ACTIVITY broadcast and
                // returns null.
                LocalBroadcastManager.getInstance(context!!).sendBroadcast(Intent(InternetObserver.IS_FINSH_ACTIVITY))
                return number
            }

            // A matching fullNumber flagged isZangi also counts; when nothing counts, a server
            // query is started.
            if (blockInfo!!.numbers != null) {
                for (o in blockInfo!!.numbers) {
                    if (zPhoneNumber == o.fullNumber) {
                        if (o.isZangi) {
                            isZangi = true
                        }
                    }
                }
            }

            if (!isZangi) {
                requestZangiNumberInfo(zPhoneNumber)
            }
            number = ZangiNumber()
            number.number = blockInfo!!.displayNumber
        } else if (contact != null && contact!!.numbers != null) {
            val numbers = contact!!.numbers
            if (!numbers.isEmpty()) {
                number = numbers[0]
            }
        }
        return number
    }

    /**
     * Asks the chat service whether the number belongs to an app user and handles the answer on
     * the main thread; nothing happens without a chat service.
     */
    private fun requestZangiNumberInfo(number: String) {
        val engines = Engine.getInstance()
        val contactService = engines.contactService
        val zangiService = ServiceRegistry.chatService ?: return
        zangiService.requestZangiNumbers(number, WeakReference(object : ZangiNumberListener {

            override fun responseZangiNumber(numbers: ArrayList<ZangiNumber>?) {
                // Null or empty answers are ignored.
                if (numbers == null || numbers.isEmpty()) {
                    return
                }
                ZangiApplication.getMainHandler().post {
                    for (z in numbers) {
                        // Each valid entry raises isZangiUserByNumber; for a recent-only screen it
                        // also refreshes the stored number and reloads the contact by user name,
                        // so several valid entries give several reloads.
                        if (z.isValid) {
                            isZangiUserByNumber = true
                            // Only a screen opened from a recent entry, with no saved contact and
                            // no blockInfo, reloads the contact from a valid result.
                            if (recentInfo != null && (contact == null || contact?.extId == -1L) && blockInfo == null) {
                                contactService.updateNumber(contactService.getZangiNumber(z.zangiUserName), false)
                                loadContact(z.zangiUserName)
                            }
                        }
                    }
                }
            }
        }))
    }

    /**
     * Sets the text on every TextView child of the row, which for rows built with a value view
     * includes that value view too.
     */
    private fun setRowText(layout: LinearLayout, textResId: Int) {
        val count = layout.childCount
        for (i in 0 until count) {
            val v = layout.getChildAt(i)
            if (v is TextView) {
                v.setText(textResId)
            }
        }
    }

    private var addContactTask: AddContactTask? = null

    /**
     * Saves the record as a favorite contact in the background and then refreshes the screen. The
     * constructor shows the progress dialog at once, so it must be constructed where
     * fragmentManager is available.
     */
    private inner class AddContactTask : AsyncTask<Any, String, ZangiContact> {

        private var contactInfo: ContactInfo? = null
        private var recentGroup: RecentGroup? = null
        private var contact: ZangiContact? = null

        private val progress: FramentProgressdialog

        /**
         * Used by addToFavoriteCLicked with the block record.
         */
        constructor(info: ContactInfo?) : super() {
            this.contactInfo = info
            this.progress = FramentProgressdialog.newInstance(context, null, getString(R.string.add_to_favorites), true, false, null)
            this.progress.show(fragmentManager)
        }

        constructor(contactInfo: ContactInfo, recentGroup: RecentGroup) : super() {
            this.contactInfo = contactInfo
            this.recentGroup = recentGroup
            this.progress = FramentProgressdialog.newInstance(context, null, context!!.getString(R.string.add_to_favorites), true, false, null)
            this.progress.show(fragmentManager)
        }

        /**
         * With contact info: an existing contact found by its key is marked favorite unless it
         * already is one; a missing one is created with the info's photo, key, display number and
         * a single mobile number, then saved as a favorite. With only a recent group, a new
         * favorite contact gets the group's numbers. Otherwise returns null.
         */
        override fun doInBackground(vararg params: Any): ZangiContact? {
            val engines = Engine.getInstance()
            val service = engines.contactService

            if (contactInfo != null) {
                contact = service.getContactByNumber(contactInfo!!.key)
                if (contact == null) {
                    contact = ZangiContact()
                    contact!!.photoLocalUri = contactInfo!!.image
                    contact!!.ppUriSuffix = contactInfo!!.key
                    contact!!.photoLocalUri = contactInfo!!.image
                    contact!!.displayNumber = contactInfo!!.displayNumber
                    val nums = ArrayList<ZangiNumber>()
                    val zNum = ZangiNumber()
                    zNum.number = contactInfo!!.displayNumber
                    zNum.numberType = contactInfo!!.key
                    zNum.label = getString(R.string.title_mobile)
                    // A blank or whitespace-only first name is skipped, so the saved contact keeps
                    // its default name.
                    if (contactInfo!!.firstName != null && !contactInfo!!.firstName!!.trim { it <= ' ' }.isEmpty()) {
                        contact!!.firstName = contactInfo!!.firstName
                    }
                    nums.add(zNum)
                    contact!!.numbers = nums
                    contact!!.isFavorite = true
                    service.updateContact(contact)
                    return contact
                } else {
                    if (contact!!.isFavorite) return contact
                    contact!!.isFavorite = true
                    service.updateContact(contact)
                    return contact
                }
            } else if (recentGroup != null && contact == null) {
                val list = recentGroup!!.getNumbers()

                contact = ZangiContact()
                if (list != null) {
                    contact!!.setNumbers(list)
                }
                contact!!.isFavorite = true
                service.updateContact(contact)
                return contact
            }
            return null
        }

        /**
         * The dialog is dismissed allowing state loss, since the fragment may have saved its state
         * meanwhile; a resulting contact triggers contactHelper.refresh.
         */
        override fun onPostExecute(result: ZangiContact?) {
            progress.dismissAllowingStateLoss()
            if (contact == null) return
            if (result != null) {
                showContactInfo()
            }
        }
    }

    /**
     * Flips the favorite row and its divider between shown and hidden.
     */
    private fun changeContactRLayoutState() {
        if (ViewUtils.isVisible(addToFavoriteLayout)) {
            ViewUtils.hide(addToFavoriteLayout)

            ViewUtils.hide(addToFavoriteDivider)
        } else {
            ViewUtils.show(addToFavoriteLayout)
            ViewUtils.show(addToFavoriteDivider)
        }
    }

    override fun phoneRcvd(contactsExtId: LongArray) {

    }

    override fun contactRcvd(contactsExtId: LongArray) {

    }

    override fun listReady(contactsExtId: LongArray) {

    }

    /**
     * Reloads through AppDataLoader when an id in the batch matches the contact's extId or the
     * block record's contactID, or when a block record is shown and the batch holds -1. Example:
     * ids [5, 9] with extId 9 reload on the second id; the loop stops after the first match.
     */
    override fun contactChanged(contactsExtId: LongArray) {
        for (bId in contactsExtId) {
            if (contact == null && blockInfo == null) break
            val contactId: Long
            if (contact != null) {
                contactId = contact!!.extId
            } else {
                contactId = blockInfo!!.contactID
            }
            if (contactId == bId || blockInfo != null && bId == -1L) {
                ZangiApplication.getMainHandler().post {
                    // The reload key is the block record's key when present, else the contact's
                    // ppUriSuffix.
                    AppDataLoader().getContactInfo(this@ContactInfoScreen, blockInfo?.key ?: contact?.ppUriSuffix)
                }
                break
            }
        }
    }

    override fun disconnected() {

    }

    override fun contactDiscarted(contactsExtId: LongArray) {

    }

    override fun onNeutralClick() {}

    override fun onNegativeClick() {}

    override fun onPositiveClick(object1: Any?) {
        // A null contact uses the blockInfo key as a non-Zangi key; otherwise ppUriSuffix and
        // longClick are used.
        val contact = object1 as ZangiContact?
        if (contact == null) {
            // With no contact, block and unblock use blockInfo's key with false as the user flag.
            if (isBlockedDialog) {
                unBlockContact(blockInfo!!.key, false)
            } else {
                blockContact(blockInfo!!.key, false)
            }
        } else if (isBlockedDialog) {
            unBlockContact(contact.ppUriSuffix, longClick)
        } else {
            blockContact(contact.ppUriSuffix, longClick)
        }
    }

    /**
     * ********************* Block Contact Section *******************************
     */

    private fun blockContactCLicked() {
        // longClick is cleared so a later dialog confirmation passes false as the user flag.
        longClick = false
        if (isContactBlocked()) {
            unBlockContact()
        } else {
            blockContactAlert()
        }
    }

    /**
     * Checks the chat service's blocked list by the contact's ppUriSuffix, or by blockInfo's key
     * when the contact has none; false without a chat service.
     */
    private fun isContactBlocked(): Boolean {
        val service = ServiceRegistry.chatService
        if (service != null) {
            if (contact != null && contact!!.ppUriSuffix != null) {
                return service.getBlockedNumbers().contains(contact!!.ppUriSuffix)
            }
            if (blockInfo != null) {
                return service.getBlockedNumbers().contains(blockInfo!!.key)
            }
        }
        return false
    }

    /**
     * Shows the unblock confirmation with the shown name in place of "%@", then marks the dialog
     * as an unblock so onPositiveClick calls the keyed overload.
     */
    private fun unBlockContact() {
        val block = getString(R.string.unblock_number_block).replace("%@", contactName!!.text.toString())
        showAlertView(null, block, getString(R.string.unblock_block), getString(R.string.unblock_block_button))
        isBlockedDialog = true
    }

    private fun unBlockContact(key: String?, isZangi: Boolean) {
        var key = key
        val chatService = ServiceRegistry.chatService ?: return
        chatService.deleteFromCloudBlackList(key, isZangi, null)
        key = if (isZangi) {
            key!!.replace("@chat.example", "")
        } else {
            key
        }
        chatService.removeFromBlockList(key)
        ViewUtils.hide(tvPhoneOrEmailNotInContacts)
        ViewUtils.hide(contactName)
        setRowText(blockContactLayout, R.string.block_contact)
    }

    /**
     * Uses the contact's name, or the shown name when there is no contact; an email-shaped name
     * selects the email wording. isBlockedDialog false makes the positive button block.
     */
    private fun blockContactAlert() {
        val message: String
        val name: String = contact?.name ?: contactName.text.toString()
        if (PhoneNumberUtils.isEmail(name)) {
            message = getString(R.string.do_you_wish_to_block_the_email).replace("%@", name)
        } else {
            message = getString(R.string.do_you_wish_to_block_the_number).replace("%@", name)
        }
        val cancelButton = getString(R.string.cancel_button)
        showAlertView(null, message, cancelButton, getString(R.string.block))
        isBlockedDialog = false
    }

    /**
     * Mirror of the keyed unblock: cloud blacklist with the full key, local block list with the
     * suffix removed for users, then the row offers unblocking.
     */
    private fun blockContact(number: String?, isZangiUser: Boolean) {
        var number = number
        val chatService = ServiceRegistry.chatService ?: return
        chatService.addToCloudBlackList(number, isZangiUser, null)
        number = if (isZangiUser) number!!.replace("@chat.example", "") else number
        chatService.addToBlockList(number)
        setRowText(blockContactLayout, R.string.unblock_contact)
    }

    private lateinit var headerDivider: View
    private lateinit var numbersDivider: View
    private lateinit var recentDivider: View
    private var isFirstLoad = true
    /**
     * Rebuilds the adapter items from the given numbers, computing each one's user flag, status
     * text and selection; a null list leaves the adapter as it is.
     */
    private fun updateNumbers(numbers: List<ZangiNumber>?) {
        if (numbers != null) {
            val items = ArrayList<ContactItem>()
            for (number in numbers) {
                // A number not flagged isZangi still counts as one when isZangiNumber accepts it.
                var isZangi = number.isZangi
                if (!isZangi) {
                    isZangi = PhoneNumberUtils.isZangiNumber(number.number)
                }
                // marks the number the screen was opened from
                val isSelected = if (smsMessage != null) {
                    number.fullNumber == smsMessage!!.conversationJid
                } else if (zangiRecentGroup == null) {
                    false
                } else if (zangiRecentGroup!!.displayNumber == null || number.fullNumber == null) {
                    false
                } else {
                    // Substring test: a recent display number "+12345" selects a number whose
                    // fullNumber is "12345".
                    zangiRecentGroup!!.displayNumber.contains(number.fullNumber)
                }
                items.add(ContactItem(number.number, number.email, number.label,
                        getNumberStatusText(number), isZangi, number.isFavorite, number, isSelected))
            }
            numbersAdapter?.setItems(items)
        }
    }

    // Hides the contact-only actions and shows the invite and create-contact rows.
    private fun updateLayoutVisibility() {
        // Cleared so the next setContactInfo hides the recent calls section for block records.
        hasRecentCalls = false

        ViewUtils.hide(createGroupLayout)
        ViewUtils.hide(createGroupDivider)
        ViewUtils.hide(chatBackgroundLayout)
        ViewUtils.hide(chatBackgroundDivider)
        ViewUtils.hide(sharedMediaLayout)
        ViewUtils.hide(sharedMediaDivider)
        ViewUtils.hide(blockContactLayout)
        ViewUtils.hide(blockContactDivider)
        ViewUtils.hide(addToFavoriteLayout)
        ViewUtils.hide(addToFavoriteDivider)
        ViewUtils.hide(addToFavoriteLayout)
        ViewUtils.hide(addToFavoriteDivider)

        ViewUtils.show(inviteToZangiLayout)
        ViewUtils.show(inviteToZangiDivider)
        ViewUtils.show(createNewContactLayout)
        ViewUtils.show(createNewContactDivider)
    }

    /**
     * Builds the two receivers once each, registers three EventCenter handlers on every call, and
     * registers the receivers with the activity. onDestroyView reverses all of it in
     * unregisterReceivers.
     */
    private fun registerReceivers() {
        if (callReceiver == null) {
            callReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Broadcasts arriving after the fragment is detached are ignored.
                    if (!isAdded) {
                        return
                    }
                    doAsync {
                        // The message is read and matched off the main thread; isBlockedContact
                        // also copies its status and last activity into the matching number
                        // objects.
                        val instMessage = intent.getSerializableExtra("com.x2one.flow.INST_MESSAGE_OBJECT") as InstantMessage?
                        if (instMessage != null && isBlockedContact(contact,
                                PhoneNumberUtils.normalizeNumber(instMessage.from), instMessage.status, instMessage.lastActivity)) {

                            activity!!.runOnUiThread {
                                if (activity == null) {
                                    return@runOnUiThread
                                }

                                // Presence is applied only while the block row reads
                                // block_contact, which is the title it shows when the contact is
                                // not blocked.
                                val blockStatus = getRowTitle(blockContactLayout) ?: ""
                                val unblockString = resources.getString(R.string.block_contact)

                                if (blockStatus.contains(unblockString)) {
                                    var entries: List<ZangiNumber>?
                                    entries = if (blockInfo != null) {
                                        blockInfo!!.numbers

                                    } else {
                                        contact?.onlyZangiNumbersList
                                    }

                                    // One number shows its presence in the header; several clear
                                    // the header and refresh the list, which shows a status per
                                    // number.
                                    if (entries != null && !entries.isEmpty()) {
                                        if (entries.size == 1) {
                                            val oneNumber = entries[0]
                                            setContactStatus(oneNumber.status, oneNumber.lastActivity)
                                        } else {
                                            if (numbersAdapter != null) {
                                                contactStatus.text = ""
                                                updateNumbers(contact?.numbers)
                                            }
                                        }

                                        // Status 0 (last seen) and 1 (online), as handled by
                                        // setContactStatus, both count as a user and enable the
                                        // buttons and sections.
                                        if (instMessage.status < 2) {
                                            updateSectionVisibility(true)
                                            updateButtons(true)
                                        }

                                    } else {
                                        contactStatus.text = ""
                                    }

                                    Logger.d(TAG, "!!!!!isOnline=" + instMessage.status)
                                }
                            }
                        }
                    }
                }
            }
        }

        if (contactReceiver == null) {
            contactReceiver = object : BroadcastReceiver() {
                override fun onReceive(arg0: Context, intent: Intent) {
                    onAvatarUpdate(intent)
                }
            }
        }

        // Replaces the shown group's entries with those at AvatarManager's stored recent position,
        // but only while the recent list size equals the snapshot, so that position still points
        // at the same group.
        EventCenter.register(this, EventCenter.EventName.UPDATE_RECENT_ITEM, { any ->
                if (zangiRecentGroup != null && zangiRecentGroup?.displayNumber != null) {
                    val recentGroups = getRecentService().getRecents(false)
                    val recentSize = recentGroups.size
                    val currentRecentList = recentItems
                    if (currentRecentList != null && recentSize == currentRecentList.size) {
                        if (AvatarManager.zangiRecentGroupPosition != null) {
                            val position = AvatarManager.zangiRecentGroupPosition
                            val recent = recentGroups[position!!]
                            val entries = recent.entries
                            zangiRecentGroup?.entries = entries
                            filterRecentCalls()
                            recentAdapter.update(recentCallsList)
                        }
                    }
                }
        })

        // Updates the notification row whenever a conversation's mute state changes, using the
        // type and end time carried by the intent.
        EventCenter.register(this, EventCenter.EventName.MUTE_CHANGED, { any ->
                val intent = any as Intent
                val state = intent.getSerializableExtra("com.x2one.flow.MUTE_CHANGED_TYPE") as Mute.MuteType
                val tillWhen = intent.getLongExtra("com.x2one.flow.MUTE_CHANGED_TILL_WHEN", 0)
                applyMuteState(state, tillWhen, getRowValueView(notificationLayout), true)
        })

        // Clears cached avatars, then looks up the contact id from the deleteUser extra (-1 when
        // absent); a found contact is rendered with a photo reload and stored as the selection,
        // otherwise the helper refreshes fully.
        EventCenter.register(this, EventCenter.EventName.CONTACT_LIST_CHANGED, { any ->
            avatarBitmap = null
            AvatarManager.setAvatarBitmap(null)

            val deleteUserId = (any as Intent).getLongExtra("deleteUser", -1)
            val realContact = ServiceProvider.contactsService?.findContactById(deleteUserId)

            if (realContact != null) {
                addContactRequested = true
                setContactInfo(realContact, blockInfo, zangiRecentGroup, true)
                AvatarManager.setSelectedContact(realContact)
            } else {
                addContactRequested = true
                contactHelper.refresh(true, true)
            }
        })

        // runs on the calling thread; loads the contact's numbers before registering
        val thread = Thread {
            contact?.numbers
            val fragmentActivity = activity
            if (fragmentActivity != null) {
                val filter = IntentFilter()
                filter.addAction("com.x2one.flow.updateContactListUI")
                filter.addAction("com.x2one.flow.updateContactAfterNativeChange")
                filter.addAction("com.x2one.flow.UPDATE_SINGLE_CONTACT_AVATAR")

                // Registration needs an attached activity; without one no receiver is registered
                // even though the EventCenter handlers above are.
                fragmentActivity.registerReceiver(contactReceiver, filter)
                fragmentActivity.registerReceiver(callReceiver, IntentFilter("com.x2one.flow.INST_MESSAGES_RECEIVED"))

                // recentListReceiver is registered only in group mode, matching the unregistration
                // condition in unregisterReceivers.
                if (isGroupMode) {
                    fragmentActivity.registerReceiver(recentListReceiver, IntentFilter("com.x2one.flow.UPDATE_RECENT_LIST_UI_KEY"))
                }
            }
        }
        thread.run()
    }

    // Refreshes the shown contact after an avatar or contact list broadcast.
    fun onAvatarUpdate(intent: Intent) {
        // With nothing left to show the screen closes.
        if (contact == null && zangiRecentGroup == null && blockInfo == null) {
            closeScreen()
            return
        }

        addContactRequested = true
        var appName: String? = null
        // Only the single-avatar action carries a user number; for other actions appName stays
        // null.
        if (intent.action == "com.x2one.flow.UPDATE_SINGLE_CONTACT_AVATAR") {
            appName = intent.getStringExtra("com.x2one.flow.PROFILE_PICTURE_USER_NUMBER")
        }
        if (contact != null) {
            // Stored keys are compared without "+"; example: extra "12345" matches ppUriSuffix
            // "+12345" and triggers a refresh.
            val suff = contact?.ppUriSuffix?.replace("+", "")
            if (appName == suff) {
                contactHelper.refresh(true)
                return
            }
        }
        if (zangiRecentGroup != null) {
            val suff = zangiRecentGroup?.displayNumber?.replace("+", "")
            if (appName == suff) {
                contactHelper.refresh(true)
                return
            }
        }

        if (blockInfo != null) {
            // A block record is matched by its email with "+" removed.
            val suff = blockInfo?.email?.replace("+", "")
            if (appName == suff) {
                contactHelper.refresh(true)
                return
            }
        }

        // A contact with no matching key is refreshed anyway.
        if (contact != null) {
            contactHelper.refresh(true)
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs only after returning from shared media, so the count is reloaded once per visit.
        if (isLoaded) {
            isLoaded = false
            var numberOfMedia = "0"
            if (!contact?.ppUriSuffix.isNullOrEmpty()) {
                val engine = Engine.getInstance()
                val count = engine.getMessagingService().getSharedMediaCount(contact?.ppUriSuffix)
                numberOfMedia = count.toString()
            }

            getRowValueView(sharedMediaLayout)?.text = numberOfMedia
        }
    }

    /**
     * Needs an attached activity; without one nothing, not even the EventCenter handlers, is
     * unregistered.
     */
    private fun unregisterReceivers() {
        if (activity == null) return
        callReceiver?.let {
            activity!!.unregisterReceiver(callReceiver)
            callReceiver = null
        }

        contactReceiver?.let {
            activity!!.unregisterReceiver(contactReceiver)
            contactReceiver = null
        }

        if (isGroupMode) {
            activity!!.unregisterReceiver(recentListReceiver)
        }

        // Removes every handler this screen registered with EventCenter.
        EventCenter.unregister(this)
    }

    /**
     * A null bitmap leaves the image untouched; isPhoto picks crop plus gradients for a photo or
     * centered drawing without gradients for initials.
     */
    private fun setContactImage(isPhoto: Boolean, bitmap: Bitmap?) {
        if (bitmap == null)
            return
        if (isPhoto) {
            contactImage.scaleType = ImageView.ScaleType.CENTER_CROP
            collapsingToolbarTopBackground.show()
            collapsingToolbarBottomBackground.show()
        } else {
            contactImage.scaleType = ImageView.ScaleType.CENTER
            collapsingToolbarTopBackground.hide()
            collapsingToolbarBottomBackground.hide()
        }
        contactImage.setImageBitmap(bitmap)
    }

    /**
     * Sets the header status from a presence state; any state other than 0 or 1 clears it.
     */
    private fun setContactStatus(state: Int, lastSeen: Long) {
        var status = ""
        // Example for state 0: lastSeen 120 gives a time two minutes before now; lastSeen -1
        // leaves the status empty.
        when (state) {
            // lastSeen holds the seconds elapsed since the contact was last online
            0 -> if (lastSeen != -1L) {
                val calendar = GregorianCalendar()
                calendar.time = Date(System.currentTimeMillis() - lastSeen * 1000L)
                status = DateTimeUtils.getFriendlyDateString(calendar, false)
            }
            1 -> status = resources.getString(R.string.online)
        }
        contactStatus.text = status
    }

    /**
     * Rebuilds numberEmailPairs from a ZangiContact's numbers, skipping null numbers; any other
     * argument leaves the previous list in place.
     */
    private fun loadNumberEmailPairs(contact: Any?) {
        if (contact is ZangiContact) {
            numberEmailPairs = ArrayList()
            for (number in contact.numbers) {
                if (number.number != null) {
                    numberEmailPairs?.add(kotlin.Pair(number.number, number.email))
                }
            }
        }
    }

    /**
     * All four buttons first follow isOnline, then two overrides apply.
     */
    private fun updateButtons(isOnline: Boolean) {
        setButtonsEnabled(isOnline)
        // The call button is forced on when some number is a phone number not flagged as email,
        // even if isOnline was false.
        if (hasEmailNumber()) {
            callButtonLayout.isEnabled = true
        }
        // Call-out is enabled only with a non-user number, CallAvailability reporting unavailable
        // and a chat-capable number, which also forces chat on; otherwise call-out is off even
        // when isOnline was true.
        if (hasNonZangiNumber() && !AvatarDefaults.CallAvailability.isAvailable() && canChatWithContact()) {
            zangiOutButtonLayout.isEnabled = true
            chatButtonLayout.isEnabled = true
        } else {
            zangiOutButtonLayout.isEnabled = false
        }
    }

    /**
     * True when the contact or the block record has at least one number not flagged isHaveEmail.
     */
    private fun canChatWithContact(): Boolean {
        val hasNumberWithoutEmail = contact?.numbers?.firstOrNull { !it.isHaveEmail } != null
        val hasNumberWithoutEmailInBlock = blockInfo?.numbers?.any { !it.isHaveEmail } ?: false
        return hasNumberWithoutEmail || hasNumberWithoutEmailInBlock
    }

    /**
     * Shows the user-only rows (group, chat background, shared media, block) for users and the
     * invite row for others; the create-contact row is hidden in both cases when a saved contact
     * resolves, otherwise left as it is.
     */
    private fun updateSectionVisibility(isZangiContact: Boolean) {
        // Resolved once here for the banner decision at the end.
        val contact = resolveContact()

        if (isZangiContact) {
            createGroupLayout.show()
            createGroupDivider.show()
            chatBackgroundLayout.show()
            chatBackgroundDivider.show()
            sharedMediaLayout.show()
            sharedMediaDivider.show()
            blockContactLayout.show()
            blockContactDivider.show()
            inviteToZangiLayout.hide()
            inviteToZangiDivider.hide()
            if (resolveContact() != null) {
                createNewContactLayout.hide()
                createNewContactDivider.hide()
            }
        } else {
            createGroupLayout.hide()
            createGroupDivider.hide()
            chatBackgroundLayout.hide()
            chatBackgroundDivider.hide()
            sharedMediaLayout.hide()
            sharedMediaDivider.hide()
            blockContactLayout.hide()
            blockContactDivider.hide()
            inviteToZangiLayout.show()
            inviteToZangiDivider.show()
            if (resolveContact() != null) {
                createNewContactLayout.hide()
                createNewContactDivider.hide()
            }
        }

        if (contact == null) {
            tvPhoneOrEmailNotInContacts.show()
        } else {
            tvPhoneOrEmailNotInContacts.hide()
        }
    }

    private fun setButtonsEnabled(enabled: Boolean) {
        callButtonLayout.isEnabled = enabled
        videoCallButtonLayout.isEnabled = enabled
        chatButtonLayout.isEnabled = enabled
        zangiOutButtonLayout.isEnabled = enabled
    }

    /**
     * Looks up the system contact by _ID and opens the platform editor for it; nothing happens
     * when the query returns no row.
     */
    private fun openEditContact(contactId: Long) {
        val cursor = ServiceRegistry.context?.contentResolver?.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + "=" + contactId, null, null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val lookupKey = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                val mIntent = Intent(Intent.ACTION_EDIT)
                val uri = android.content.ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, lookupKey)
                mIntent.data = uri
                // This extra asks the editor to return here after saving.
                mIntent.putExtra("finishActivityOnSaveCompleted", true)
                startActivity(mIntent)
            }
            // The cursor is closed whether or not a row was found.
            cursor.close()
        }
    }

    /**
     * Opens the add-contact flow for a recent number or a block record; with neither, it returns
     * after raising addContactRequested.
     */
    private fun onAddContactClick() {
        addContactRequested = true
        if (recentInfo == null && blockInfo == null) {
            return
        }
        if (recentInfo != null) {
            AbstractZangiActivity.startAddContactActivity(
                activity,
                recentInfo?.getNumber(),
                "",
                true
            )
        } else if (blockInfo != null) {
            // Collects each number's fullNumber, or its plain number when fullNumber is empty, for
            // the add-contact form.
            val contactNumbers = ArrayList<String>()
            var numbers = ArrayList<ZangiNumber>()
            if (blockInfo != null) {
                // For block records the flag is cleared, so the next setContactInfo does not
                // refresh the menu.
                addContactRequested = false
                if (blockInfo!!.numbers != null) {
                    numbers = blockInfo!!.numbers!! as ArrayList<ZangiNumber>
                    for (number in blockInfo!!.numbers!!) {
                        if (number.fullNumber.isNotEmpty()) {
                            contactNumbers.add(number.fullNumber)
                        } else if (number.number.isNotEmpty()) {
                            contactNumbers.add(number.number)
                        }
                    }
                }
                val addContactItem = AddContactItem(blockInfo?.name, null, contactNumbers, null, null, numbers, null,
                        DimensionUtils.getNumbersWidth(numbers, -1L, context, false), false)
                AddContact.openAddContact(addContactItem)
            }
            AbstractZangiActivity.startAddContactActivity(activity, true)
        } else {
            AbstractZangiActivity.startAddContactActivity(activity, blockInfo?.ppUri, blockInfo?.name, true)
        }
    }

    /**
     * One pair goes straight to callZangiNumber with its number; several open the invite bottom
     * sheet; none does nothing.
     */
    private fun onInviteClick() {
        showAllNumbers = false
        if (numberEmailPairs != null && !numberEmailPairs!!.isEmpty()) {
            if (numberEmailPairs!!.size == 1) {
                callZangiNumber(numberEmailPairs!![0].first)
            } else {
                val adapter = NumbersBottomSheetAdapter(activity, contact, NumbersBottomSheetAdapter.Mode.ALL, showAllNumbers)
                this.showNumbersBottomSheet(ContactAction.INVITE, resources.getText(R.string.invite_by_SMS) as String, adapter)
            }
        }
    }

    /**
     * Uses the contact, or a temporary contact with blockInfo's numbers and extId; without numbers
     * it returns.
     */
    private fun onCreateGroupClick() {
        val zangiContact = contact ?: run {
            blockInfo?.let {
                ZangiContact().apply {
                    numbers = it.numbers
                    extId = it.extId
                }
            }
        } ?: return
        if (zangiContact.numbers == null || zangiContact.numbers.isEmpty()) return

        // A single number opens group creation with the contact's extId.
        if (zangiContact.numbers != null && zangiContact.numbers.size == 1) {
            openGroupCreation(zangiContact.numbers[0].number, zangiContact.extId)
        } else {
            // With several numbers, exactly one user number skips the sheet and uses that number's
            // own contactExtId.
            val list = zangiContact.onlyZangiNumbersList
            if (list != null && list.isNotEmpty() && list.size == 1) {
                openGroupCreation(list[0].number, list[0].contactExtId)
                return
            }
            val createGroupListAdapter = NumbersBottomSheetAdapter(activity, zangiContact, NumbersBottomSheetAdapter.Mode.ALL, true)
            this.showNumbersBottomSheet(ContactAction.CREATE_GROUP, resources.getText(R.string.choose_number) as String, createGroupListAdapter)
        }
    }

    private var numbersLayout: LinearLayout? = null
    private val nameEndSizeDelegate = lazy { ViewUtils.dpToPx(22) }
    /**
     * Opens shared media for the contact's user numbers, converted to user names with the zip
     * code; numbers that give no user name are dropped. Nothing happens without a contact.
     */
    private fun openSharedMedia() {
        val tCountry: String = PhoneNumberUtils.getZipCode()
        if (contact != null) {
            val contactNumbers = contact?.onlyZangiNumbersList
            if (contactNumbers != null) {
                val numbers = contactNumbers.map { it.number }
                val listMapTo = numbers.mapNotNull {
                    PhoneNumberUtils.getUserNameFromNumber(it, tCountry, false)
                }
                val requestedNumers = listMapTo.toTypedArray()
                val intent = Intent(activity, SharedMediaActivity::class.java)
                intent.putExtra(AppConstants.userPhoneNumberForMediaKey, requestedNumers)
                startActivity(intent)
                // Makes onResume refresh the shared media count after returning.
                isLoaded = true
            }
        }
    }

    /**
     * Collects the contact's numbers as unique user names; while the row reads block_contact the
     * user picks which to block, otherwise all are unblocked.
     */
    private fun toggleBlockContact() {
        val numbers = ArrayList<String>()
        if (contact != null) {
            val tCountry = PhoneNumberUtils.getZipCode()
            contact!!.numbers.forEach {
                val numberUserName = PhoneNumberUtils.getUserNameFromNumber(it.number, tCountry, false)
                if (numberUserName != null && !numbers.contains(numberUserName)) {
                    numbers.add(numberUserName)
                }
            }
        }
        if (getRowTitle(blockContactLayout) == activity!!.getString(R.string.block_contact)) {
            showNumbersFor(numbers, getRowTitleView(blockContactLayout))
        } else {
            applyNumbers(numbers, getRowTitleView(blockContactLayout))
        }
    }

    /**
     * Request code 1001. A true return starts the call at once; otherwise the callback starts it
     * once permission is granted.
     */
    private fun checkCallPermission() {
        val isAlertShown = PermissionHelper.checkPermissions(activity, 1001, true, object : PermissionHelper.PermissionResultCallback {
            override fun onResult(permissionsList: ArrayList<Pair<String, Boolean>>, isPermissionGranted: Boolean) {
                if (isPermissionGranted) {
                    startCall()
                }
            }
        })
        if (isAlertShown) {
            startCall()
        }
    }

    /**
     * Request code 1009; a true return starts the video call immediately, otherwise the callback
     * does after a grant.
     */
    private fun checkVideoCallPermission() {
        val isAlertShown = PermissionHelper.checkPermissions(activity, 1009, true, object : PermissionHelper.PermissionResultCallback {
            override fun onResult(permissionsList: ArrayList<Pair<String, Boolean>>, isPermissionGranted: Boolean) {
                if (isPermissionGranted) {
                    startVideoCall()
                }
            }
        })
        if (isAlertShown) {
            startVideoCall()
        }
    }

    /**
     * Same request code and flow as the call-out check, ending in startFreeCall.
     */
    private fun checkFreeCallPermission() {
        val isAlertShown = PermissionHelper.checkPermissions(activity, 1001, true, object : PermissionHelper.PermissionResultCallback {
            override fun onResult(permissionsList: ArrayList<Pair<String, Boolean>>, isPermissionGranted: Boolean) {
                if (isPermissionGranted) {
                    startFreeCall()
                }
            }
        })
        if (isAlertShown) {
            startFreeCall()
        }
    }

    /**
     * Call-out: with one number/email pair, calls out directly and resets the block row when the
     * callback reports a block; with several, shows the call-out sheet. No pairs means nothing
     * starts.
     */
    private fun startCall() {
        showAllNumbers = false
        var contactToCall: ZangiContact? = contact
        // The temporary contact from blockInfo, named with its ppUri, only feeds the bottom sheet.
        if (contact == null || numberEmailPairs == null) {
            val block = blockInfo ?: return
            val anotherAttempt = ZangiContact()
            anotherAttempt.numbers = block.numbers
            anotherAttempt.extId = block.extId
            anotherAttempt.name = block.ppUri
            contactToCall = anotherAttempt
        }
        if (numberEmailPairs != null && !numberEmailPairs!!.isEmpty()) {
            if (numberEmailPairs!!.size == 1) {
                val number = numberEmailPairs?.get(0)?.first
                val zipcode = numberEmailPairs?.get(0)?.second
                ActivityLauncher.startCallOut(activity, number, zipcode, object : ConversationFragment.BooleanCallback {
                    override fun callback(isBlocked: Boolean) {
                        if (isBlocked) {
                            setRowText(blockContactLayout, R.string.block_contact)
                        }
                    }
                })
                return
            } else {
                val adapter = NumbersBottomSheetAdapter(activity, contactToCall,
                        NumbersBottomSheetAdapter.Mode.ALL, showAllNumbers)
                showNumbersBottomSheet(ContactAction.CALL_OUT, resources.getText(R.string.call_out) as String, adapter)
            }
        }
    }

    /**
     * Starts a conversation with the contact, or with a temporary contact built from blockInfo.
     */
    private fun startMessage() {
        showAllNumbers = true
        var contactToCall: ZangiContact? = contact
        if (contactToCall == null) {
            val block = blockInfo ?: return
            val anotherAttempt = ZangiContact()
            anotherAttempt.numbers = block.numbers
            anotherAttempt.extId = block.extId
            anotherAttempt.name = block.name
            contactToCall = anotherAttempt
        }

        val availableNumbers = contactToCall.onlyZangiNumbersList
        // When SMS is disabled and there is no user number, a warning dialog runs first; its
        // confirm button uses the screen's contact, not the temporary one.
        if (!CallAvailability.isSmsEnabled() && (availableNumbers == null || availableNumbers.isEmpty())) {
            DialogUtils.showAlertDialog(context, R.string.sms_warning,
                    R.string.sms_warning_message,
                    R.string.ok,
                    R.string.cancel,
                    DialogInterface.OnClickListener { dialog, whichButton ->
                        dialog.cancel()
                        val currContact = contact
                        if (currContact != null && currContact.numbers != null && currContact.numbers.size == 1) {
                            startConversation(contact!!.numbers[0].number, null, contact?.name, false, true)
                        } else {
                            val adapter = NumbersBottomSheetAdapter(activity, contact,
                                    NumbersBottomSheetAdapter.Mode.ALL, false)
                            showNumbersBottomSheet(ContactAction.MESSAGE, resources.getText(R.string.message_from_message) as String, adapter)
                        }
                    }, true)
        } else {
            if (availableNumbers.isEmpty()) {
                return
            }
            // One user number: a screen opened from a conversation just goes back; otherwise the
            // number, or one derived from its fullNumber when invalid, starts the conversation.
            // Several show the message sheet.
            if (availableNumbers.size == 1) {
                if (smsMessage != null) {
                    activity!!.onBackPressed()
                    return
                }
                if (PhoneNumberUtils.isValidNumber(availableNumbers[0].number)) {
                    startConversation(availableNumbers[0].number, null, contactToCall.name, false, false)
                } else {
                    val fullNumber = availableNumbers[0].fullNumber
                    val digits = PhoneNumberUtils.getNumberFromFullNumber(fullNumber)
                    val number = PhoneNumberUtils.getNumberFromFullNumber(digits)
                    startConversation(number, null, contactToCall.name, false, false)
                }
            } else {
                val adapter = NumbersBottomSheetAdapter(activity, contactToCall,
                        NumbersBottomSheetAdapter.Mode.ALL, showAllNumbers)
                showNumbersBottomSheet(ContactAction.MESSAGE, resources.getText(R.string.message_from_message) as String, adapter)
            }
        }
    }

    /**
     * The video call is abandoned when ActivityLauncher refuses to start a call.
     */
    private fun startVideoCall() {
        if (!ActivityLauncher.canStartCall(true)) {
            return
        }

        val message = resources.getText(R.string.video_call) as String
        startActionForNumbers(ContactAction.FREE_VIDEO_CALL, message)
    }

    private fun startFreeCall() {
        ActivityLauncher.canStartCall(false)

        val message = resources.getText(R.string.free_call) as String
        startActionForNumbers(ContactAction.FREE_CALL, message)
    }

    /**
     * One number: it is called directly, derived from its fullNumber when the plain number is
     * invalid. Several numbers: exactly one user number is called directly, otherwise the sheet
     * opens. Example: three numbers with one user number call that one.
     */
    private fun startActionForNumbers(action: ContactAction, message: String) {
        showAllNumbers = true
        var contactToCall: ZangiContact? = contact
        if (contactToCall == null) {
            val block = blockInfo ?: return
            val anotherAttempt = ZangiContact()
            anotherAttempt.numbers = block.numbers
            anotherAttempt.extId = block.extId
            contactToCall = anotherAttempt
        }
        // No numbers means no action.
        val numbers = contactToCall.numbers
        if (numbers == null || numbers.isEmpty()) {
            return
        }

        val currentCountry = PhoneNumberUtils.getZipCode()
        if (numbers.size == 1) {
            if (PhoneNumberUtils.isValidNumber(numbers[0].number)) {
                callNumber(numbers[0].number, currentCountry, numbers[0].email)
            } else {
                callNumber(PhoneNumberUtils.getNumberFromFullNumber(numbers[0].fullNumber), currentCountry, numbers[0].email)
            }
        } else {
            val availableNumbers = contactToCall.onlyZangiNumbersList
            if (availableNumbers == null || availableNumbers.isEmpty() ||
                    availableNumbers.size != 1) {
                val adapter = NumbersBottomSheetAdapter(activity, contactToCall,
                        NumbersBottomSheetAdapter.Mode.ALL, showAllNumbers)
                showNumbersBottomSheet(action, message, adapter)
                return
            }
            callNumber(availableNumbers[0].number, currentCountry, availableNumbers[0].email)
        }
    }

    /**
     * Marks the contact favorite through the favorite service, refreshes the favorites cache,
     * shows the menu's favorite item and hides the row; no contact means no change.
     */
    private fun addToFavorite() {
        if (contact == null) {
            return
        }
        NotificationEngine.getInstance().favoriteService.setFavorite(contact, 1)
        contact?.isFavorite = true
        ZangiEngine.getInstance().contactService.favoritesCache.refresh()
        if (menu != null) {
            val favoriteButton = menu!!.findItem(R.id.favorite_button)
            if (favoriteButton != null) {
                favoriteButton.isVisible = true
            }
        }
        ViewUtils.hideView(addToFavoriteLayout)
    }

    /**
     * Request code 1007; a true return opens the background chooser at once, otherwise the
     * callback opens it after a grant.
     */
    private fun checkFavoritePermission() {
        val isAlertShown = PermissionHelper.checkPermissions(activity,
                1007, true, object : PermissionHelper.PermissionResultCallback {
            override fun onResult(permissionsList: ArrayList<Pair<String, Boolean>>, isPermissionGranted: Boolean) {
                if (isPermissionGranted) {
                    chooseBackground()
                }
            }
        })
        if (isAlertShown) {
            chooseBackground()
        }
    }

    private val statusSizeDelegate = lazy { ViewUtils.dpToPx(18) }
    private val avatarDelegate = lazy { ViewUtils.dpToPx(80) }
    /**
     * A tap passes the tapped position's number and email from the adapter's zangiNumbers to
     * handleAction.
     */
    private fun showNumbersBottomSheet(action: ContactAction, title: String, adapter: NumbersBottomSheetAdapter) {
        val numbersDialog = ActionBottomSheet()
        numbersDialog.setItemClickListener(object : ItemClickListener2 {
            override fun onClick(pos: Int) {
                handleAction(action, adapter.zangiNumbers[pos].number, adapter.zangiNumbers[pos].email)
            }
        })
        numbersDialog.setAdapter(adapter)
        numbersDialog.setTitle(title)
        numbersDialog.show(activity!!.supportFragmentManager, "Numbers Bottom Sheet")
    }

    /**
     * Runs the chosen action for one number; an empty number is ignored.
     */
    private fun handleAction(action: ContactAction, number: String, email: String?) {
        if (TextUtils.isEmpty(number)) {
            return
        }
        when (action) {
            ContactAction.FREE_CALL -> {
                val zipCode = ZangiEngineUtils.getZipCode()
                callNumber(number, zipCode, email)
            }
            // Video and free call both end in callNumber with the zip code.
            ContactAction.FREE_VIDEO_CALL -> {
                val zipCode = ZangiEngineUtils.getZipCode()
                callNumber(number, zipCode, email)
            }
            ContactAction.MESSAGE -> {
                val formatNumber = ZangiEngineUtils.formatNumber(number, ZangiEngineUtils.getZipCode(), false)
                // Choosing the number of the conversation the screen came from simply goes back to
                // it.
                if (smsMessage != null && smsMessage?.conversationJid == formatNumber) {
                    activity!!.onBackPressed()
                    return
                }
                startConversation(number, null, if (contact?.name == null) null else contact!!.name, false, false)
            }
            // The callback resets the block row when the call reports a block.
            ContactAction.CALL_OUT -> {
                ActivityLauncher.call(activity, number, email, object : ConversationFragment.BooleanCallback { override fun callback(result: Boolean) {
                    if(result){
                        setRowText(blockContactLayout, R.string.block_contact)
                    }
                }});
            }
            ContactAction.CALL_BACK -> {
                callZangiNumber(number)
            }
            // Request code 1007; a true return opens the chooser at once, otherwise the callback
            // does after a grant.
            ContactAction.CHAT_BACKGROUND -> if (PermissionHelper.checkPermission(activity, 1007, true, object : PermissionHelper.PermissionResultCallback {
                        override fun onResult(permissions: ArrayList<Pair<String, Boolean>>?, result: Boolean) {
                            if (result) {
                                openChatBackground(number)
                            }
                        }
                    })) {
                openChatBackground(number);
            }
            ContactAction.ADD_TO_FAVORITE -> {
                setFavoriteState(number, true)
                val contact = contact
                // The row is hidden once no number of the contact is left unfavorited.
                if (!contact?.isAnyNotFavoriteNumber!!) {
                    ViewUtils.hide(addToFavoriteLayout)
                }
            }
            ContactAction.INVITE -> {
                sendInvitation(number)
            }
            ContactAction.CREATE_GROUP->{
                openGroupCreation(number, contact?.getExtId())
            }
            else -> {
            }
        }
    }

    /**
     * Several user numbers open the sheet; one valid user number opens the chooser, while an
     * invalid one shows an alert. A contact with user numbers returns here in every case, and only
     * otherwise the recent group's display number is used.
     */
    private fun chooseBackground() {
        showAllNumbers = true
        val contact = contact
        val recent = recentInfo
        val intent = Intent(activity, ScreenChooseBackground::class.java)
        if (contact != null && contact.onlyZangiNumbersList != null && !contact.onlyZangiNumbersList.isEmpty()) {
            if (contact.onlyZangiNumbersList.size > 1) {
                val adapter = NumbersBottomSheetAdapter(activity, contact, NumbersBottomSheetAdapter.Mode.ALL, showAllNumbers)
                showNumbersBottomSheet(ContactAction.CHAT_BACKGROUND, resources.getText(R.string.chat_bg) as String, adapter)
                return
            }
            if (contact.onlyZangiNumbersList.size == 1) {
                if (!ZangiEngineUtils.isValid(contact.onlyZangiNumbersList[0].number)) {
                    showAlert(activity, R.string.invalid_number)
                    return
                }
                intent.putExtra(AppConstants.NUMBER_EXTRA, contact.onlyZangiNumbersList[0].number)
                startActivity(intent)
            }
            return
        }
        if (recent != null && recent.displayNumber != null && recent.displayNumber.length > 0) {
            if (!ZangiEngineUtils.isValid(recentInfo?.displayNumber)) {
                showAlert(activity, R.string.invalid_number)
                return
            }
            intent.putExtra(AppConstants.NUMBER_EXTRA, recent.displayNumber)
            startActivity(intent)
        }
    }

    /**
     * Sets the favorite flag on every contact number that formats to the same value as
     * phoneNumber, saves the contact, posts ADD_FAVORITE with its extId and refreshes the list and
     * contacts cache. No contact means no change.
     */
    private fun setFavoriteState(phoneNumber: String, isFavorite: Boolean) {
        val contact = contact
        if (contact != null) {
            val list = contact.numbers
            val phoneNumbers = ArrayList<ZangiNumber>()
            for (model in list) {
                if (ZangiEngineUtils.formatNumber(model.number, ZangiEngineUtils.getZipCode(), false) == ZangiEngineUtils.formatNumber(phoneNumber, ZangiEngineUtils.getZipCode(), false)) {
                    phoneNumbers.add(model)
                }
            }
            for (model in phoneNumbers) {
                model.setFavorite(isFavorite)
            }

            Engine.getInstance().storageService.updateContact(contact, false)
            val ids = ArrayList<Int>()
            ids.add(contact.getExtId().toInt())
            EventBus.INSTANCE.post(EventBus.EventName.ADD_FAVORITE, ids)
            updateNumbers(contact.numbers)

            ZangiEngine.getInstance().contactService.contactsCache.refresh()
        }
    }

    /**
     * Unblocked numbers show the progress overlay and ask the server whether the number is a user;
     * blocked numbers are called through the callback that resets the block row.
     */
    fun callZangiNumber(zangiNumber:String){
        if(Engine.getInstance().blockContactService.getBlockedNumber(zangiNumber) == null){
            showProgressDialog()
            showProgressLayout(contentLayout, parentLayoutR, progressBar)
            // False means no server request started, so the overlay is hidden at once.
            val handleTime = checkNumberOnScreen(zangiNumber, contentLayout, view)
            if(!handleTime){
                hideProgressDialog()
            }
        }else{
            ActivityLauncher.call(activity, zangiNumber, object : ConversationFragment.BooleanCallback { override fun callback(result: Boolean) {
                if(result){
                    setRowText(blockContactLayout, R.string.block_contact)
                }
            }});
        }
    }

    /**
     * Creates the overlay and its progress bar only on the first call; progressBar is assigned
     * here, so callZangiNumber calls this before showProgressLayout reads it.
     */
    override fun showProgressDialog(){
        if(contentLayout == null){
            contentLayout = RelativeLayout(context)
            contentLayout?.layoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)

            progressBar = ProgressBar(context)
            val params = RelativeLayout.LayoutParams(ViewUtils.dpToPx(200), ViewUtils.dpToPx(7))
            params.addRule(RelativeLayout.END_OF)
            progressBar.layoutParams = params
            contentLayout?.addView(progressBar)
            parentLayoutR.addView(contentLayout)
        }

    }

    /**
     * Hides the overlay, re-enables the tab layout and shows the content column again.
     */
    override fun hideProgressDialog(){
        contentLayout?.let { ViewUtils.hide(it) }
        val tabLayout = HomeActivity.tabLayout
        tabLayout.isEnabled = true
        setViewVisible(parentLayoutV, true)
    }

    /**
     * Invalid numbers show an alert instead of opening the chooser.
     */
    private fun openChatBackground(zangiNumber: String){
        if (!ZangiEngineUtils.isValid(zangiNumber)) {
            showAlert(activity, R.string.invalid_number)
            return
        }
        val intent = Intent(activity, ScreenChooseBackground::class.java)
        intent.putExtra(AppConstants.NUMBER_EXTRA, zangiNumber)
        startActivity(intent)
    }

    /**
     * Checks the formatted number against the block list; unblocked numbers are called as given
     * and stored under a config key, blocked ones are called in their formatted form with the
     * callback that resets the block row.
     */
    private fun callNumber(number: String, zipCode: String, email: String?) {
        val formatNumber = ZangiEngineUtils.formatNumber(number, zipCode, true)
        if (Engine.getInstance().blockContactService.getBlockedNumber(formatNumber) == null) {
            ActivityLauncher.call(activity, number, email)
            Engine.getInstance().configService.putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true)
        } else {
            ActivityLauncher.call(activity, formatNumber, object : ConversationFragment.BooleanCallback { override fun callback(result: Boolean) {
                if(result){
                    setRowText(blockContactLayout, R.string.block_contact)
                }
            }});
        }
    }

    /**
     * On REGISTRATION_OK, requests fresh data for each user number of the contact and returns; any
     * other event requests an update for the contact's display number. Exceptions are logged.
     */
    fun onRegistrationEvent(args: ZangiRegistrationEventArgs) {
        // Raised on every event so the next setContactInfo refreshes the menu.
        addContactRequested = true
        try {
            Logger.d(logTag, "Main Signal Receive " + args.eventType + "!!!!!!!!!!")
            if (contact != null) {
                val contact = contact as ZangiContact
                when (args.eventType) {
                    ZangiRegistrationEventType.REGISTRATION_OK -> {
                        if (contact.getOnlyZangiNumbersList() != null && !contact.getOnlyZangiNumbersList().isEmpty()) {
                            val countryCode = ZangiEngineUtils.getZipCode()
                            val number = ZangiEngineUtils.getCountryCode()
                            val onlyZangiNumbersList = contact.getOnlyZangiNumbersList()
                            val formatNumbers = ArrayList<String?>(onlyZangiNumbersList.size)

                            for (numberModel in onlyZangiNumbersList) {
                                formatNumbers.add(ZangiEngineUtils.formatNumber(numberModel.number, countryCode, false))
                            }

                            // own number is skipped
                            for (num in formatNumbers) {
                                if (num != null && num.length > 0 && num != number) {
                                    Engine.getInstance().getContactsService().requestUpdate(num)
                                }

                            }
                        }
                        return
                    }
                    else -> {
                    }
                }
                val formatNumberStr = ZangiEngineUtils.formatNumber(this.contact?.displayNumber, ZangiEngineUtils.getZipCode(), false)
                Engine.getInstance().getContactsService().requestUpdate(formatNumberStr)
            }
        } catch (e: Exception) {
            // Errors from the requests are logged, not rethrown.
            Logger.d(logTag, "mSignallingBroadcastReceiver exception message " + e.message + "!!!!!!!!!!")
        }

    }
    private var inviteLayout: LinearLayout? = null
    private var host: ContactInfoHost? = null

    private val isRtl: Boolean by lazy { resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL }

    /**
     * Also the distance the app bar is shifted up after the first layout in onCreateView.
     */
    private val screenWidth: Int by lazy { resources.displayMetrics.widthPixels }

    private val screenHeight: Int by lazy { resources.displayMetrics.heightPixels }

    private val nameLayoutY: Float by lazy { ViewUtils.dpToPx(40).toFloat() }

    private val endOffset: Float by lazy { ViewUtils.dpToPx(16).toFloat() }

    private val titleStartX: Float by lazy { ViewUtils.dpToPx(72).toFloat() }

    private val titleEndX: Float by lazy { ViewUtils.dpToPx(16).toFloat() }

    // Width of the action buttons under the header
    private val titleMarginStart: Int by lazy { screenWidth / 4 }

    private val avatarMarginTop: Int by lazy { ViewUtils.dpToPx(24) }

    private val avatarStartY: Float by lazy { ViewUtils.dpToPx(56).toFloat() }

    private val avatarEndY: Float by lazy { ViewUtils.dpToPx(8).toFloat() }

    private val titleOffsetY: Float by lazy { ViewUtils.dpToPx(4).toFloat() }

    /**
     * Sizes in sp, converted to pixels: 16 for rows and the recent date, 14 for row values, 12 for
     * button labels.
     */
    private val textSize: Float by lazy { TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, resources.displayMetrics) }

    private val subtextSize: Float by lazy { TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, resources.displayMetrics) }

    private val buttonTextSize: Float by lazy { TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics) }

    private val minHeight: Int by lazy { ViewUtils.dpToPx(56) }

    // Header geometry under the names the offset listener reads
    private val startX get() = nameStatusMargin
    /**
     * Passed as the thumbnail size to every avatar load.
     */
    private val thumbnailSize get() = CONTACT_IMAGE_HEIGHT
    private val photoSize get() = CONTACT_TILE_AVATAR_SIZE
    /**
     * Collapse range from 227 dp down to 80 dp, in pixels.
     */
    private val collapseStart get() = contentHeight
    private val collapseEnd get() = collapsingOffset
    /**
     * Start and end are crossed on purpose: the scale factor goes from TEXT_SIZE_END /
     * TEXT_SIZE_START at percentage 0 to 1 at percentage 1.
     */
    private val startScale get() = TEXT_SIZE_END
    private val endScale get() = TEXT_SIZE_START
    private val startHeight get() = TEXT_VIEW_HEIGHT
    private val startWidth get() = TEXT_VIEW_WIDTH
    private val startOffsetY get() = TEXT_VIEW_Y
    private val nameStartX get() = TEXT_VIEW_X
    private val topMargin get() = avatarMarginTop
    private val nameStatusStartY get() = NAME_STATUS_LAYOUT_Y
    private val collapsingTopBackground get() = collapsingToolbarTopBackground
    private val collapsingBottomBackground get() = collapsingToolbarBottomBackground
    private var titleX: Float?
        get() = cachedOffset
        set(value) {
            cachedOffset = value
        }

    // Moves, fades and scales the header views while the app bar collapses
    private val offsetListener: AppBarLayout.OnOffsetChangedListener
        get() = object : AppBarLayout.OnOffsetChangedListener {
            // Worked example at 3 px per dp and a 1080 px image: the range is 681 to 240 px, so
            // animation starts below offset -399. At offset -619.5, percentage is (460.5 - 240) /
            // 441 = 0.5, the image alpha is 0.5, marginOffset is (24 - 16) dp × 0.5 = 4 dp, and in
            // LTR x = 16 dp + (60 - 16) dp × 0.5 = 38 dp.
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                var x = startX.toFloat()
                var yOffset = 0.0f
                val percentage: Float
                val scale: Float
                val marginOffset: Float

                // Above the range nothing moves: the else branch pins percentage and scale at 1
                // and margins at 0.
                if (thumbnailSize + verticalOffset < collapseStart) {
                    // percentage is 1 at the top of the range and 0 at its bottom.
                    percentage = (thumbnailSize + verticalOffset - collapseEnd) / (collapseStart.toFloat() - collapseEnd)
                    scale = (startScale + (endScale - startScale) * percentage) / endScale
                    // Width and height lost when scaling down from the start size; half of each is
                    // used to keep the shrinking name visually aligned.
                    val titleShift = startWidth * (1 - startScale / endScale)
                    val heightShift = startHeight * (1 - startScale / endScale)
                    yOffset = (heightShift - heightShift * percentage) / 2.0f + startOffsetY
                    val remaining = 1.0f - percentage
                    marginOffset = (topMargin - bottomMargin).toFloat() * remaining
                    // At percentage 1 this equals nameStartX, the same value the else branch
                    // assigns; the half-shift is added in RTL and subtracted otherwise.
                    titleX = if (isRtl) nameStartX + (titleShift - titleShift * percentage) / 2.0f else nameStartX - (titleShift - titleShift * percentage) / 2.0f
                    // x slides from startX at percentage 1 toward avatarSize as the header
                    // collapses, mirrored for RTL.
                    x = if (isRtl) startX - (avatarSize - startX) * remaining else startX + (avatarSize - startX) * remaining
                } else {
                    // titleX is only reset to nameStartX once the collapse branch has set it, so
                    // the name is not moved before the first collapse.
                    if (titleX != null) {
                        titleX = nameStartX
                    }
                    percentage = 1.0f
                    scale = 1.0f
                    marginOffset = 0.0f
                }

                titleX?.let {
                    this@ContactInfoScreen.contactName.x = it
                }
                // Without a status line the name drops by half the margin shift to stay vertically
                // centered.
                this@ContactInfoScreen.contactName.y = yOffset + if (contactStatus.text.isEmpty()) marginOffset.toInt() / 2 else 0

                // The image and both gradients fade out together as percentage goes to 0.
                this@ContactInfoScreen.contactImage.alpha = percentage
                this@ContactInfoScreen.collapsingTopBackground.alpha = percentage
                this@ContactInfoScreen.collapsingBottomBackground.alpha = percentage

                this@ContactInfoScreen.nameStatusLayout.x = x
                this@ContactInfoScreen.nameStatusLayout.y = marginOffset + nameStatusStartY

                this@ContactInfoScreen.contactName.scaleX = scale
                this@ContactInfoScreen.contactName.scaleY = scale
            }

        }

    /**
     * Styles a button a quarter of the screen wide and 70 dp tall with the icon above the label
     * and a selectable background; enabled text uses the call-button color and disabled text gray.
     */
    private fun styleButton(button: Button, drawableId: Int, textId: Int): Button {
        button.layoutParams = LinearLayout.LayoutParams(titleMarginStart, ViewUtils.dpToPx(70))
        val outValue = TypedValue()
        button.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        button.setBackgroundResource(outValue.resourceId)
        var drawable: Drawable

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            drawable = button.context.resources.getDrawable(drawableId, button.context.theme)
        else
            drawable = button.context.resources.getDrawable(drawableId)

        // Mutated so each button gets its own drawable state instead of one shared with other
        // users of the resource.
        drawable.mutate()

        button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
        // The first matching state wins: enabled picks the first color, not-enabled the second.
        val colorStateLists = arrayOfNulls<IntArray>(2)
        colorStateLists[0] = intArrayOf(android.R.attr.state_enabled)
        colorStateLists[1] = intArrayOf(-android.R.attr.state_enabled)

        val cl: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            cl = button.resources.getColor(R.color.contact_info_call_button_color, button.context.theme)
        else
            cl = ContextCompat.getColor(button.context, R.color.contact_info_call_button_color)

        val ot: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            ot = button.resources.getColor(R.color.color_gray, button.context.theme)
        else
            ot = ContextCompat.getColor(button.context, R.color.color_gray)

        val intArray = intArrayOf(cl, ot)

        button.setTextColor(ColorStateList(colorStateLists, intArray))
        button.text = button.context.resources.getText(textId)
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize)
        // Two lines minimum keeps the four buttons the same height when a label wraps.
        button.setMinLines(2)
        return button
    }

    // Builds a settings row: a title and, when requested, a value aligned to the end
    private fun styleRow(layout: LinearLayout, colorId: Int, textId: Int, showValue: Boolean = false, value: String = ""): LinearLayout {
        // Each row is 49 dp tall with 25 dp side margins; the title is child 0 and the optional
        // value child 1, which getRowTitle and getRowValueView depend on.
        layout.orientation = LinearLayout.HORIZONTAL
        layout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(49))
        (layout.layoutParams as LinearLayout.LayoutParams).setMargins(ViewUtils.dpToPx(25), 0, ViewUtils.dpToPx(25), 0)
        layout.gravity = Gravity.CENTER_VERTICAL
        layout.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)

        val title = TextView(layout.context)
        title.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        title.text = layout.resources.getString(textId)
        title.setTextColor(ContextCompat.getColor(layout.context, colorId))
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        layout.addView(title)

        if (showValue) {
            val valueView = TextView(layout.context)
            valueView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtextSize)
            valueView.gravity = Gravity.END
            valueView.text = value
            valueView.setTextColor(ContextCompat.getColor(layout.context, R.color.contact_info_call_button_color))
            layout.addView(valueView)
        }
        return layout
    }

    /**
     * Changes the title only, unlike setRowText.
     */
    private fun setRowTitle(layout: LinearLayout, textId: Int) {
        val child = layout.getChildAt(0)
        if (child is TextView) {
            child.setText(textId)
        }
    }

    /**
     * Null when the row has no TextView at index 0; getChildAt returns null for an index out of
     * range.
     */
    private fun getRowTitle(layout: LinearLayout): String? {
        val child = layout.getChildAt(0)
        if (child is TextView) {
            return child.text.toString()
        }
        return null
    }

    private fun getRowTitleView(layout: LinearLayout): TextView? {
        val child = layout.getChildAt(0)
        if (child is TextView) {
            return child
        }
        return null
    }

    /**
     * Null for rows built without a value view.
     */
    private fun getRowValueView(layout: LinearLayout): TextView? {
        val child = layout.getChildAt(1)
        if (child is TextView) {
            return child
        }
        return null
    }

    /**
     * Request code 2445: a returned USER_PHONE_NUMBER reloads the contact saved under that phone,
     * with the avatar reloaded.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            2445 -> if (data != null) {
                val phone = data.getStringExtra("com.x2one.flow.USER_PHONE_NUMBER")

                if (phone != null) {
                    setContactInfo(ContactService.getInstance().getContactByNumber(phone), blockInfo, recentInfo, true)
                }
            }
        }
    }

    /**
     * A number isZangiNumber accepts starts an app call with the raw and the normalized number;
     * any other starts a voice call for user items or an out call otherwise, and is stored under a
     * config key.
     */
    override fun onItemClick(item: ContactItem?) {
        val isZangi = PhoneNumberUtils.isZangiNumber(item?.number)
        // The raw number is passed on to the call screens with its normalized form.
        val number = PhoneNumberUtils.normalizeNumber(item?.number, PhoneNumberUtils.getCountryCode(), true)

        if (isZangi) {
            ActivityLauncher.startZangiCall(activity, item?.number, number, item?.name, true)

        } else {
            // Voice mode is set before either call path starts.
            ActivityLauncher.setVideoCall(false)
            if (item != null && item.isZangiUser) {
                ActivityLauncher.startCall(activity, item.number, item.name)
            } else {
                ActivityLauncher.startOutCall(activity, item?.number, item?.name)
            }

            Engine.getInstance().configService.putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", item?.number, true)
        }
    }

    /**
     * Offers copying the item's name, or its number when the name is empty; an item with neither
     * is ignored.
     */
    override fun onItemLongClick(item: ContactItem?) {
        if (item?.number == null && item?.name == null) {
            return
        }
        val builder = DialogUtils.getAlertDialogBuilder(context)
        builder.setCancelable(true)

        val title = if (TextUtils.isEmpty(item?.name)) item?.number else item?.name

        builder.setTitle(title)
        builder.setItems(arrayOf<CharSequence>(context!!.getString(R.string.copy_title_message))) { _, which ->
            when (which) {
                0 -> {
                    // Copy
                    val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                    val clip = ClipData.newPlainText("phone_number", title)
                    clipboard?.setPrimaryClip(clip)
                }
            }
        }
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        val window = dialog.window
        // The dialog width is set after show, once the window exists.
        window!!.setLayout(AppConstants.dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        DialogUtils.styleAlertDialog(dialog)
    }

    /**
     * Shows the call choice dialog only with a network connection, otherwise a toast.
     */
    override fun onItemCall(item: ContactItem?) {

        if (Engine.getInstance().networkService.isConnected()) {
            DialogUtils.showCallDialog(activity, this, item?.number, item?.name)
        } else {
            BaseScreenFragment.showToast(context, R.string.not_connected)
        }

    }

    /**
     * State 0 with a last activity gives a last-seen text, state 1 the online string; other states
     * and a last activity of -1 give null. Example: 3600 seconds gives one hour before now.
     */
    fun getNumberStatusText(number: ZangiNumber): String? {
        var statusString: String? = null
        when (number.status) {
            0 -> {
                if (number.lastActivity != -1L) {
                    val calendar = GregorianCalendar()
                    calendar.time = Date(System.currentTimeMillis() - number.lastActivity * 1000L)
                    statusString = DateFormatter.formatLastSeen(calendar, true)
                }
            }
            1 -> {
                statusString = context?.resources?.getString(R.string.online)
            }
        }

        return statusString
    }

    /**
     * Keeps the conversation bound between onViewCreated and onDestroyView and answers its mute
     * state.
     */
    private val companionRef = ConversationMuteRef()

    /**
     * Holds the conversation the screen was opened from and answers its mute state.
     */
    private inner class ConversationMuteRef {
        private var conversation: SmsConversation? = null

        fun bindSmsConversation(sms: SmsConversation?) {
            conversation = sms
        }

        fun unbind() {
            conversation = null
        }

        // The argument wins over the bound conversation; null when both are missing or no mute
        // record exists.
        fun getContactInfo(sms: SmsConversation?): MuteInfo? {
            val target = sms ?: conversation ?: return null
            val mute = getMuteService().getMute(target) ?: return null
            return MuteInfo(mute.muteType, mute.tillWhen)
        }
    }

    /**
     * Refreshes the recent snapshot that the UPDATE_RECENT_ITEM handler compares sizes against.
     */
    private val recentListReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            recentItems = getRecentService().getRecents(false)
        }
    }

    /**
     * Drops both cached bitmaps and AvatarManager's copy when the view is destroyed.
     */
    private fun clearCache() {
        avatarBitmap = null
        shownAvatarBitmap = null
        AvatarManager.setAvatarBitmap(null)
    }

    /**
     * Writes the mute text into the given view: "on" when not muted, "off" for a permanent mute in
     * a row (otherwise "on"), and the end time in short format for timed mutes. Returns when the
     * view or state is missing or the fragment is detached.
     */
    private fun applyMuteState(state: Mute.MuteType?, tillWhen: Long, textView: TextView?, isRow: Boolean) {
        if (textView == null || state == null || !isAdded) return
        val till = Calendar.getInstance()
        till.timeInMillis = tillWhen
        val time = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(till.time)
        textView.text = when (state) {
            Mute.MuteType.NOT_MUTED -> getString(R.string.on)
            Mute.MuteType.MUTED_FOREVER -> getString(if (isRow) R.string.off else R.string.on)
            else -> String.format(getString(R.string.mute_till_text), time)
        }
    }

    /**
     * Notification row: unmutes a muted conversation, else offers the mute periods.
     */
    private fun getContactInfoMessage(): LinearLayout? {
        val conversation = smsMessage ?: return null
        val muteService = getMuteService()
        val state = muteService.getMuteType(conversation)
        if (state != null && state != Mute.MuteType.NOT_MUTED) {
            muteService.muteConversation(conversation, Mute.MuteType.NOT_MUTED)
            return notificationLayout
        }
        // The first period of the array is left out, and the tapped index plus one is passed to
        // MuteType.fromValue; example: the third listed period gives fromValue(3).
        val periods = resources.getStringArray(R.array.mute_array)
        val builder = DialogUtils.getAlertDialogBuilder(activity)
        builder.setTitle(R.string.mute_button)
        builder.setItems(periods.copyOfRange(1, periods.size)) { _, which ->
            muteService.muteConversation(conversation, Mute.MuteType.fromValue(which + 1))
        }
        builder.create().show()
        return notificationLayout
    }

    /**
     * Presence from [from]: true when it is one of the shown numbers, which then takes the status
     * and last activity.
     */
    private fun isBlockedContact(contact: ZangiContact?, from: String?, status: Int, lastActivity: Long): Boolean {
        // Matches by normalized number or by fullNumber and updates every matching number, not
        // just the first; false when nothing matched or there are no numbers.
        val numbers = contact?.numbers ?: blockInfo?.numbers ?: return false
        var found = false
        for (number in numbers) {
            if (from != null && (from == PhoneNumberUtils.normalizeNumber(number.number) || from == number.fullNumber)) {
                number.status = status
                number.lastActivity = lastActivity
                found = true
            }
        }
        return found
    }

    /**
     * The positive button passes the current contact to onPositiveClick; a null contact makes it
     * use blockInfo's key.
     */
    private fun showAlertView(title: String?, message: String, negative: String, positive: String) {
        val builder = DialogUtils.getAlertDialogBuilder(context)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setNegativeButton(negative) { _, _ -> onNegativeClick() }
        builder.setPositiveButton(positive) { _, _ -> onPositiveClick(contact) }
        builder.create().show()
    }

    /**
     * Lets the user pick which numbers to block; the row then offers unblocking.
     */
    private fun showNumbersFor(numbers: ArrayList<String>, rowTitle: TextView?) {
        // All numbers start checked; confirming blocks the checked ones as users, and the row
        // flips to unblock only when at least one stayed checked. An empty list shows nothing.
        if (numbers.isEmpty()) return
        val checked = BooleanArray(numbers.size) { true }
        val builder = DialogUtils.getAlertDialogBuilder(context)
        builder.setTitle(R.string.block_contact)
        builder.setMultiChoiceItems(numbers.toTypedArray(), checked) { _, which, isChecked -> checked[which] = isChecked }
        builder.setNegativeButton(R.string.cancel_button, null)
        builder.setPositiveButton(R.string.block) { _, _ ->
            numbers.filterIndexed { i, _ -> checked[i] }.forEach { blockContact(it, true) }
            if (checked.any { it }) rowTitle?.setText(R.string.unblock_contact)
        }
        builder.create().show()
    }

    /**
     * Unblocks every number as a user and sets the row back to block.
     */
    private fun applyNumbers(numbers: ArrayList<String>, rowTitle: TextView?) {
        numbers.forEach { unBlockContact(it, true) }
        rowTitle?.setText(R.string.block_contact)
    }

    /**
     * Asks the server whether the number is an app user: a user is called, anyone else is invited
     * by SMS. False when no check could start.
     */
    private fun checkNumberOnScreen(number: String, content: RelativeLayout?, screen: View?): Boolean {
        // Returns true once the request is sent; the answer arrives later on the main thread.
        val service = ServiceRegistry.chatService ?: return false
        service.requestZangiNumbers(number, WeakReference(object : ZangiNumberListener {
            override fun responseZangiNumber(numbers: ArrayList<ZangiNumber>?) {
                ZangiApplication.getMainHandler().post {
                    // An answer after the view is gone or the fragment is detached is dropped,
                    // leaving the overlay as it was.
                    if (screen == null || !isAdded) return@post
                    hideProgressDialog()
                    // At least one valid entry means a user, which is called; otherwise an
                    // invitation is sent.
                    if (numbers != null && numbers.any { it.isValid }) {
                        callNumber(number, ZangiEngineUtils.getZipCode(), null)
                    } else {
                        sendInvitation(number)
                    }
                }
            }
        }))
        return true
    }

    /**
     * Shows the overlay in front, disables the tab layout and hides the content column until
     * hideProgressDialog.
     */
    private fun showProgressLayout(content: RelativeLayout?, parent: RelativeLayout, progress: ProgressBar) {
        progress.isIndeterminate = true
        content?.let { ViewUtils.show(it) }
        content?.bringToFront()
        HomeActivity.tabLayout?.isEnabled = false
        setViewVisible(parentLayoutV, false)
        parent.requestLayout()
    }

    private fun setViewVisible(view: View, visible: Boolean) {
        if (visible) ViewUtils.show(view) else ViewUtils.hide(view)
    }

    private fun initParentLayout(layout: LinearLayout) {
        layout.visibility = View.VISIBLE
    }

    /**
     * Loads the avatar by ppUriSuffix in the background and applies it on the UI thread with the
     * photo flag from the result; does nothing without a context.
     */
    private fun loadAvatar(contact: ZangiContact) {
        val context = context ?: return
        doAsync {
            val result = AvatarManager.loadAvatarOrInitials(contact, contact.ppUriSuffix, thumbnailSize, photoSize, context)
            avatarBitmap = result.first
            initialSync = result.second
            activity?.runOnUiThread { setContactImage(result.second, result.first) }
        }
    }

    /**
     * Reloads the screen's data for the given user name through AppDataLoader.
     */
    private fun loadContact(userName: String?) {
        AppDataLoader().getContactInfo(this, userName)
    }

    private fun showContactInfo() {
        contactHelper.refresh(true)
    }

    /**
     * Opens the contact picker for a new group with the number already chosen.
     */
    private fun openGroupCreation(number: String?, extId: Long?) {
        val intent = Intent()
        intent.putExtra("FOR_WHICH_SCREEN", ContactsTabFragment.ContactsScreenMode.GROUP_CHAT)
        intent.putExtra("KEY_SELECTED_NUMBER", number)
        // An unknown extId is passed as -1.
        intent.putExtra("com.x2one.flow.selectedcontactextid", extId ?: -1L)
        getScreenService().showScreen(ContactsTabFragment::class.java, intent, null, false)
    }

}
