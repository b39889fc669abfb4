package com.zalrebex.zangi.screens.contacts

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v4.content.ContextCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.adapter.ContactInfoAdapter
import com.zalrebex.zangi.adapter.RecentInfoAdapter
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.model.ContactInfo
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentEntry
import com.zalrebex.zangi.core.model.recent.RecentGroup
import com.zalrebex.zangi.core.services.impl.ServiceRegistry
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.dp2px
import com.zalrebex.zangi.hideView
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.helpers.ContactInfoHost
import com.zalrebex.zangi.screens.listeners.ContactsListener
import com.x2one.flow.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor
import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * Fragment showing one entry's details, built entirely in code. Exactly one of contact, recentInfo
 * or blockInfo is expected to be set, and the first non-null one in that order supplies the title
 * and the avatar.
 */
class ContactInfoScreen : BaseScreenFragment(), ContactInfoAdapter.NumbersListener, ContactsListener, AlertScreen.OnAlertListener {
    private val logTag: String? = ContactInfoScreen::class.java.canonicalName
    private lateinit var contactName: TextView

    private lateinit var nameStatusLayout: LinearLayout
    private lateinit var contactStatus: TextView
    private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout
    private lateinit var callButtonLayout: Button
    private lateinit var videoCallButtonLayout: Button
    private lateinit var chatButtonLayout: Button
    private lateinit var zangiOutButtonLayout: Button
    private lateinit var recentNumbersListView: ListView
    private var numbersAdapter: ContactInfoAdapter? = null
    private lateinit var recentAdapter: RecentInfoAdapter
    private lateinit var inviteToZangiLayout: LinearLayout
    private lateinit var createNewContactLayout: LinearLayout
    private lateinit var createGroupLayout: LinearLayout

    private lateinit var inviteToZangiDivider: View
    private lateinit var createNewContactDivider: View
    private lateinit var createGroupDivider: View
    private var avatarBitmap: Bitmap? = null

    private lateinit var notificationDivider: View

    private lateinit var notificationLayout: LinearLayout

    private lateinit var blockContactDivider: View

    private lateinit var blockContactLayout: LinearLayout

    private lateinit var infoNumbersRecyclerView: RecyclerView
    private var recentItems2: ArrayList<RecentEntry>? = null

    private lateinit var recentOutgoingDate: TextView
    private lateinit var addToFavoriteLayout: LinearLayout
    private lateinit var addToFavoriteDivider: View

    private lateinit var parentLayoutV: LinearLayout

    private lateinit var parentLayoutR: RelativeLayout
    lateinit var tvPhoneOrEmailNotInContacts: TextView
    private lateinit var sharedMediaLayout: LinearLayout
    private lateinit var sharedMediaDivider: View

    private lateinit var contactListDivider: View
    private lateinit var recentListDivider: View
    private lateinit var chatBackgroundLayout: LinearLayout
    private lateinit var chatBackgroundDivider: View
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var contactImage: ImageView
    private lateinit var collapsingToolbarTopBackground: View
    private lateinit var collapsingToolbarBottomBackground: View
    private lateinit var nameStatusLayoutParams: CollapsingToolbarLayout.LayoutParams
    private lateinit var toolbarLayout: Toolbar
    private var contactHelper: ContactInfoHost? = null
    private lateinit var nestedScrollView: NestedScrollView
    private var initialSync = true
    private var avatarPath: String? = null

    private val callOutTitleRes: Int = 16.dp2px()
    private val bottomMargin: Int = 16.dp2px()
    private lateinit var functionalButtonPropertySizeDelegate: Lazy<Int>

    private var contact: ZangiContact? = null
    private var recentInfo: RecentGroup? = null
    private var blockInfo: ContactInfo? = null

    companion object {
        var instance: WeakReference<ContactInfoScreen> = WeakReference(null)
    }

    private var avatarBitmap2: Bitmap? = null

