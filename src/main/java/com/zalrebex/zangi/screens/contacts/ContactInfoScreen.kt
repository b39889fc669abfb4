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

class ContactInfoScreen : BaseScreenFragment(), ContactInfoAdapter.NumbersListener, ContactsListener, AlertScreen.AlertListener {
    companion object {
        /**
         * The weak reference does not keep a destroyed screen alive. Callers of getInstance() must
         * expect get() to return null.
         */
        private var instanceRef:WeakReference<ContactInfoScreen> = WeakReference<ContactInfoScreen>(null)

        fun getInstance(): WeakReference<ContactInfoScreen> {
            return instanceRef
        }
        fun setInstance(instance: WeakReference<ContactInfoScreen>) {
            this.instanceRef = instance
        }
    }

    private val logTag = ContactInfoScreen::class.java.canonicalName
    private var contentLayout: RelativeLayout? = null
    private lateinit var nameStatusLayout: LinearLayout
    private var showAllNumbers = true
    private var contactInfoLayout: LinearLayout? = null
    private var createNewContactLayout: LinearLayout? = null
    private var createGroupLayout: LinearLayout? = null
    private var addToFavoriteLayout: LinearLayout? = null
    private var blockContactLayout: LinearLayout? = null
    private var notificationLayout: LinearLayout? = null
    private var chatBackgroundLayout: LinearLayout? = null
    private var sharedMediaLayout: LinearLayout? = null
    private var callButtonLayout: Button? = null
    private var videoCallButtonLayout: Button? = null
    private var chatButtonLayout: Button? = null
    private var zangiOutButtonLayout: Button? = null
    private var contact: ZangiContact? = null
    private lateinit var contactName: TextView
    private var recentInfo: RecentGroup? = null
    private var smsMessage: SmsConversation? = null
    private var recentListDivider: View? = null
    private var contactListDivider: View? = null
    private var inviteToZangiDivider: View? = null
    private var createNewContactDivider: View? = null
    private var contactStatus: TextView? = null
    private var createGroupDivider: View? = null
    private var addToFavoriteDivider: View? = null
    private var chatBackgroundDivider: View? = null
    private var avatarPath: String = ""
    private var avatarBitmap: Bitmap? = null
    private var contactHelper: ContactInfoHost? = null
    private var progressBar: ProgressBar? = null
    /**
     * This is read once when the screen is created. Later changes to the constant do not affect a
     * screen that already exists.
     */
    private val isGroupMode = AppConstants.GROUP_MODE_ENABLED

    private var cachedOffset: Float? = null
    private var parentLayoutR: RelativeLayout? = null
    private var parentLayoutV: LinearLayout? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    private var appBarLayout: AppBarLayout? = null
    private var collapsingToolbar: CollapsingToolbarLayout? = null
    private var toolbar: Toolbar? = null
    private var collapsingListener: CollapsingToolbarLayout.a_2? = null
    private var scrollView: NestedScrollView? = null

    private var initialSync = true

    private var recentItems: List<RecentGroup>? = null
    private var recentOutgoingDate: TextView? = null
    private var blockInfo: ContactInfo? = null

    private var avatarImage: ImageView? = null
    private var collapsingToolbarTopBackground: View? = null
    private var collapsingToolbarBottomBackground: View? = null

    /**
     * The image is as tall as the screen is wide, which makes the header square. This throws if
     * first read before the fragment is attached. Because it is lazy, the value is kept after the
     * first read, even if the display changes later.
     */
    private val CONTACT_IMAGE_HEIGHT by lazy {
        val displayMetrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
        displayMetrics.widthPixels
    }
    /**
     * The distance the header can collapse is the image height minus the fixed content height. For
     * example, with a width of 1080 px and a contentHeight of 681 px, the offset is 399 px.
     */
    private val COLLAPSING_TOOLAR_OFFSET by lazy { CONTACT_IMAGE_HEIGHT - contentHeight }
    /**
     * These record the name view's starting geometry once, on first read. Before layout they would
     * be 0 and stay 0, so they must be read only after contactName has been measured and before it
     * is moved.
     */
    private val TEXT_VIEW_HEIGHT by lazy { contactName.height.toFloat() }
    private val TEXT_VIEW_WIDTH by lazy { contactName.width.toFloat() }
    private val TEXT_VIEW_X by lazy { contactName.x }
    private val TEXT_VIEW_Y by lazy { contactName.y }
    private val NAME_STATUS_LAYOUT_Y by lazy { nameStatusLayout.y }
    // A quarter of the image width without the side margins, at most 100dp
    private val COLL_BOTTOM_LENGTH by lazy {
        if ((CONTACT_IMAGE_HEIGHT - ViewUtils.dpToPx(32))/4 > ViewUtils.dpToPx(100)) ViewUtils.dpToPx(100) else (CONTACT_IMAGE_HEIGHT - ViewUtils.dpToPx(32))/4
    }

