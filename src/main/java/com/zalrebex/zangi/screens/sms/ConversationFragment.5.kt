package com.zalrebex.zangi.screens.sms

import android.animation.ObjectAnimator
import android.content.Intent
import android.support.design.widget.AppBarLayout
import android.support.v7.app.AppCompatActivity
import android.util.Pair
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.interfaces.AudioSource
import com.zalrebex.zangi.interfaces.MessageEventListener
import com.zalrebex.zangi.interfaces.ConversationUpdateListener
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.common.PermissionHelper
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.selection.SelectionListener
import com.zalrebex.zangi.mediabrowser.GalleryBrowserFragment
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.ConversationMenuState
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.MessageScreenListener
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.gifs.GiphyPreviewFragment
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.sms.gallery.GalleryFragment
import com.zalrebex.zangi.screens.widget.SearchToolbarView
import com.zalrebex.zangi.utils.DimensionUtils
import com.x2one.flow.R
import org.jetbrains.anko.backgroundColor
import java.lang.ref.WeakReference
import java.util.ArrayList

class ConversationFragment : BaseScreenFragment(), FilterableContactsAdapter.ItemSelectionListener, MessageEventListener, ConversationUpdateListener, SelectionListener.SelectionCallback, GalleryBrowserFragment.ThumbProvider, ConversationBottomSheet.Delegate, ConversationScreen.ConversationScreenDelegate, ConversationToolBar.Delegate, ExtendedBar.BarDelegate, ContactsTabFragment.ConversationToolbarListener, GiphyPreviewFragment.OnDestroyListener, MessageScreenListener, GalleryFragment.GalleryListener, VoiceRecordFragment.VoiceListener, SearchToolbarView.SearchListener {
    private var bottomLayout: RelativeLayout? = null
    private var toolBar: ConversationToolBar? = null
    private var optionsMenu: Menu? = null
    private var bottomAnimator: ObjectAnimator? = null
    private lateinit var bottomSheet: ConversationBottomSheet
    private var hasPendingAction = false
    private var appBarLayout: AppBarLayout? = null
    private var contactsFragment: ContactsTabFragment? = null
    private var bottomSheetShown = false
    private var extendedBar: ExtendedBar? = null
    private var arrowNavigator: ArrowNavigator? = null
    private var searchWidget: SearchToolbarView? = null
    private var isBlocked = false
    private var audioSource: AudioSource? = null
    private var isPaused = false
    private var conversationScreen: ConversationScreen? = null
    private var conversation: SmsConversation? = null
    private var hideCallActions = false
    lateinit private var touchListener: View.OnTouchListener
    lateinit private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener
    private var density = 0f
    private var maxSwipeDistance: Float = 0.toFloat()
    private var currentText: String? = null
    private var maxMessageLength = 0

    /**
     * Each entry's ordinal is used as a menu item id, so reordering or inserting entries changes
     * the ids that onOptionsItemSelected and setBottomSheetVisible match against.
     */
    enum class MenuId {
        CALL_MENU_ID, ADD_CONTACT_MENU_ID, SEARCH_MENU_ID, SHARED_MEDIA_MENU_ID, ARROW_UP_MENU_ID, ARROW_DOWN_MENU_ID
    }

    fun showMenuBottomSheet() {
        setDragEnabled(false)
        setMenuState(ConversationMenuState.MenuState.PROCESS)
        bottomSheet?.showMenuBottomView()
        // The finish callback and wake lock are cleared before the duration check, so both
        // branches below leave them released.
        getRecordService().setRecordFinishedCallback(null)
        releaseWakeLock()
        val time = getRecordService().getDuration(getRecordService().getRecordedFile())
        // A recording shorter than one second is discarded and dragging is re-enabled. Only longer
        // recordings keep the visualizer and the pending send state.
        if (DimensionUtils.toSeconds(time.toLong()) >= 1) {
            updateVisualizer()
            hideVisualizer()
            if (hasPendingAction) {
                bottomSheet?.sendTextContainer!!.visibility = View.VISIBLE
                bottomSheet?.menuBtnContainer?.visibility = View.INVISIBLE
            }
        } else {
            resetRecordingUi()
            bottomSheet?.fantasticGroup?.canDrag = true
        }
        // Runs for both short and kept recordings.
        bottomSheet?.fantasticGroup?.scaleDownMicLayout()
    }