    /**
     * Hierarchy: RelativeLayout > CoordinatorLayout > (AppBarLayout with a collapsing header, plus
     * a NestedScrollView holding one vertical LinearLayout of buttons, lists and rows). Row order
     * on screen follows the addView calls, not the order the rows are created.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The unchecked cast throws if the host is not an AppCompatActivity. setSupportActionBar
        // below depends on that host type.
        val parentActivity = activity as AppCompatActivity
        // Applied before any view is created, so every view built from this context picks up the
        // app bar overlay theme. The context is the host activity's, so the theme change reaches
        // beyond this fragment.
        context!!.setTheme(R.style.AppTheme_AppBarOverlay)
        parentLayoutR = RelativeLayout(context)
        parentLayoutR.layoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        parentLayoutR.setBackgroundColor(Color.WHITE)
        // Consumes touches so they do not fall through to whatever lies beneath this full-screen
        // layout.
        parentLayoutR.isClickable = true

        coordinatorLayout = CoordinatorLayout(context)
        coordinatorLayout.layoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        parentLayoutR.addView(coordinatorLayout)

        appBarLayout = AppBarLayout(context)
        appBarLayout.layoutParams = CoordinatorLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        coordinatorLayout.addView(appBarLayout)
        // Deferred until after the first layout pass, because the CoordinatorLayout resolves the
        // default AppBarLayout behavior only then. A negative offset equal to the display width
        // opens the screen with the header scrolled up by that amount.
        appBarLayout.post {
            if ((appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior != null) {
                ((appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior as AppBarLayout.Behavior).setTopAndBottomOffset(-getDisplayWidth())
            }
        }
        appBarLayout.addOnOffsetChangedListener(createOffsetListener())

        // Scroll flags are set after addView. Only then are the layout params the AppBarLayout
        // type the cast expects.
        collapsingToolbarLayout = CollapsingToolbarLayout(context)
        appBarLayout.addView(collapsingToolbarLayout)
        (collapsingToolbarLayout.layoutParams as AppBarLayout.LayoutParams).scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED

        contactImage = ImageView(context)
        val param = CollapsingToolbarLayout.LayoutParams(MATCH_PARENT, getFirstValue())
        param.collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
        contactImage.layoutParams = param
        contactImage.scaleType = ImageView.ScaleType.CENTER
        contactImage.setImageResource(R.drawable.ic_default_contact_avatar)
        contactImage.setBackgroundColor(ContextCompat.getColor(context!!, R.color.app_main_color))
        collapsingToolbarLayout.addView(contactImage)

        // The multiplier of 1.0 fully cancels the collapse offset, so this strip stays fixed at
        // the top while the header scrolls. Params are read after addView for the same cast reason
        // as above.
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
        val toolbarLayoutParams = CollapsingToolbarLayout.LayoutParams(MATCH_PARENT, 55.dp2px())
        // The toolbar is pinned, so it stays visible when the header collapses under
        // SCROLL_FLAG_EXIT_UNTIL_COLLAPSED.
        toolbarLayoutParams.collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN
        // Window.statusBarColor needs API 21. Only then is the toolbar pushed down by the status
        // bar height, so it sits below the colored bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
            activity!!.window.statusBarColor = ContextCompat.getColor(context!!, R.color.contact_info_status_bar_color)
            toolbarLayoutParams.setMargins(0, getStatusBarHeight(), 0, 0)
        }
        toolbarLayout.layoutParams = toolbarLayoutParams
        // Replaces the activity's action bar with this toolbar. The title is cleared, so only the
        // name block in the header shows the entry's name.
        parentActivity.setSupportActionBar(toolbarLayout)
        parentActivity.supportActionBar?.setDisplayShowHomeEnabled(true)
        parentActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Without this, the fragment receives no options menu callbacks for the new toolbar.
        setHasOptionsMenu(true)
        parentActivity.title = null
        collapsingToolbarLayout.addView(toolbarLayout)
        toolbarLayout.requestLayout()

        nameStatusLayout = LinearLayout(context)
        nameStatusLayout.orientation = LinearLayout.VERTICAL
        collapsingToolbarLayout.addView(nameStatusLayout)
        nameStatusLayoutParams = CollapsingToolbarLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        nameStatusLayoutParams.gravity = Gravity.BOTTOM
        // 16 dp on both sides and 16 dp at the bottom, converted to pixels once when the field is
        // initialized.
        nameStatusLayoutParams.setMargins(callOutTitleRes, 0, callOutTitleRes, bottomMargin)
        nameStatusLayout.layoutParams = nameStatusLayoutParams

        contactName = TextView(context)
        contactName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getAvatarStartY())
        contactName.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        contactName.maxLines = 1
        contactName.ellipsize = TextUtils.TruncateAt.END
        contactName.setTextColor(ContextCompat.getColor(context!!, R.color.color_white))
        contactName.layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        nameStatusLayout.addView(contactName)

        contactStatus = TextView(context)
        contactStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTitleOffsetY())
        contactStatus.text = ""
        contactStatus.maxLines = 1
        contactStatus.setTextColor(ContextCompat.getColor(context!!, R.color.color_white))
        contactStatus.layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        nameStatusLayout.addView(contactStatus)

        // NestedScrollView takes a non-null Context, hence the assertion.
        nestedScrollView = NestedScrollView(context!!)
        val scrollViewParam = CoordinatorLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        // Positions the scroll view below the app bar. It also feeds its scrolling to the app bar,
        // so dragging the content collapses the header.
        scrollViewParam.behavior = AppBarLayout.ScrollingViewBehavior()
        nestedScrollView.layoutParams = scrollViewParam
        nestedScrollView.clipToPadding = false
        coordinatorLayout.addView(nestedScrollView)
        nestedScrollView.requestLayout()

        parentLayoutV = LinearLayout(context)
        parentLayoutV.orientation = LinearLayout.VERTICAL
        parentLayoutV.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        // Stops children from taking focus. Otherwise the scroll view could jump to a focused list
        // when the content is laid out.
        parentLayoutV.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        nestedScrollView.addView(parentLayoutV)

        tvPhoneOrEmailNotInContacts = TextView(context)
        tvPhoneOrEmailNotInContacts.gravity = Gravity.CENTER
        tvPhoneOrEmailNotInContacts.textColor = ContextCompat.getColor(context!!, R.color.contact_info_call_button_color)
        tvPhoneOrEmailNotInContacts.text = getString(R.string.this_number_is_not_in_your_contacts)
        tvPhoneOrEmailNotInContacts.textSize = 12F
        tvPhoneOrEmailNotInContacts.typeface = Typeface.create("sans_serif_medium", Typeface.NORMAL)
        tvPhoneOrEmailNotInContacts.backgroundColor = ContextCompat.getColor(context!!, R.color.when_email_or_phone_is_not_in_contacts_bg)
        // The alert is shown with false when the returned text equals the localized block_contact
        // string, and with true for any other text.
        tvPhoneOrEmailNotInContacts.setOnClickListener {
            val title = setAvatarPath(getBlockContactLayout2())
            val str = activity!!.getString(R.string.block_contact)
            if (title == str) {
                showAlert(false)
            } else {
                showAlert(true)
            }
        }
        // The "not in your contacts" banner is visible only when resolveContact() returns null.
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
        // The add order below fixes the left-to-right order: call, video, chat, call out.
        callButtonLayout = styleButton(Button(context), R.drawable.contact_info_call_button_selector, R.string.free_call)
        videoCallButtonLayout = styleButton(Button(context), R.drawable.contact_info_video_button_selector, R.string.video_call)
        chatButtonLayout = styleButton(Button(context), R.drawable.contact_info_chat_button_selector, R.string.message_from_message)
        zangiOutButtonLayout = styleButton(Button(context), R.drawable.contact_info_zangiout_button_selector, R.string.call_out)
        callButtonLayout.setOnClickListener { onCallClick() }
        videoCallButtonLayout.setOnClickListener { onVideoCallClick() }
        chatButtonLayout.setOnClickListener { onChatClick() }
        zangiOutButtonLayout.setOnClickListener { onZangiOutClick() }
        buttonsLayout.addView(callButtonLayout)
        buttonsLayout.addView(videoCallButtonLayout)
        buttonsLayout.addView(chatButtonLayout)
        buttonsLayout.addView(zangiOutButtonLayout)

        recentOutgoingDate = TextView(context)
        // Added to the parent first, so its layout params are already LinearLayout.LayoutParams
        // when they are cast below.
        parentLayoutV.addView(recentOutgoingDate)
        recentOutgoingDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize())
        recentOutgoingDate.setTextColor(ContextCompat.getColor(context!!, R.color.color_black))
        (recentOutgoingDate.layoutParams as LinearLayout.LayoutParams).setMargins(25.dp2px(), 0, 25.dp2px(), 13.dp2px())
        // If creating the typeface throws, the error is logged and the view keeps its default
        // typeface.
        try {
            recentOutgoingDate.typeface = Typeface.create("sans_serif_medium", Typeface.NORMAL)
        } catch (ex: Exception) {
            Logger.e(logTag, "OS has bug in font")
        }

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
        // The height 1 is in pixels, not dp, so the divider stays one physical pixel thick on
        // every screen density.
        recentListDivider.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 1)
        (recentListDivider.layoutParams as LinearLayout.LayoutParams).setMargins(25.dp2px(), 0, 25.dp2px(), 0)
        recentListDivider.backgroundColor = ContextCompat.getColor(context!!, R.color.contact_info_divider_color)

        hideView(recentNumbersListView)
        hideView(recentListDivider)
        hideView(recentOutgoingDate)

        infoNumbersRecyclerView = RecyclerView(context)
        val manager = LinearLayoutManager(context)
        infoNumbersRecyclerView.layoutManager = manager
        // The outer NestedScrollView does all scrolling. With nested scrolling off, this list
        // never consumes scroll or fling events itself.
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

        // Rows are created here, but their on-screen order comes from the addView calls further
        // down. The notification row is created before the chat background row yet placed after
        // shared media.
        inviteToZangiLayout = addRow(LinearLayout(context), R.color.contact_info_call_button_color, R.string.invite_btn)
        createNewContactLayout = addRow(LinearLayout(context), R.color.contact_info_call_button_color, R.string.create_new_contact)
        createGroupLayout = addRow(LinearLayout(context), R.color.contact_info_call_button_color, R.string.create_group)
        addToFavoriteLayout = addRow(LinearLayout(context), R.color.contact_info_call_button_color, R.string.add_to_favorites)
        // The favorite row is hidden when there is no contact or it is already a favorite
        run {
            // For a contact that is not a favorite, the row is made visible only when the chat
            // service finds a match by extId. If there is no match, it keeps the visibility addRow
            // gave it.
            if (contact != null && !contact!!.isFavorite()) {
                val favoriteContact = ServiceRegistry.getChatService()?.getContactByExtId(contact!!.extId)
                if (favoriteContact != null) {
                    addToFavoriteLayout.visibility = View.VISIBLE
                }
            } else {
                addToFavoriteLayout.visibility = View.GONE
            }
        }
        // The notification and shared media rows carry a trailing value text, starting at "on" and
        // "0".
        notificationLayout = addRow(LinearLayout(context), R.color.color_black, R.string.notification_settings, true, resources.getString(R.string.on))
        chatBackgroundLayout = addRow(LinearLayout(context), R.color.color_black, R.string.chat_bg)
        sharedMediaLayout = addRow(LinearLayout(context), R.color.color_black, R.string.shared_media_text, true, "0")
        blockContactLayout = addRow(LinearLayout(context), R.color.contact_info_block_contact_color, R.string.block_contact)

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
        addToFavoriteLayout.setOnClickListener { onAddToFavoriteClick() }
        // Does nothing when getContactInfoMessage() returns null.
        notificationLayout.setOnClickListener { getContactInfoMessage()?.let { setAvatarPath(it) } }
        chatBackgroundLayout.setOnClickListener { onChatBackgroundClick() }
        sharedMediaLayout.setOnClickListener { onSharedMediaClick() }
        blockContactLayout.setOnClickListener { onBlockContactClick() }
        createNewContactLayout.setOnClickListener { onCreateNewContactClick() }
        // Set explicitly so the toolbar's overflow menu uses the popup overlay style rather than
        // the app bar overlay theme applied above.
        toolbarLayout.popupTheme = R.style.AppTheme_PopupOverlay
        recentItems2 = ArrayList()

        // Title precedence: the contact's name, otherwise the recent entry's display name or
        // number, otherwise the blocked entry's name or display number. Example: a recent entry
        // with an empty display name and the number "123" shows "123".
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

        // No source, or only empty values, falls back to the localized "unknown" text.
        if (TextUtils.isEmpty(avatarPath)) {
            avatarPath = resources.getText(R.string.unknown) as String
        }
        contactName.text = avatarPath

        // The avatar is read from AVATAR_DIR + key + "/avatar.png". The key is ppUriSuffix for a
        // contact, number for a recent entry and displayNumber for a blocked entry. decodeFile
        // returns null when the file is missing or cannot be decoded.
        if (contact != null) {
            avatarBitmap = BitmapFactory.decodeFile(StoragePaths.AVATAR_DIR + contact?.ppUriSuffix + "/" + "avatar" + ".png", BitmapFactory.Options())
        } else if (recentInfo != null) {
            avatarBitmap = BitmapFactory.decodeFile(StoragePaths.AVATAR_DIR + recentInfo?.number + "/" + "avatar" + ".png", BitmapFactory.Options())
        } else if (blockInfo != null) {
            avatarBitmap = BitmapFactory.decodeFile(StoragePaths.AVATAR_DIR + blockInfo?.displayNumber + "/" + "avatar" + ".png", BitmapFactory.Options())
        }
        // avatarBitmap2 keeps the first non-null bitmap for as long as this fragment instance
        // lives. Later decodes do not replace it.
        if (avatarBitmap != null) {
            if (avatarBitmap2 == null)
                avatarBitmap2 = avatarBitmap
        }
        if (avatarBitmap2 == null) {
            setContactImage(initialSync, avatarBitmap2)
        }

        // The weak reference keeps the static field from holding the fragment alive. Posting means
        // readers see the previous value until this view's first message-loop turn.
        parentLayoutR.post { ContactInfoScreen.instance = WeakReference<ContactInfoScreen>(this) }
        return parentLayoutR
    }
}