    private val STATUS_BAR_HEIGHT by lazy {
        var result = 0
        // getIdentifier returns 0 when the resource is missing. In that case the height stays 0
        // rather than failing.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        result
    }
    private val callOutTitleRes = ViewUtils.dpToPx(30)
    private val avatarSize = ViewUtils.dpToPx(60)


    private lateinit var recentAdapter: RecentInfoAdapter

    private val TEXT_SIZE_START by lazy { resources.getDimension(R.dimen.contact_info_contact_name_start_size) }
    private val TEXT_SIZE_END by lazy { resources.getDimension(R.dimen.contact_info_contact_name_end_size) }
    private val TEXT_SIZE_STATUS by lazy { resources.getDimension(R.dimen.contact_info_contact_status_size) }
    private val isRTL by lazy {
        val config = resources.configuration
        // layoutDirection exists only from API 17. Older devices are always treated as
        // left-to-right.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && config.layoutDirection == View.LAYOUT_DIRECTION_RTL
    }
    private val TEXT_SIZE_FUNCTIONAL_BUTTON by lazy { resources.getDimension(R.dimen.contact_info_functional_button_text_size) }
    private val TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY by lazy { resources.getDimension(R.dimen.contact_info_functional_button_property_text_size) }
    private val TEXT_SIZE_CALL_BUTTON by lazy { resources.getDimension(R.dimen.contact_info_call_button_text_size) }
    private val CONTACT_TILE_AVATAR_SIZE by lazy { resources.getDimension(R.dimen.contact_info_avatar_size).toInt() }
    private val NUMBER_LIST_ITEM_HEIGHT by lazy { resources.getDimension(R.dimen.contact_info_number_list_item_size).toInt() }

    private val collapsingOffset = ViewUtils.dpToPx(80)
    private val contentHeight = ViewUtils.dpToPx(227)
    private val bottomMargin = ViewUtils.dpToPx(18)
    private val dividerSpacing = ViewUtils.dpToPx(5)

    private var numbersAdapter: ContactInfoAdapter? = null
    private var numbersListView: ListView? = null
    private var addContactRequested = false
    private var isLoaded = false
    private var numberEmailPairs: ArrayList<Pair<String, String>>? = null
    private var blockContactDivider: View? = null
    private var blockChecked = false
    private var notificationDivider: View? = null
    private var sharedMediaDivider: View? = null
    private lateinit var recentCallsList: ArrayList<RecentEntry>
    private var avatarBitmap2: Bitmap? = null
    private var blockNumber: ZangiBlockNumber? = null
    private var callReceiver: BroadcastReceiver? = null
    private var contactReceiver: BroadcastReceiver? = null
    private var flagEnabled = false
    private var blockReceiver: BroadcastReceiver? = null
    private var menu: Menu? = null
    private var infoNumbersRecyclerView: RecyclerView? = null
    private var hasRecentCalls = false

    /**
     * Reading either property before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var alertDialog: AlertDialog
    lateinit var titleView: TextView

    /**
     * Runs at construction, before the fragment is attached and before any view exists. So this
     * block only gathers data and never touches layout.
     */
    init {
        TAG = logTag
        setScreenTab(ScreenTab.TAB_INFO_T)
        this.contact = AvatarManager.instance.getSelectedContact()
        recentInfo = AvatarManager.instance.getRecentContact()
        smsMessage = AvatarManager.instance.getCurrentSms()
        hasRecentCalls = AvatarManager.instance.getRemovedFromMap()
        blockInfo = AvatarManager.instance.getCurrentChat()
        // Every value above must be read from the shared AvatarManager before this reset, or the
        // screen opens with no contact, recent, SMS or block data.
        AvatarManager.instance.clearState()
        recentItems = getRecentService().getRecents(false)
        if (AvatarManager.instance.getAvatarBitmap() != null) {
            avatarBitmap2 = AvatarManager.instance.getAvatarBitmap()
        }
        // The helper gets the values captured above. It does not read AvatarManager again, because
        // that state has already been reset.
        contactHelper = ContactInfoHost(this, contact, blockInfo, recentInfo, hasRecentCalls)
    }

}
