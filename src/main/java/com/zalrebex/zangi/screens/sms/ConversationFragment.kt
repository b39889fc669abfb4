package com.zalrebex.zangi.screens.sms

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Rect
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.support.design.widget.AppBarLayout
import android.support.v4.app.Fragment
import android.text.Spannable
import android.text.SpannableString
import android.util.Pair
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.ZangiMainApplication
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.enums.InputState
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.impl.MessageService
import com.zalrebex.zangi.interfaces.ClickCallback
import com.zalrebex.zangi.interfaces.ConversationCallback
import com.zalrebex.zangi.interfaces.ConversationListenerA
import com.zalrebex.zangi.interfaces.ConversationListenerB
import com.zalrebex.zangi.interfaces.ConversationPresenter
import com.zalrebex.zangi.mediabrowser.GalleryBrowserFragment
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationMenuState
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.MessageScreenListener
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.gifs.GiphyPreviewFragment
import com.zalrebex.zangi.screens.sms.gallery.GalleryFragment
import com.zalrebex.zangi.screens.widget.SearchToolbarView
import com.zalrebex.zangi.search.SearchController
import com.zalrebex.zangi.utils.DimensionUtils
import com.zalrebex.zangi.utils.HtmlSpanUtils
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.Timer

class ConversationFragment : BaseScreenFragment(), FilterableContactsAdapter.ItemSelectionListener, ConversationListenerA,
    ConversationListenerB, SearchController.SearchListener, GalleryBrowserFragment.ThumbProvider,
    ConversationBottomSheet.BottomBarDelegate, ConversationScreen.ConversationScreenDelegate,
    ConversationToolBar.ConversationToolbarListener, ExtendedBar.BarDelegate, ContactsTabFragment.ContactClickListener,
    GiphyPreviewFragment.OnDestroyListener, MessageScreenListener, GalleryFragment.KeyboardAction,
    ConversationActionsView.Listener, SearchToolbarView.SearchListener {

    private var isSearchActive: Boolean = false
    private var isKeyboardVisible: Boolean = false
    private var lastClickTime = 0L
    private var currentText: String? = ""
    private var searchController: SearchController? = null
    private var bottomLayout: RelativeLayout? = null
    private var toolBar: ConversationToolBar? = null
    private var optionsMenu: Menu? = null
    private var searchMenuItem: MenuItem? = null
    private var menuItem: MenuItem? = null
    private var isSearchMode = false
    private var isContactFilterShown = false
    private var mediaBrowser: GalleryBrowserFragment? = null
    private var countDownTimer: CountDownTimer? = null
    private var loadingAnimation: LottieAnimationView? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var searchAnimator: ObjectAnimator? = null
    private lateinit var bottomSheet: ConversationBottomSheet
    private var hasPendingAction = false
    private var keyboardState: KeyboardAction? = null
    private var contactsPresenter: ConversationPresenter? = null
    private var isKeyboardOpen: Boolean = false
    private var gifPanelOpen: Boolean = true
    private var keyboardHeight: Int = 0
    private var scrollOffset: Float = 0F
    private var dragOffset: Float = 0F
    private var isGroupLoading = false
    private var refreshTimer: Timer? = null
    private var appBarLayout: AppBarLayout? = null
    private lateinit var conversationAdapter: ConversationAdapter
    private var anchorView: View? = null
    private var contactFilterActive = false
    private var contactsFragment: ContactsTabFragment? = null
    private var attachmentType: AttachmentType? = null
    private var bottomSheetShown: Boolean = false
    private var pendingMode: Int = 0
    private var extendedBar: ExtendedBar? = null
    private var arrowNavigator: ArrowNavigator? = null
    private var inputMode = InputState.MESSAGE
    private var searchWidget: SearchToolbarView? = null
    private var isBlocked = false
    private var fromPrefix: Spannable = SpannableString("From: ")
    private var highlightSpan: Spannable? = null
    private var isGroupChat: Boolean = false
    private var lastMessageId: Long = -1L
    private var pendingMessageId: Long? = null
    private var searchLayoutOffset: Int = -1
    private var isFirstLayout: Boolean = true
    private var recordTrigger = ConversationMenuState.ButtonsState.NONE
    private var nameAndNumber: Pair<String, String>? = null
    private var contactId: Long? = null
    private var menuState: ConversationMenuState? = null
    private var conversationCallback: ConversationCallback? = null
    val logTag: String = "ConversationView"
    var conversationScreen: ConversationScreen? = null
    var conversation: Conversation? = null
    private var messageService: MessageService? = null
    private var contactsAdapter: FilterableContactsAdapter? = null
    private var activePanelFragment: Fragment? = null
    private var isResumed: Boolean = false
    private var isEmptyActivity: Boolean = false
    private var draftEnabled: Boolean = false
    private var hideCallActions: Boolean = false
    private var searchMenuItem2: MenuItem? = null
    private var searchMenuItem3: MenuItem? = null
    private var isContactFilter: Boolean = false
    private var isFirstOpen: Boolean = true
    private val withoutMsgIdKey: String = "withoutMsgId"
    private val keyboardHeightMode: Int = 1001
    private val containerId: Int = 1002
    private val hiddenHeightMode: Int = 1003
    private var chatSoundSetting: Int = -1
    private var recordState = ConversationMenuState.MenuState.NONE
    private val fileRequestCode = 777
    /**
     * A LinkedHashMap keeps captions in insertion order.
     */
    private val imageCaptions: MutableMap<ImageView, String> = LinkedHashMap()
    private val countLimit: Int = 3

    private val touchListener = View.OnTouchListener { v, event ->
        if (event.action == MotionEvent.ACTION_DOWN) {
            switchPanel(conversationScreen?.bottomViewContainer, AttachmentType.KEYBOARD)
            bottomSheet.setKeyboardIsOpen(true)
            v.isFocusableInTouchMode = true
            v.requestFocus()
        }
        // Returning false lets the view still handle the touch itself after the keyboard panel is
        // switched in.
        false
    }

    private val dateSetListener = DatePickerDialog.OnDateSetListener { datePicker, _, _, _ ->
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, datePicker.year)
        calendar.set(Calendar.MONTH, datePicker.month)
        calendar.set(Calendar.DAY_OF_MONTH, datePicker.dayOfMonth)
        // Only the date fields are replaced, so the stored millis keep the current time of day.
        // DatePicker and Calendar both use zero-based months, so the month passes through
        // unchanged.
        contactId = calendar.timeInMillis
        if (arrowNavigator != null) {
            arrowNavigator?.search(contactId.toString(), true, nameAndNumber)
        }
    }

    private val searchDialogCancelListener = DialogInterface.OnCancelListener {
        val layout = bottomSheet._bottomSearchView
        if (layout != null) {
            ViewUtils.show(layout)
        }
        inputMode = InputState.MESSAGE
    }

    /**
     * Hides the bottom search view while the dialog is up; the cancel listener shows it again and
     * returns input to MESSAGE.
     */
    private val searchDialogShowListener = DialogInterface.OnShowListener {
        val layout = bottomSheet._bottomSearchView
        if (layout != null) {
            ViewUtils.hide(layout)
        }
        // The keyboard is requested 300 ms after the dialog is shown.
        ZangiMainApplication.getMainHandler().postDelayed({
            showKeyboard(searchWidget?.editText)
        }, 300L)
    }

    // Measures the soft keyboard from the visible display frame of the window
    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        // Layout callbacks can still arrive after the fragment is detached, and the code below
        // dereferences the activity and screen.
        if (!isAdded) {
            return@OnGlobalLayoutListener
        }
        val rect = Rect()
        conversationScreen?.getWindowVisibleDisplayFrame(rect)
        if (activity != null) {
            val rootView = conversationScreen!!.rootView
            // With a 2000 px root view, a visible frame ending at 1100 px and a 100 px navigation
            // bar, the keyboard height comes out as 2000 - 1100 - 100 = 800 px.
            val heightDiff = rootView.height - rect.bottom
            val keyboardHeightPx = heightDiff - getNavigationBarHeight(activity!!.windowManager)
            // Differences under 150 dp are not treated as a keyboard, so the navigation bar or
            // small insets never count as one.
            if (keyboardHeightPx >= DimensionUtils.dpToPx(150)) {
                isKeyboardOpen = true
                // The height is reapplied only when it changes, so repeated layout passes with the
                // same keyboard height do nothing.
                if (keyboardHeightPx != keyboardHeight) {
                    keyboardHeight = keyboardHeightPx
                    applyKeyboardHeight(keyboardHeight)
                    Logger.d(logTag, "KEYBOARD HEIGHT = $keyboardHeightPx")
                }
            }
            // The keyboard panel is switched to HIDE_ALL only when the measured height is exactly
            // zero; heights between zero and the 150 dp threshold leave the panel state unchanged.
            if (keyboardHeightPx == 0 && gifPanelOpen && attachmentType == AttachmentType.KEYBOARD) {
                switchPanel(conversationScreen?.bottomViewContainer, AttachmentType.HIDE_ALL)
            }
            if (gifPanelOpen) {
                updatePanelHeight()
            }
        }
    }

    private val uiHandler = object : Handler(Looper.getMainLooper()) {}

    private val backKeyListener = View.OnKeyListener { _, keyCode, _ ->
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress()
            return@OnKeyListener true
        }
        false
    }

    /**
     * Converted from dp once, when the fragment is constructed.
     */
    private val smallOffset: Float = ViewUtils.dpToPx(20)
    private val largeOffset: Float = ViewUtils.dpToPx(30)

    private val hideSearchHandler = Handler(Looper.getMainLooper())

    /**
     * Slides the search layout back to its resting position; it is hidden at the end only while
     * the contact filter is active.
     */
    private val hideSearchRunnable = Runnable {
        conversationScreen?.searchLayout?.animate()?.setDuration(100L)?.translationY(0.0F)?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                if (contactFilterActive) {
                    conversationScreen?.searchLayout?.visibility = View.GONE
                    conversationScreen?.contactFilterListView?.visibility = View.GONE
                }
            }
        })
    }

    private val showSearchHandler = Handler(Looper.getMainLooper())

    private val showSearchRunnable = Runnable {
        conversationScreen?.searchLayout?.clearAnimation()
        // Any running hide animation is cancelled before the layout is made visible, so its end
        // callback cannot set it back to GONE afterwards.
        conversationScreen?.searchLayout?.animate()?.cancel()
        val isGroup = if (conversation != null) conversation!!.isGroup() else false
        // Searching by contact is offered only in group conversations.
        if (isGroup) {
            conversationScreen?.searchByContactLayout?.visibility = View.VISIBLE
        } else {
            conversationScreen?.searchByContactLayout?.visibility = View.GONE
        }
        // The offset stays -1 until the search layout is first shown.
        searchLayoutOffset = HtmlSpanUtils.getToolbarHeight(context)
        conversationScreen?.searchLayout?.visibility = View.VISIBLE
        // Clearing the listener drops the one set by the hide animation; the layout slides down by
        // the toolbar height.
        conversationScreen?.searchLayout?.animate()?.setDuration(150L)?.translationY(searchLayoutOffset.toFloat())?.setListener(null)
    }

    private val clickCallback = object : ClickCallback {
        override fun onClick(o: Any) {
            handleClickObject(o)
            Logger.d(logTag, "ClickCallBacksObj = $o")
        }
    }

    /**
     * Codes are not in declaration order (INFO is 2, FORWARD is 3), so use getCode() rather than
     * the ordinal.
     */
    enum class MessageMenuButton(private val code: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5);

        fun getCode(): Int = code
    }

    interface BooleanCallback {
        fun callback(callback: Boolean)
    }

    private enum class PanelAction {
        NONE,
        SHOW,
        HIDE,
        DO_NOTHING,
        OPEN_KEYBOARD
    }

    private enum class AttachmentType {
        EMOTIONS,
        GALLERY,
        CAMERA,
        LOCATION,
        CONTACT,
        FILE_TRANSFER,
        VOICE_RECORD,
        KEYBOARD,
        HIDE_ALL
    }

    enum class KeyboardAction {
        OPEN_KEYBOARD,
        OPEN_EMOTIONS,
        CLOSE
    }

    enum class MenuId {
        CALL_MENU_ID,
        ADD_CONTACT_MENU_ID,
        SEARCH_MENU_ID,
        SHARED_MEDIA_MENU_ID,
        ARROW_UP_MENU_ID,
        ARROW_DOWN_MENU_ID
    }

    companion object

}