    fun setBottomSheetVisible(state: Boolean) {
        // A conversation marked read leaves the menu untouched, whatever the requested state.
        if (conversation != null && conversation!!.isMarkedRead) {
            return
        }
        if (state) {
            // The lookup guards against adding a second add-contact item when this is called
            // repeatedly with true.
            if (optionsMenu?.findItem(MenuId.ADD_CONTACT_MENU_ID.ordinal) == null) {
                val item = optionsMenu?.add(0, MenuId.ADD_CONTACT_MENU_ID.ordinal, 0, getString(R.string.add_to_contacts))
                if (item != null) {
                    item.setIcon(R.drawable.invite_btn)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                }
            }
        } else {
            if (optionsMenu?.findItem(MenuId.ADD_CONTACT_MENU_ID.ordinal) != null) {
                optionsMenu?.removeItem(MenuId.ADD_CONTACT_MENU_ID.ordinal)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        if (id == android.R.id.home) {
            closeChildFragment()
        } else if (id == MenuId.CALL_MENU_ID.ordinal) {
            // callContact runs at once when requestPermission returns true, or later from the
            // callback when the result is granted. A denied result does nothing.
            if (PermissionHelper.requestPermission(activity, 1001, true, object : PermissionHelper.PermissionResultCallback {
                        override fun onResult(permissions: ArrayList<Pair<String, Boolean>>?, isGranted: Boolean) {
                            if (isGranted) {
                                callContact()
                            }
                        }
                    })) {
                callContact()
            }
        } else if (id == MenuId.SHARED_MEDIA_MENU_ID.ordinal) {
            val userPhoneForMedia = arrayOf(conversation!!.conversationJid)
            val intent = Intent(activity, SharedMediaActivity::class.java)
            intent.putExtra(AppConstants.userPhoneNumberForMediaKey, userPhoneForMedia)
            startActivity(intent)
        } else if (id == MenuId.ADD_CONTACT_MENU_ID.ordinal) {
            // Same pattern as the call item: add-contact opens either immediately or from the
            // callback once permission is granted.
            if (PermissionHelper.requestPermission(activity, 1010, true, object : PermissionHelper.PermissionResultCallback {
                        override fun onResult(permissions: ArrayList<Pair<String, Boolean>>?, isGranted: Boolean) {
                            if (isGranted) {
                                AbstractZangiActivity.startAddContactActivity(activity, getConversation()?.displayNumber, "")
                            }
                        }
                    })) {
                AbstractZangiActivity.startAddContactActivity(activity, conversation?.displayNumber, "")
            }
        } else if (id == MenuId.ARROW_UP_MENU_ID.ordinal) {
            arrowNavigator?.moveUp()
        } else if (id == MenuId.ARROW_DOWN_MENU_ID.ordinal) {
            arrowNavigator?.moveDown()
        } else if (id == MenuId.SEARCH_MENU_ID.ordinal) {
            isBlocked = true
            applySearchTheme()
            // The search widget is built once and reused. Later searches only re-enable and clear
            // its text.
            if (searchWidget == null) {
                searchWidget = SearchToolbarView(context!!)
                searchWidget?.setListener(this)
            }

            // The search view is handed to ConversationManager only while a host activity
            // reference exists. The search itself starts either way.
            if (ConversationManager.getHostActivityRef() != null) {
                searchWidget?.editText?.enableInput(true)
                searchWidget?.editText?.setText("")
                ConversationManager.setSearchView(searchWidget!!.layout)
            }
            startSearch()
            showSearchBar()
            resetBottomPanel()
            onSearchViewAttached(searchWidget?.editText)
        }
        // Every item, including unmatched ids, is reported as consumed.
        return true
    }


    /**
     * conversationScreen must already exist. The app bar id set here is what the content layout's
     * BELOW rule refers to, so it must be assigned before that rule is added.
     */
    fun createAppBar() {
        appBarLayout = AppBarLayout(context)
        appBarLayout?.id = R.id.conversation_appbar_id
        appBarLayout?.context?.setTheme(R.style.AppTheme_AppBarOverlay)
        appBarLayout?.backgroundColor = resources.getColor(R.color.app_main_color)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        appBarLayout?.layoutParams = params
        addToolbarContainer(appBarLayout!!)
        conversationScreen!!.addView(appBarLayout!!)
        val contentLayout = conversationScreen!!.getContentLayout()
        val rp = contentLayout!!.getLayoutParams() as RelativeLayout.LayoutParams
        rp.addRule(RelativeLayout.BELOW, R.id.conversation_appbar_id)
    }


    fun addToolbarContainer(appBarLayout: AppBarLayout) {
        bottomLayout = RelativeLayout(context)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        bottomLayout!!.layoutParams = params
        createToolBar()
        appBarLayout.addView(bottomLayout!!)
    }


    fun createToolBar() {
        toolBar = ConversationToolBar(context)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        toolBar?.layoutParams = params
        toolBar?.popupTheme = R.style.AppTheme_PopupOverlay
        toolBar?.setContentInsetsRelative(0, 0)
        toolBar?.setSubtitleTextAppearance(context, R.style.ToolbarSubtitleAppearance)
        toolBar?.setTitleTextAppearance(context, R.style.ToolbarTitleAppearance)
        // The toolbar holds the fragment only weakly, so it does not keep the fragment reachable.
        toolBar?.setDelegate(WeakReference(this))

        // The host activity must be an AppCompatActivity; the cast throws otherwise.
        val activity1 = activity as AppCompatActivity
        activity1.setSupportActionBar(toolBar)
        activity1.supportActionBar?.setDisplayShowHomeEnabled(true)
        activity1.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Without this the fragment does not receive onOptionsItemSelected for toolbar items.
        setHasOptionsMenu(true)
        // Status priority is group, then loaded, then self conversation, then the default. For a
        // group with 3 active members, the subtitle reads "3 " followed by the members text.
        if (conversation != null && conversation!!.hasGroupInfo()) {
            toolBar?.setOnlineStatus(ConversationToolBar.StatusType.GROUP, conversation?.groupInfo?.activeMembers?.size.toString() + " " + getString(R.string.members_lowercase_text))
        } else if (conversation != null && conversation!!.isLoaded) {
            toolBar?.setOnlineStatus(ConversationToolBar.StatusType.SYSTEM_MESSAGE, -1)
        } else if (conversation!!.isSelfConversation) {
            toolBar?.setOnlineStatus(ConversationToolBar.StatusType.PERSONAL, -1)
        } else {
            toolBar?.setOnlineStatus(ConversationToolBar.StatusType.TAB_FOR_INFO, -1)
        }
        bottomLayout!!.addView(toolBar!!)
    }

    @Synchronized private fun createConversationScreen() {
        conversationScreen = ConversationScreen(context!!, isPaused, bottomSheet)
        conversationScreen?.isClickable = true
        conversationScreen?.setDelegate(this)
        // -1 is MATCH_PARENT for both width and height.
        val params = RelativeLayout.LayoutParams(-1, -1)
        conversationScreen?.layoutParams = params
    }


    private fun setupBottomSheet() {
        val ctx = context
        // With no context, bottomSheet stays unassigned, and any later read of this lateinit
        // property throws UninitializedPropertyAccessException.
        if (ctx != null) {
            bottomSheet = ConversationBottomSheet(ctx, isPaused)
            bottomSheet?.setOutgoingSMS(hideCallActions)
            bottomSheet?.setDelegate(WeakReference(this))
            if (AppConstants.preloadEnabled) {
                getContactService().preload()
            }
        }
    }

    enum class KeyboardAction {
        OPEN_KEYBOARD, OPEN_EMOTIONS, CLOSE
    }

    enum class AttachmentType {
        EMOTIONS, GALLERY, CAMERA, LOCATION, CONTACT, FILE_TRANSFER, VOICE_RECORD, KEYBOARD, HIDE_ALL
    }

    /**
     * The codes do not follow declaration order: INFO_BUTTON is 2 and FORWARD_BUTTON is 3. Use
     * code, not ordinal, wherever the number matters.
     */
    enum class MessageAction(val code: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5)
    }

    enum class BottomSheetAction {
        NONE, SHOW, HIDE, DO_NOTHING, OPEN_KEYBOARD
    }
}
