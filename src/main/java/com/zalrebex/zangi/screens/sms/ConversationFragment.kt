/*
 * Runs one chat screen. It assembles a ConversationScreen around a ConversationBottomSheet input
 * bar, an app bar holding a ConversationToolBar (swapped for an ExtendedBar while messages are
 * selected), and a child SelectionListener list fed by a ConversationAdapter. onCreateView builds
 * these in a fixed order, registers a ConversationPresenter with the engine's messaging service
 * and loads the first page of messages; messaging and registration callbacks move to the main
 * thread before touching the adapter or toolbar. Everything under the input goes through
 * showPanel, which keeps one child fragment per panel type, remembers the last type in
 * attachmentType and animates the container, while a global layout listener measures the keyboard
 * so panels take its height. Voice messages follow the fantasticGroup gestures and the record
 * service, with recordState moving between NONE, LOCK and PROCESS and gating input, menus and
 * sending; in-chat search runs a SearchHelper in text, member or date mode.
 */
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
import com.zalrebex.zangi.core.services.impl.MessageService
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.interfaces.ConversationListenerA
import com.zalrebex.zangi.interfaces.ConversationListenerB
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
import com.zalrebex.zangi.utils.DimensionUtils
import com.zalrebex.zangi.utils.HtmlSpanUtils
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.Timer
import android.os.Build
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.signal.SignalState
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.ConversationPresenter
import com.zalrebex.zangi.screens.EmptyActivity
import com.zalrebex.zangi.selection.SelectionListener
import com.x2one.flow.R
import java.lang.ref.WeakReference
import android.content.pm.ActivityInfo
import android.os.AsyncTask
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.model.sms.ConversationMember
import com.zalrebex.zangi.screens.phone.CallState
import java.util.TimerTask
import android.content.Intent
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.common.EventCenter
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo
import com.zalrebex.zangi.core.services.impl.ServiceRegistry
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.services.ServiceCallback
import com.zalrebex.zangi.core.services.impl.ProfileNames
import com.zalrebex.zangi.interfaces.AudioSource
import com.zalrebex.zangi.record.impl.RecordStates
import java.util.HashMap
import android.support.v7.app.AppCompatActivity
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.core.common.PermissionHelper
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import org.jetbrains.anko.backgroundColor
import java.util.ArrayList
import android.content.res.Resources
import android.os.SystemClock
import android.text.TextUtils
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.call.CallHelper
import com.zalrebex.zangi.core.common.AppState
import com.zalrebex.zangi.core.common.NumberUtils
import com.zalrebex.zangi.core.signal.CallingSignal
import com.zalrebex.zangi.screens.BaseFragmentActivitySingle
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.GroupMembersActivity
import com.zalrebex.zangi.core.model.recent.RecentGroup
import com.zalrebex.zangi.recorder.audio.AudioRecorder
import java.io.Serializable
import com.zalrebex.zangi.AvatarManager
import com.zalrebex.zangi.core.common.AvatarDefaults
import com.zalrebex.zangi.core.events.RegistrationEventType
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs
import com.zalrebex.zangi.core.model.sms.InstantMessage
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.BadgeManager
import com.zalrebex.zangi.core.services.impl.ConnectionService
import com.zalrebex.zangi.utils.DialogUtils
import android.net.Uri
import com.zalrebex.zangi.core.util.GiphyResult
import com.zalrebex.zangi.screens.sms.gallery.GalleryManager
import android.graphics.Color
import android.text.style.ForegroundColorSpan
import android.view.inputmethod.InputMethodManager
import android.support.v4.app.FragmentManager
import android.text.SpannableStringBuilder
import com.zalrebex.zangi.adapter.BottomSheetAdapter
import com.zalrebex.zangi.core.utils.video.VideoConverter
import com.zalrebex.zangi.interfaces.ItemClickListener
import com.zalrebex.zangi.screens.contacts.ActionBottomSheet
import android.app.ActivityManager
import android.content.Context
import android.view.animation.TranslateAnimation
import android.widget.LinearLayout
import com.zalrebex.zangi.NotificationEngine
import android.widget.TextView
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.record.impl.RecordPlayer
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.show
import java.io.File
import java.io.IOException
import android.annotation.SuppressLint
import android.view.animation.AccelerateDecelerateInterpolator
import com.zalrebex.zangi.screens.ConversationBottomSheet.GifState
import com.zalrebex.zangi.screens.ConversationMenuState.ButtonsState
import com.zalrebex.zangi.screens.ConversationMenuState.MenuState
import android.widget.Toast
import com.zalrebex.zangi.core.common.GalleryItem
import com.zalrebex.zangi.core.common.ZangiEngineUtils
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.services.impl.ZangiHTTPServices
import com.zalrebex.zangi.utils.DateFormatter
import com.zalrebex.zangi.interfaces.SelectionPresenter
import com.zalrebex.zangi.core.enums.ConversationType
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry
import com.zalrebex.zangi.utils.ConversationUtils
import java.util.Arrays
import android.app.Activity
import android.provider.OpenableColumns
import android.text.Html
import android.webkit.MimeTypeMap
import com.zalrebex.zangi.adapter.AledtDialogAdapter
import com.zalrebex.zangi.core.common.ContactUtils
import com.zalrebex.zangi.core.common.FileUtils
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo
import com.zalrebex.zangi.items.EmoticonImageGetter
import com.zalrebex.zangi.core.services.NumberLookupCallback
import com.zalrebex.zangi.launcher.ActivityLauncher
import android.widget.AbsListView
import com.zalrebex.zangi.core.common.ZangiStringUtils
import com.zalrebex.zangi.record.impl.RecordServiceImpl
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.mediabrowser.AnimationLock
import com.zalrebex.zangi.mediabrowser.ImageZoomAnimation
import com.zalrebex.zangi.mediabrowser.MediaBrowserItem
import android.Manifest
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.provider.ContactsContract
import android.widget.EditText
import com.zalrebex.zangi.data.model.ChatEvent
import com.zalrebex.zangi.listeners.ContactSelectionListener

/**
 * Implements the listener interfaces of its own views and services (bottom sheet, toolbar,
 * extended bar, screen delegate, gallery, voice record, search toolbar, contacts tab), so each of
 * them calls straight back into this fragment instead of through separate listener objects.
 */
class ConversationFragment : BaseScreenFragment(), FilterableContactsAdapter.ItemSelectionListener, ConversationListenerA,
    ConversationListenerB, SelectionListener.Callback, GalleryBrowserFragment.ThumbProvider,
    ConversationBottomSheet.BottomSheetListener, ConversationScreen.ConversationScreenDelegate,
    ConversationToolBar.ToolBarListener, ExtendedBar.BarDelegate, ContactsTabFragment.ConversationToolbarListener,
    GiphyPreviewFragment.OnDestroyListener, MessageScreenListener, GalleryFragment.GalleryListener,
    VoiceRecordFragment.VoiceRecordListener, SearchToolbarView.SearchListener {

    private var isSearchActive: Boolean = false

    private var isKeyboardVisible: Boolean = false

    /**
     * Time of the last accepted tap on the toolbar title, from SystemClock.elapsedRealtime;
     * openConversationInfo ignores taps within 1000 ms of it, so a quick double tap opens only one
     * info screen.
     */
    private var lastClickTime = 0L

    private var currentText: String? = ""

    /**
     * Container inside the app bar that holds the toolbar and, once created, the ExtendedBar and
     * the search view. It is built by addToolbarContainer from createAppBar, so it stays null when
     * onCreateView skips the app bar; getExtendedBar, onSearchViewAttached and hideSearchView
     * unwrap it with !!.
     */
    private var bottomLayout: RelativeLayout? = null

    private var toolBar: ConversationToolBar? = null

    /**
     * The menu last passed to onPrepareOptionsMenu. setBottomSheetVisible adds and removes the
     * add-contact item on it and setChatScreenButtonsEnabled toggles the call item, so both do
     * nothing until the menu has been prepared once.
     */
    private var optionsMenu: Menu? = null

    private var searchMenuItem: MenuItem? = null

    private var menuItem: MenuItem? = null

    /**
     * Set by normalizeNumber when a one-to-one number is normalized and by setSearching from
     * onSearchChanged; setScrolledToEnd reads it to decide whether the search menu item is
     * visible.
     */
    private var isSearchMode = false

    private var isContactFilterShown = false

    /**
     * The open media browser item, if any; hideMediaBrowserIfShown runs its close animation
     * against conversationScreen and then drops the reference.
     */
    internal var mediaBrowser: GalleryBrowserFragment? = null

    /**
     * Stopwatch of a running voice recording, created by startRecordTimer. stopRecordTimer,
     * resetRecordingUi and hideVisualizer all cancel and null it, so any of them stops the
     * on-screen timer.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Cache for getLockAnimationView; it stays null until conversationScreen exists, so the lookup
     * is retried on each call until then.
     */
    private var loadingAnimation: LottieAnimationView? = null

    /**
     * Screen-dim wake lock held while recording. It is acquired on a pool thread in onRecordStart
     * without a timeout and released by releaseWakeLock from showMenuBottomSheet, onRecordEnd,
     * resetRecordingUi and finishRecording.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    private var searchAnimator: ObjectAnimator? = null

    /**
     * Input bar under the list. Assigned only in setupBottomSheet, which onCreateView calls before
     * createConversationScreen; if the context is null there, the lateinit stays unset and any
     * later access throws.
     */
    internal lateinit var bottomSheet: ConversationBottomSheet

    /**
     * True while the attachment menu of the bottom sheet is open. toggleBottomPanel flips it on
     * each pass and closeBottomSheet forces it false; handleBackPress, hideBottomPanel and the
     * record views test it to choose between the menu and the text field.
     */
    private var hasPendingAction = false

    /**
     * What toggleBottomPanel saw open (keyboard, emoji panel or nothing) when it opened the
     * attachment menu. It is replayed when the menu closes so the same input returns, and
     * showConversation replays it through updateKeyboardState.
     */
    private var keyboardState: KeyboardAction? = null

    /**
     * The GalleryFragment seen as a SelectionPresenter, set when the gallery panel is first
     * created; sendSelectedGalleryItems and setBottomMenuIndex read its selection, so both treat
     * the selection as empty before the gallery was ever opened.
     */
    private var galleryPresenter: SelectionPresenter? = null

    /**
     * Set by the global layout listener once a keyboard of at least 150 dp is measured, and by
     * setSearchVisible. showConversation consumes a true value instead of restoring the previous
     * input, and closeBottomPanel does not hide a panel while it is true.
     */
    private var isKeyboardOpen: Boolean = false

    /**
     * Starts true and is set false whenever the keyboard panel is chosen. While true, the layout
     * listener keeps the bottom container at keyboard height and switches to HIDE_ALL when a
     * selected keyboard disappears.
     */
    private var gifPanelOpen: Boolean = true

    /**
     * Last measured keyboard height in pixels, used as the height of the bottom panel container so
     * panels replace the keyboard without a jump. initViews loads it from storage with a 250 dp
     * default and onStop stores it.
     */
    private var keyboardHeight: Int = 0

    /**
     * Raw X of the touch that started, or restarted, the swipe-to-close gesture in onSwipeTouch;
     * the drag distance is measured from it.
     */
    private var scrollOffset: Float = 0F

    /**
     * Raw Y of the same touch, used to detect a mostly vertical movement that cancels the swipe.
     */
    private var dragOffset: Float = 0F

    /**
     * In onSwipeTouch this flag marks that a rightward drag of the screen is under way; it is set
     * once the finger moves more than density pixels right and cleared on release or when the drag
     * is cancelled.
     */
    private var isGroupLoading = false

    /**
     * Timer created in onResume to run checkPendingActions once after 600 ms. It stays non-null
     * from then until cancelRefreshTimer, and showConversation and resumeConversation use that
     * non-null state as a condition for offering the add-contact item.
     */
    var refreshTimer: Timer? = null

    /**
     * Null when onCreateView skipped createAppBar; setListPosition and the extended bar setters
     * return early in that case.
     */
    private var appBarLayout: AppBarLayout? = null

    /**
     * Assigned in setupAdapter, called from initViews during onCreateView; clearDynamicWidthCache
     * checks isInitialized before using it, every other caller assumes it is set.
     */
    internal lateinit var conversationAdapter: ConversationAdapter

    private var anchorView: View? = null

    /**
     * Read when the hide animation of the search layout ends: only while it is true are the layout
     * and the contact filter list set to GONE. closeSearch resets it to false.
     */
    private var contactFilterActive = false

    /**
     * The ContactsTabFragment shown for a new chat; showContactsFragment creates it and
     * removeContactsFragment removes it and clears this field.
     */
    private var contactsFragment: ContactsTabFragment? = null

    /**
     * Panel type of the last showPanel call. Comparing it with the next requested type decides
     * whether that call shows, swaps or hides the panel.
     */
    private var attachmentType: AttachmentType? = null

    /**
     * Keeps showMessageActions from stacking a second action sheet; set when the sheet is shown
     * and cleared from its dismiss listener.
     */
    private var bottomSheetShown: Boolean = false

    /**
     * Number of selected messages, written by setListPosition and returned by getSelectedCount.
     */
    private var pendingMode: Int = 0

    /**
     * Selection bar created lazily by getExtendedBar and kept for the life of the view.
     */
    private var extendedBar: ExtendedBar? = null

    /**
     * Search engine over this conversation's messages (a SearchHelper). startSearch replaces it on
     * every new search, and the arrows, the date picker and the member filter drive it.
     */
    private var arrowNavigator: ArrowNavigator? = null

    /**
     * Which search is active: MESSAGE for text, CONTACTS for the member filter, DATE for the date
     * picker. It decides how results are labelled, which arrow moves which way and what
     * onSearchChanged does with typed text.
     */
    private var inputMode = InputState.MESSAGE

    /**
     * Search toolbar created on the first press of the search item and reused; its layout is added
     * to and removed from bottomLayout as search opens and closes.
     */
    private var searchWidget: SearchToolbarView? = null

    /**
     * Set when search opens; setScrolledToEnd then keeps the search menu item hidden.
     */
    private var isBlocked = false

    private var fromPrefix: Spannable = SpannableString("From: ")

    private var highlightSpan: Spannable? = null

    private var isGroupChat: Boolean = false

    /**
     * Paging anchor passed to getMessages; reloadMessages clears it to load the newest page, and
     * clearPendingMessageId re-selects the message and clears it.
     */
    private var lastMessageId: Long? = null

    private var pendingMessageId: Long? = null

    /**
     * Downward translation of the search layout while shown; showSearchRunnable sets it to the
     * toolbar height so the layout sits right below the toolbar.
     */
    private var searchLayoutOffset: Int = -1

    private var isFirstLayout: Boolean = true

    /**
     * How the current recording was started, as reported by AudioSource.onStateChanged or set to
     * CLICK in onRecordStart; the record timer and onPause's hand-off to the processing view apply
     * only to CLICK.
     */
    private var recordTrigger = ConversationMenuState.ButtonsState.NONE

    /**
     * Name and number of the group member chosen in the contact filter; the search result callback
     * shows the name, or the number when the name is empty, as the filter label.
     */
    private var nameAndNumber: Pair<String, String>? = null

    /**
     * Despite the name, holds the date chosen in the date picker as epoch milliseconds;
     * dateSetListener writes it and the DATE branch of the search callback formats it.
     */
    private var contactId: Long? = null

    val logTag: String = "ConversationView"

    var conversationScreen: ConversationScreen? = null

    /**
     * setConversation never leaves it null, substituting a fresh new-chat SmsConversation, though
     * most methods still null-check it.
     */
    private var conversation: SmsConversation? = null

    /**
     * Holds the ConversationPresenter made in onCreateView, which keeps only a weak reference back
     * to this fragment and is registered with the engine's messaging service.
     */
    internal var messageService: MessageService? = null

    private var contactsAdapter: FilterableContactsAdapter? = null

    /**
     * The bottom-panel fragment currently shown; showPanel hides it before showing the next one,
     * so at most one panel fragment is visible.
     */
    private var activePanelFragment: Fragment? = null

    /**
     * True between onResume and onPause; isConversationVisible and isTopOfBackStack read it.
     */
    private var isResumed: Boolean = false

    /**
     * The host is EmptyActivity; onSwipeTouch then ignores gestures, so a swipe cannot close this
     * screen.
     */
    private var isEmptyActivity: Boolean = false

    /**
     * False from onResume until restoreIncompleteText has put the stored draft into the input.
     * sendConversationText saves only while it is true, so an input that was never restored cannot
     * overwrite the stored draft.
     */
    private var draftEnabled: Boolean = false

    /**
     * Outgoing-SMS mode, from the launch argument or the conversation's isOutgoingSms flag. While
     * true, updateOutgoingButtons hides emoji, attachment and voice buttons and the call and
     * shared-media items, and onMenuItemsReceived shows no message menu; the first received
     * message turns it off.
     */
    private var hideCallActions: Boolean = false

    private var sharedMediaMenuItem: MenuItem? = null


    private var isContactFilter: Boolean = false

    private var isFirstOpen: Boolean = true

    /**
     * Playback id of the unsent voice preview, so the record service and updatePlayVoiceState can
     * tell preview playback apart from playback of a sent message.
     */
    private val WITHOUT_MSG_ID: String = "withoutMsgId"

    /**
     * handleSoundOption maps this code to the sent-message sound.
     */
    private val keyboardHeightMode: Int = 1001

    /**
     * handleSoundOption maps this code to the received-message sound.
     */
    private val containerId: Int = 1002

    /**
     * handleSoundOption maps this code to the notification sound.
     */
    private val hiddenHeightMode: Int = 1003

    /**
     * Cached chat-sound setting: -1 not read yet, 1 on, 0 off. isChatSoundEnabled reads the user
     * setting once, so a change made while this fragment lives is not seen here.
     */
    private var chatSoundSetting: Int = -1

    /**
     * Voice-recording stage: NONE when idle or while the mic is held, LOCK for a locked hands-free
     * recording, PROCESS for a stopped recording shown as a preview waiting to be sent or deleted.
     * setMenuState is the only writer.
     */
    private var recordState = ConversationMenuState.MenuState.NONE

    /**
     * Request code of the document picker started by the FILE_TRANSFER panel; onActivityResult
     * matches it.
     */
    private val fileRequestCode = 777

    /**
     * Maps image views in the list to their local image paths; findThumbView searches it by path
     * so the media browser can animate from the right thumbnail. LinkedHashMap keeps insertion
     * order, so the first inserted match wins.
     */
    internal val imageCaptions: MutableMap<ImageView, String> = LinkedHashMap()

    private val countLimit: Int = 3

    /**
     * Touching the input switches the bottom area to the keyboard and gives the input focus.
     * Returning false lets the EditText still handle the touch, for example to place the cursor.
     * animatePanel reinstalls this listener after each panel animation, because the KEYBOARD
     * branch of showPanel may remove it.
     */
    private val touchListener = View.OnTouchListener { v, event ->
        if (event.action == MotionEvent.ACTION_DOWN) {
            showPanel(conversationScreen?.bottomViewContainer, AttachmentType.KEYBOARD)
            bottomSheet.keyboardIsOpen = true
            v.isFocusableInTouchMode = true
            v.requestFocus()
        }
        false
    }

    /**
     * Only year, month and day are copied from the picker; the time of day stays that of
     * Calendar.getInstance(), i.e. the current time. Picker and Calendar both use 0-based months,
     * so no shift is needed.
     */
    private val dateSetListener = DatePickerDialog.OnDateSetListener { datePicker, _, _, _ ->
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, datePicker.year)
        calendar.set(Calendar.MONTH, datePicker.month)
        calendar.set(Calendar.DAY_OF_MONTH, datePicker.dayOfMonth)
        contactId = calendar.timeInMillis
        // The millisecond value is searched as a string, with inputMode already set to DATE by
        // onSearchByDateClick.
        if (arrowNavigator != null) {
            arrowNavigator?.search(contactId.toString(), true, inputMode)
        }
    }

    /**
     * Cancelling the date picker brings back the bottom search bar hidden by the show listener and
     * returns to text search.
     */
    private val searchDialogCancelListener = DialogInterface.OnCancelListener {
        val layout = bottomSheet.bottomSearchView
        if (layout != null) {
            ViewUtils.show(layout)
        }
        inputMode = InputState.MESSAGE
    }

    /**
     * While the date dialog is open the bottom search bar is hidden; 300 ms after the dialog
     * appears the search field is focused and the soft keyboard requested through onGalleryClick.
     */
    private val searchDialogShowListener = DialogInterface.OnShowListener {
        val layout = bottomSheet.bottomSearchView
        if (layout != null) {
            ViewUtils.hide(layout)
        }
        ZangiMainApplication.getMainHandler().postDelayed({
            onGalleryClick(searchWidget?.getEditText())
        }, 300L)
    }

    // Measures the soft keyboard from the visible display frame of the window
    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        // The listener can still fire after the fragment is detached, when activity and resources
        // are gone.
        if (!isAdded) {
            return@OnGlobalLayoutListener
        }
        val rect = Rect()
        conversationScreen?.getWindowVisibleDisplayFrame(rect)
        if (activity != null) {
            val rootView = conversationScreen!!.rootView
            // heightDiff is the part of the root view below the visible frame, which includes the
            // navigation bar; getKeyboardHeight returns that bar's height, which is subtracted.
            // Example: root 2200, visible bottom 1300 and a 120 px bar give 780 px of keyboard.
            val heightDiff = rootView.height - rect.bottom
            val keyboardHeightPx = heightDiff - getKeyboardHeight(activity!!.windowManager)
            // Less than 150 dp counts as no keyboard (bars, insets). The height is re-applied only
            // when it changes, because setBottomContainerHeight requests another layout pass that
            // calls this listener again.
            if (keyboardHeightPx >= DimensionUtils.dpToPx(150)) {
                isKeyboardOpen = true
                if (keyboardHeightPx != keyboardHeight) {
                    keyboardHeight = keyboardHeightPx
                    setBottomContainerHeight(keyboardHeight)
                    Logger.d(logTag, "KEYBOARD HEIGHT = $keyboardHeightPx")
                }
            }
            // The keyboard closed while it was the selected input: switching to HIDE_ALL makes the
            // panel state match the screen.
            if (keyboardHeightPx == 0 && gifPanelOpen && attachmentType == AttachmentType.KEYBOARD) {
                showPanel(conversationScreen?.bottomViewContainer, AttachmentType.HIDE_ALL)
            }
            if (gifPanelOpen) {
                updatePanelHeight()
            }
        }
    }

    /**
     * Main-thread handler for the show-search runnable and for visualizer ticks from the record
     * callback.
     */
    private val uiHandler = object : Handler(Looper.getMainLooper()) {}

    /**
     * The key action is not checked, so handleBackPress runs for both the down and the up event of
     * the back key, and the event is always reported as consumed.
     */
    private val backKeyListener = View.OnKeyListener { _, keyCode, _ ->
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress()
            return@OnKeyListener true
        }
        false
    }

    /**
     * 20 dp in pixels.
     */
    private val smallOffset: Float = ViewUtils.dpToPx(20).toFloat()

    /**
     * 30 dp in pixels; through maxSwipeDistance it is also the vertical tolerance of the
     * swipe-to-close gesture.
     */
    private val largeOffset: Float = ViewUtils.dpToPx(30).toFloat()

    private val hideSearchHandler = Handler(Looper.getMainLooper())

    /**
     * Slides the search layout back to translationY 0 in 100 ms. The listener stays on the view's
     * single animator until replaced, which is why showSearchRunnable sets it to null.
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
        // A hide animation may still be running; cancelling it and then clearing the listener
        // below keeps its end callback from setting the layout GONE after it has been shown again.
        conversationScreen?.searchLayout?.clearAnimation()
        conversationScreen?.searchLayout?.animate()?.cancel()
        // The search-by-contact row is offered only in group chats.
        val isGroup = if (conversation != null) conversation!!.hasGroupInfo() else false
        if (isGroup) {
            conversationScreen?.searchByContactLayout?.visibility = View.VISIBLE
        } else {
            conversationScreen?.searchByContactLayout?.visibility = View.GONE
        }
        searchLayoutOffset = HtmlSpanUtils.getToolbarHeight(context)
        conversationScreen?.searchLayout?.visibility = View.VISIBLE
        conversationScreen?.searchLayout?.animate()?.setDuration(150L)?.translationY(searchLayoutOffset.toFloat())?.setListener(null)
    }

    /**
     * Rows of the new-chat contacts list report either a typed number (String) or a contact ext id
     * (Long); openContactOrNumber handles both.
     */
    private val clickCallback = object : ContactSelectionListener {
        override fun onContactSelected(o: Any) {
            openContactOrNumber(o)
            Logger.d(logTag, "ClickCallBacksObj = $o")
        }
    }

    /**
     * Main-thread handler; startRecordTimer posts hideSearchTask on it and
     * setAttachmentMenuVisible removes that task if it is still pending.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var callMenuItem: MenuItem? = null

    /**
     * Holds ConversationManager.isForwarding() as read in onCreateView; the number lookups in
     * resumeConversation and removeContactsFragment run only while it is false.
     */
    private var isGroupConversation = false

    /**
     * Right-to-left layout flag read from resources; with isGroupChat it decides which side the
     * slide-to-cancel arrow of the recorder sits on.
     */
    private var isRtl = false

    private var lastHighlight: Spannable? = null

    /**
     * Set in createToolBar after setHasOptionsMenu; onPrepareOptionsMenu and applyMenuState do
     * nothing while it is false, and resetTransition clears it.
     */
    private var menuReady = false

    private var animator: ObjectAnimator? = null

    private var keyboardShown = false

    private var restoreScroll = false

    /**
     * Time of a message to scroll to, taken from ConversationManager in onCreateView;
     * checkPendingActions consumes it after resume.
     */
    private var pendingTimestamp: kotlin.Long? = null

    private var isPaused: Boolean = false

    /**
     * Set true by fetchMessages on the first load; when a recording stops while it is true, the
     * scroll-down button is shown again.
     */
    private var isHidden = false


    /**
     * Id of the message the search currently points at; setSearchedMessageId mirrors it into the
     * adapter for highlighting, -1 meaning none.
     */
    private var goToMessageId: kotlin.Long = 0

    /**
     * Pixels per dp of the display; onSwipeTouch uses it as a 1 dp threshold before a rightward
     * move starts the drag.
     */
    private val density: Float = Resources.getSystem().displayMetrics.density

    /**
     * Vertical distance in pixels after which a drag stops counting as swipe-to-close.
     */
    private var maxSwipeDistance: Float = largeOffset

    /**
     * Child fragment holding the message ListView; added by addConversationListFragment and
     * removed in closeChildFragment.
     */
    internal var conversationList: SelectionListener? = null

    /**
     * User setting read in loadLayoutSettings and passed to the adapter, which uses it for message
     * layout.
     */
    private var switchToLeft = false

    private var translationAnimator: ObjectAnimator? = null

    /**
     * Hides the bottom-sheet search UI; posted when the record timer starts.
     */
    private val hideSearchTask = Runnable {
        bottomSheet.hideSearch()
    }

    private var cachedValues: HashMap<*, *>? = null

    /**
     * New instance made by each initVoiceCallback; attach links it with audioSource, and onPause
     * stops it if it is still running.
     */
    private var micState: ConversationMenuState? = null

    /**
     * Record callbacks made by initVoiceCallback; micState.attach unwraps it with !!, so
     * initVoiceCallback must have run first.
     */
    private var audioSource: AudioSource? = null

    private var bottomAnimator: ObjectAnimator? = null

    private var maxMessageLength = 0

    private var visualizerAnimator: ObjectAnimator? = null

    /**
     * The container counts as visible only if VISIBLE and taller than 12 px, so a collapsed
     * container reads as hidden. Both conversationScreen and its container must exist, as they are
     * unwrapped with !!.
     */
    fun isBottomViewVisible(): Boolean {
            return conversationScreen!!.bottomViewContainer!!.visibility == View.VISIBLE && conversationScreen!!.bottomViewContainer!!.height > 12
        }

    private var pendingId: Long? = null

    private var searchToolbar: SearchToolbarView? = null

    private var isFirstLoad = false

    private var isScrolling = false

    private var searchPanelsHidden: Boolean = false


    private var lastDownTime = 0L

    private var isVideoCall:Boolean = false

    private var bottomSheetFirst:Boolean = false

    private var searchPosition = 0

    private var rootLayout: RelativeLayout? = null

    /**
     * Menu index for panel and keyboard both closed (see setBottomMenuIndex).
     */
    private val SENDID: Int = 0

    /**
     * Menu index for an open panel or keyboard.
     */
    private val HIDE: Int = 1

    /**
     * Menu index used when everything is being closed.
     */
    private val SEND: Int = 2

    private var panelAnimator: ObjectAnimator? = null

    /**
     * Whether the camera permission was granted when a camera action row was tapped.
     */
    private var isCameraActionRunning = false

    private var isInitialized = false

    private var isRestored = false

    private var inputState: InputState? = null

    private var menu: Menu? = null

    private var audioRouteMenu: MenuItem? = null

    private var isMultiSelectMode = false

    private var micPulseAnimator: ObjectAnimator? = null

    private var contentView: View? = null

    private var stateFlag = false

    private var objectAnimator: ObjectAnimator? = null

    private var isCalledAddSearchView = false

    private var animationView: LottieAnimationView? = null

    fun getConversation(): SmsConversation? {
        return conversation
    }

    /**
     * Loads the lock animation once and hands it to the fantasticGroup, which drives it while the
     * mic is dragged toward the lock.
     */
    private fun getLockAnimationView(): LottieAnimationView? {
        if (loadingAnimation == null) {
            loadingAnimation = conversationScreen?.lottieAnimationView
            loadingAnimation?.setAnimation(R.raw.lock)
            bottomSheet.fantasticGroup.setLockView(loadingAnimation)
        }
        return loadingAnimation
    }

    // The keyboard is treated as open when it covers more than 15% of the root view height.
    fun isKeyboardOpen(): Boolean {
        val conversationScreen = conversationScreen ?: return false

        val r = Rect()
        conversationScreen.getWindowVisibleDisplayFrame(r)
        val screenHeight = conversationScreen.rootView.height

        val keypadHeight = screenHeight - r.bottom


        // Example: root height 2000 and visible bottom 1600 give 400, above 300, so true. Unlike
        // the layout listener, the navigation bar is not subtracted and the threshold is relative;
        // the isKeyboardOpen field is not read or written here.
        return keypadHeight > screenHeight * 0.15
    }

    fun getSelectedCount(): Int {
        return pendingMode
    }

    /**
     * Called with the number of selected messages. A positive count swaps the toolbar for the
     * ExtendedBar showing the count, offers reply only for exactly one message and greys the
     * status bar; zero restores the toolbar and status bar. Example: 2 selected shows "2" without
     * reply. Without an app bar only the count is stored.
     */
    fun setListPosition(count: Int) {
        pendingMode = count
        if (appBarLayout == null) {
            return
        }

        if (pendingMode > 0) {
            getExtendedBar().show()

            if (getSelectedCount() == 1) {
                this.setReplyButtonVisible(true)
            } else {
                this.setReplyButtonVisible(false)
            }

            // The fade-in plays only on entering selection, while the toolbar is still visible.
            if (toolBar != null && (toolBar!!.visibility == View.VISIBLE)) {
                var anim: Animation = AnimationUtils.loadAnimation(context, R.anim.alpha_swipe)
                getExtendedBar().startAnimation(anim)
            }

            // On API 21 and lower the toolbar collapses through ViewUtils.collapse; newer versions
            // just set it GONE.
            if (Build.VERSION.SDK_INT <= 21) {
                if (toolBar != null) {
                    ViewUtils.collapse(toolBar!!)
                }
            } else {
                if (toolBar != null) {
                    toolBar!!.visibility = View.GONE
                }
            }

            applyMenuState(R.color.status_bar_gray_color)
        } else {
            getExtendedBar().hide()
            if (toolBar != null) {
                toolBar!!.visibility = View.VISIBLE
            }
            applyMenuState(R.color.status_bar_color)
        }

        getExtendedBar().setCount(pendingMode.toString())
    }

    /**
     * Paints the status bar with colorRes; skipped before the toolbar exists (menuReady) and below
     * Lollipop, where statusBarColor is not available.
     */
    private fun applyMenuState(colorRes: Int) {
        if (!menuReady || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return
        }

        val act: FragmentActivity? = activity
        val activityWindow: Window? = act?.window
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for statusBarColor to take effect.
        activityWindow?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        val ctx = context
        if (ctx == null || activityWindow == null) {
            return
        } else {
            activityWindow.statusBarColor = ContextCompat.getColor(ctx, colorRes)
        }
    }

    /**
     * The bar is built once and then reused. It needs an attached activity and a non-null
     * bottomLayout (the toolbar container) on first call.
     */
    private fun getExtendedBar(): ExtendedBar {
        if (extendedBar == null) {
            // Keys are MessageAction codes, which buttonsClick maps back to adapter actions.
            // LinkedHashMap keeps the button order reply, delete, copy, info, forward.
            val icons: MutableMap<Int, Int> = LinkedHashMap<Int, Int>()
            icons.put(MessageAction.REPLY_BUTTON.code, R.drawable.ic_action_reply)
            icons.put(MessageAction.DELETE_BUTTON.code, R.drawable.ic_action_delete)
            icons.put(MessageAction.COPY_BUTTON.code, R.drawable.ic_action_copy)
            icons.put(MessageAction.INFO_BUTTON.code, R.drawable.ic_action_info)
            icons.put(MessageAction.FORWARD_BUTTON.code, R.drawable.ic_action_forward)

            extendedBar = ExtendedBar(getActivity()!!, icons)
            extendedBar!!.setDelegate(this)
            bottomLayout!!.addView(extendedBar)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val params: RelativeLayout.LayoutParams = extendedBar!!.layoutParams as (RelativeLayout.LayoutParams)
                extendedBar!!.setLayoutParams(params)
            }
        }
        return extendedBar!!
    }

    /**
     * -1 clears the search highlight in the adapter.
     */
    private fun setSearchedMessageId(messageId: kotlin.Long) {
        this.goToMessageId = messageId
        conversationAdapter.currentSearchedMessageId = goToMessageId
    }

    /**
     * Despite the name, returns the real display height minus the usable height, which covers the
     * navigation bar: 2280 real and 2160 usable give 120. Below API 18 it returns 0.
     */
    private fun getKeyboardHeight(wm: WindowManager): Int {

        var navigationBarHeight = 0
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val d = wm.defaultDisplay
            val realDisplayMetrics = DisplayMetrics()
            d.getRealMetrics(realDisplayMetrics)
            val realHeight = realDisplayMetrics.heightPixels
            val displayMetrics = DisplayMetrics()
            d.getMetrics(displayMetrics)
            val displayHeight = displayMetrics.heightPixels
            navigationBarHeight = realHeight - displayHeight
        }
        return navigationBarHeight
    }

    /**
     * Order matters: the weak references in ConversationManager come first, then the conversation,
     * which the sheet and toolbar read; the bottom sheet comes before the screen, whose
     * constructor takes it; initViews builds the adapter before loadMessages; and messageService
     * is set before loadMessages, since fetchMessages asks it for the unread count.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        ConversationManager.setConversationFragmentRef(WeakReference(this))
        // Read once here for the life of the view.
        isGroupConversation = ConversationManager.isForwarding()
        if (activity is EmptyActivity) {
            isEmptyActivity = true
        }
        ConversationManager.setHostActivityRef(WeakReference(activity!!))

        // A null result becomes a new, non-group conversation in setConversation.
        setConversation(ConversationManager.takeRestoredConversation())
        loadLayoutSettings()
        val args = arguments
        // Either the launch argument or the conversation's own flag turns on outgoing-SMS mode.
        hideCallActions = if (args != null) {
            args.getBoolean("com.x2one.flow.is_outgoing_sms") || conversation?.isOutgoingSms == true
        } else {
            conversation?.isOutgoingSms ?: false
        }
        // The bottom sheet is created unless the conversation jid is exactly "flow". A null
        // conversation also takes the create branch.
        if (!conversation?.conversationJid.equals("flow")) {
            setupBottomSheet()
        } else {
            // The screen is built around the sheet, so it exists here too, only hidden.
            setupBottomSheet()
            bottomSheet.visibility = View.GONE
        }
        // The screen constructor receives bottomSheet, so setupBottomSheet must run first.
        createConversationScreen()
        setupFantasticGroupListener()
        initViews()
        // When the chat is already in the foreground the flag is consumed and no app bar is built,
        // so toolBar, bottomLayout and appBarLayout stay null for this view.
        if (!ConversationManager.isChatInForeground()) {
            createAppBar()
        } else {
            ConversationManager.setChatInForeground(false)
        }

        // Non-null means the conversation was opened at a given message; checkPendingActions
        // scrolls to it after resume.
        pendingTimestamp = ConversationManager.getPendingTimestamp()

        if (pendingTimestamp != null) {
            isHidden = false
        }

        // The presenter keeps only a weak reference to this fragment, so the messaging service
        // does not keep the fragment alive.
        messageService = ConversationPresenter().apply {
                    view = WeakReference(this@ConversationFragment)
                }

        engine.messagingService.registerMessageListener(messageService)
        registerListeners()
        conversationScreen?.checkUserBackground(conversation)
        // New chats (no recipient yet) show the contacts fragment in place of the input sheet.
        if (conversation?.isNewChat == true) {
            showContactsFragment()
            bottomSheet.visibility = View.GONE
        } else {
            removeContactsFragment()
        }
        loadMessages()
        // Must follow setupBottomSheet, since it installs listeners on the input.
        setupMessageInput()

        conversationScreen?.setOnKeyListener(backKeyListener)
        conversationList?.fragmentRef = WeakReference(this)
        // Applies hideCallActions, known only now, to the buttons and menu.
        updateOutgoingButtons()
        return conversationScreen
    }

    /**
     * INVISIBLE hides the buttons while keeping their space in the layout; enabled state is set
     * separately so a hidden button cannot be triggered.
     */
    private fun updateOutgoingButtons() {
        if (hideCallActions) {
            bottomSheet.emotionsButton?.visibility = View.INVISIBLE
            bottomSheet.openMenuContainerBtn?.visibility = View.INVISIBLE
            bottomSheet.sendImageVoice?.visibility = View.INVISIBLE
        } else {
            bottomSheet.emotionsButton?.visibility = View.VISIBLE
            bottomSheet.openMenuContainerBtn?.visibility = View.VISIBLE
            bottomSheet.sendImageVoice?.visibility = View.VISIBLE
        }
        bottomSheet.emotionsButton?.isEnabled = !hideCallActions
        bottomSheet.openMenuContainerBtn?.isEnabled = !hideCallActions
        bottomSheet.sendImageVoice?.isEnabled = !hideCallActions
        bottomSheet.sendAndVoiceButtonsVisibility(hideCallActions)
        callMenuItem?.setVisible(!hideCallActions)
        sharedMediaMenuItem?.setVisible(!hideCallActions)
        bottomSheet.setOutgoingSMS(hideCallActions)
    }

    /**
     * A connected signalling state dims the voice controls to 0.4 whatever b is; when not
     * connected and b is true they return to full opacity and the list is redrawn if they had been
     * dimmed. onResume passes false, the CALL_CLOSED observer true.
     */
    public fun setSearchMode(b: Boolean) {
        if (SignalState.isConnected()) {
            bottomSheet.sendImageVoice!!.alpha = 0.4f
            bottomSheet.sendVoiceLayout!!.alpha = 0.4f
        } else if (b) {
            if (bottomSheet.sendVoiceLayout!!.alpha != 1f) {
                conversationAdapter.notifyDataSetChanged()
            }
            bottomSheet.sendImageVoice!!.alpha = 1f
            bottomSheet.sendVoiceLayout!!.alpha = 1f
        }
    }

    // Swiping the conversation screen to the right closes it.
    override fun onSwipeTouch(v: View?, event: MotionEvent?) {
        // Disabled during an active call and inside EmptyActivity.
        if (CallState.isCallActive || isEmptyActivity) return
        when (event?.action) {
            // Records where the gesture starts.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                scrollOffset = event!!.rawX
                dragOffset = event.rawY
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> {
                // On release during a drag: the screen snaps back if it moved less than a quarter
                // of the width left of the start point, otherwise it slides out and closes.
                // Example: width 1080 and start x 100 give a threshold of 245 px.
                if (isGroupLoading) {
                    isGroupLoading = false
                    if (conversationScreen!!.x < (conversationScreen!!.width - scrollOffset) / 4) {
                        conversationScreen
                            ?.animate()
                            ?.translationXBy(-conversationScreen!!.x)
                            ?.setDuration(200L)
                            ?.start()
                    } else {
                        conversationScreen?.animate()
                            ?.setListener(object : Animator.AnimatorListener, Animation.AnimationListener {
                                override fun onAnimationStart(p0: Animator) {
                                }

                                override fun onAnimationEnd(p0: Animator) {
                                    closeScreen()
                                }

                                override fun onAnimationCancel(p0: Animator) {
                                }

                                override fun onAnimationRepeat(p0: Animator) {
                                }

                                override fun onAnimationStart(animation: Animation?) {
                                }

                                override fun onAnimationEnd(animation: Animation?) {
                                    closeScreen()
                                }

                                override fun onAnimationRepeat(animation: Animation?) {
                                }
                            })
                            ?.translationXBy(conversationScreen!!.width.toFloat())
                            ?.setDuration(200L)
                            ?.start()
                    }
                    // Reset so the next gesture starts from a new origin.
                    scrollOffset = 0f
                    dragOffset = 0f
                } else {
                    scrollOffset = 0f
                    dragOffset = 0f
                }
            }

            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_HOVER_MOVE -> {
                // Distances from the origin; positive X is a move to the right.
                val eventRawX = event!!.rawX - scrollOffset
                val eventRawY = event.rawY - dragOffset
                if (isGroupLoading) {
                    // A move more downward than rightward, or more than 30 dp up or down, cancels
                    // the drag and animates the screen back to x 0.
                    if (eventRawY > eventRawX ||
                        eventRawY > maxSwipeDistance ||
                        eventRawY < -maxSwipeDistance
                    ) {
                        isGroupLoading = false
                        // Moving the origin to the full width makes rawX minus origin non-positive
                        // for the rest of this gesture, so it cannot start a new drag.
                        scrollOffset = conversationScreen!!.width.toFloat()
                        conversationScreen?.animate()
                            ?.translationXBy(-conversationScreen!!.x)
                            ?.setDuration(200L)
                            ?.start()
                        return
                    }
                    conversationScreen!!.x = (event.rawX - scrollOffset)
                } else if (eventRawX > density) {
                    scrollOffset = event.rawX
                    dragOffset = event.rawY
                    isGroupLoading = true
                }

                // The screen never moves left of its resting place.
                if (conversationScreen!!.x < 0) {
                    conversationScreen!!.x = 0f
                }
            }
        }
    }

    fun updateBackground() {
        conversationScreen?.checkUserBackground(conversation)
    }

    /**
     * Listeners are registered here as well as in onCreateView; the scroll listener needs the list
     * fragment's ListView, which exists by onStart.
     */
    override fun onStart() {
        super.onStart()
        registerListeners()
        attachScrollListener()
    }

    override fun onStop() {
        super.onStop()
        // Closes the multi-select menu before leaving.
        conversationAdapter.onMenuCloseButtonClick()
        sendConversationText(conversation, bottomSheet.messageInput?.text)
        // Persisted for the next onCreateView, where initViews reads it back.
        getStorageService().putInt(AppConstants.keyboardHeightKey, keyboardHeight, true)
        hideKeyboard(bottomSheet.messageInput)
    }

    private fun addConversationListFragment() {
        // The commit is asynchronous, so listView is not available right after this returns;
        // attachScrollListener null-checks it.
        val fragmentManager = childFragmentManager
        val transaction = fragmentManager.beginTransaction()
        conversationList = Fragment.instantiate(
            activity,
            SelectionListener::class.java.name
        ) as SelectionListener
        transaction.add(R.id.conversationLinear2, conversationList as Fragment)
        transaction.commit()
    }

    /**
     * Saves the input as the conversation's draft. Skipped while the gif state is anything other
     * than NONE, and until restoreIncompleteText has enabled drafts.
     */
    private fun sendConversationText(conv: SmsConversation?, sequence: CharSequence?) {
        if (bottomSheet.gifState != ConversationBottomSheet.GifState.NONE) {
            return
        }
        if (draftEnabled) {
            // After saving, a CONVERSATION_CHANGED event lets other screens show the new draft;
            // dropped if the fragment detached meanwhile.
            messageService?.setIncompleteText(conv, sequence) {
                if (context == null || conv == null) return@setIncompleteText
                notifyConversationChanged(null, conv.conversationJid)
            }
        }
    }

    private fun loadLayoutSettings() {
        // Needs an attached context.
        isRtl = context!!.resources.getBoolean(R.bool.is_rtl)
        switchToLeft = getConfigurationService().getBoolean(AppConstants.switchToLeftKey, false)
    }

    private fun setConversation(conv: SmsConversation?) {
        if (conv == null) {
            conversation = SmsConversation()
            conversation?.setNew(true)
            conversation?.setGroup(false)
        } else {
            conversation = conv
        }
    }

    /**
     * The menu is rebuilt from scratch on each call: the call item for one-to-one chats that are
     * not loaded, not outgoing SMS and not the "flow" conversation; search always; shared media
     * unless outgoing SMS or "flow". Item ids are MenuId ordinals, matched the same way in
     * onOptionsItemSelected.
     */
    override fun onPrepareOptionsMenu(menu: Menu?) {
        if (!menuReady) {
            return
        }
        optionsMenu = menu
        menu?.clear()
        if (!(conversation?.hasGroupInfo() ?: false) &&
            !(conversation?.isLoaded ?: false)
        ) {
            if (!hideCallActions && !conversation?.conversationJid.equals("flow")) {
                callMenuItem = menu?.add(
                    0,
                    MenuId.CALL_MENU_ID.ordinal,
                    0,
                    getString(R.string.free_call)
                )?.setIcon(R.drawable.chat_phone)
                callMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
        menu?.add(0, MenuId.SEARCH_MENU_ID.ordinal, 0, getString(R.string.search))
            ?.setIcon(R.drawable.search_button)
            ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)

        if (!hideCallActions) {
            if (!conversation?.conversationJid.equals("flow")) {
                sharedMediaMenuItem = menu?.add(
                    0,
                    MenuId.SHARED_MEDIA_MENU_ID.ordinal,
                    0,
                    getString(R.string.shared_media_text)
                )
                sharedMediaMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            }
        }

        super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        // Marks the screen open and forgets a message selected on an earlier visit.
        AppConstants.conversationScreenClosed = false
        ConversationManager.selectedMessage = null
        conversationList?.listView?.clipChildren = false
        // Drafts stay off until restoreIncompleteText has filled the input again.
        draftEnabled = false
        isResumed = true
        setSearchMode(false)
        onConversationOpened(conversation?.conversationJid)
        // Takes the message listener back, as another conversation screen may have set it while
        // this one was paused.
        engine.messagingService.setMessageListener(messageService)
        ConversationManager.setConversationFragmentRef(WeakReference(this))
        ConversationManager.setHostActivityRef(WeakReference<FragmentActivity>(activity!!))
        setScreenActive(true)
        // Portrait is forced during a call; otherwise a portrait lock left from an earlier call is
        // released.
        if (CallState.isCallActive) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else if (activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        // Another part of the app asked for a reload while this screen was away; the flag is
        // cleared first so the reload happens once.
        if (ConversationManager.needsRefresh) {
            ConversationManager.needsRefresh = false
            reloadMessages()
            conversationAdapter.notifyDataSetChanged()
        }
        // One timer per resume, the old one cancelled first, so at most one check is pending.
        // Timer runs the task on its own thread, and checkPendingActions posts its work to the
        // main thread.
        cancelRefreshTimer()
        refreshTimer = Timer()
        refreshTimer!!.schedule(object : TimerTask() {
            override fun run() {
                checkPendingActions()
            }
        }, 600L)
        // Group info and title are loaded off the main thread while the conversation is not
        // flagged loaded.
        if (conversation != null && !conversation!!.isLoaded()) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute {
                loadConversationData()
            }
        }
        if (conversation != null &&
            conversation!!.groupInfo != null &&
            conversation!!.groupInfo!!.members != null
        ) {
            val members = conversation!!.groupInfo!!.members
            // The kick layout stays hidden for a member of the group
            if (members.contains(ConversationMember(getUsername(), ConversationMember.MemberRole.GROUP_OWNER))) {
                conversationScreen?.isVisibleKickBottomLayout(false)
            } else {
                conversationScreen?.isVisibleKickBottomLayout(true)
            }
        }
        // Group chats show their member count as the subtitle.
        if (conversation?.hasGroupInfo() == true) {
            toolBar?.setOnlineStatus(
                ConversationToolBar.ToolbarMode.GROUP,
                "${conversation?.groupInfo?.members?.size} ${getString(R.string.members_lowercase_text)}"
            )
        }
        refreshViews()
    }

    /**
     * Switches this screen to another conversation without recreating it. The old draft is saved
     * before the field changes. With visibleBottomView false only the input bar is shown;
     * otherwise keyboard, gif state and panel are closed, the keyboard is requested for the input
     * and bottomSheet.clear() is called.
     */
    fun showConversation(conversation: SmsConversation?, visibleBottomView: Boolean) {
        sendConversationText(this.conversation, bottomSheet.messageInput!!.text)
        setConversation(conversation)
        buildTitle(conversation)
        updateBackground()
        if (!visibleBottomView) {
            bottomSheet.visibility = View.VISIBLE
        } else {
            if (bottomSheet.keyboardIsOpen) {
                showPanel(conversationScreen?.bottomViewContainer, AttachmentType.HIDE_ALL)
            }
            if (bottomSheet.gifState != ConversationBottomSheet.GifState.NONE) {
                bottomSheet.revertGifPanel()
            }
            if (isBottomViewVisible()) {
                hideBottomPanel()
            }
            onGalleryClick(bottomSheet.messageInput)
            bottomSheet.clear()
        }
        if (conversation != null && conversation!!.isNewChat) {
            showContactsFragment()
        } else {
            removeContactsFragment()
        }

        // The title is resolved from e164Number here, not from the jid.
        setConversationJid(conversation?.e164Number)

        var toolBar = this.toolBar
        if (this.conversation != null && this.conversation!!.hasGroupInfo()) {
            toolBar?.setOnlineStatus(ConversationToolBar.ToolbarMode.GROUP, this.conversation?.groupInfo?.activeMembers?.size.toString() + " " + getString(R.string.members_lowercase_text))
        } else if (this.conversation != null && this.conversation!!.isLoaded) {
            toolBar?.setOnlineStatus(ConversationToolBar.ToolbarMode.SYSTEM_MESSAGE, -1)
        } else {
            toolBar?.setOnlineStatus(ConversationToolBar.ToolbarMode.TAB_FOR_INFO, -1)
        }

        // A keyboard open at switch time stays and the flag is consumed; otherwise the input
        // recorded when the attachment menu was toggled is restored.
        if (isKeyboardOpen) {
            isKeyboardOpen = false
        } else {
            updateKeyboardState()
        }

        if (CallState.isPortraitLocked) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else if (activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        if (this.conversation?.hasGroupInfo() != true) {
            // For one-to-one chats not with oneself, an unknown number offers the add-contact
            // item; refreshTimer is non-null only from the first onResume until onDestroy.
            if (this.conversation?.isSelfConversation != true && refreshTimer != null) {
                val normalizedNumber = PhoneNumberUtils.normalizeNumber(this.conversation?.e164Number, PhoneNumberUtils.getCountryCode(), false)
                if (Engine.getInstance().contactStore.findContact(normalizedNumber) == null) {
                    activity?.runOnUiThread {
                        if (refreshTimer != null) {
                            setBottomSheetVisible(true)
                        }
                    }
                }
            }
        }

        // audioSource is unwrapped with !!, so it must be set before any chat that is not new is
        // shown.
        if (conversation != null && !conversation.isNewChat) {
            // conversation here is the parameter, which shadows the field; a null parameter skips
            // the voice setup, although the field then holds a new chat.
            initVoiceCallback()
            micState?.attach(audioSource!!, this)
        }

        if (conversation != null && !conversation.isNewChat) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute {
                hideKeyboard()
            }
        }

        // Returns search to text mode and enables the input only while no recording is in
        // progress.
        updateInputState()

        // Hides the kick layout when the active members contain getUsername(), whatever its
        // role, and shows it otherwise. Chats without member data only hide it, and only if the
        // layout exists.
        if (this.conversation != null && this.conversation!!.groupInfo != null && this.conversation!!.groupInfo!!.activeMembers != null) {
            if (this.conversation!!.groupInfo!!.activeMembers!!
                    .contains(ConversationMember(getUsername(), ConversationMember.MemberRole.GROUP_OWNER))) {
                conversationScreen?.isVisibleKickBottomLayout(false)
            } else {
                conversationScreen?.isVisibleKickBottomLayout(true)
            }
        } else if (conversationScreen?._kickBottomLayout != null) {
            conversationScreen?.isVisibleKickBottomLayout(false)
        }

        refreshScreenState()

        activity?.invalidateOptionsMenu()
    }

    /**
     * Returns true when the number normalized and the conversation was shown. An existing
     * conversation for the raw number is reused, otherwise a new one is made; one-to-one chats get
     * the contact and the normalized number.
     */
    private fun openContact(number: String?, contact: ZangiContact?): Boolean {
        if (number == null) {
            return false
        }

        val phoneNumber = normalizeNumber(number)
        if (phoneNumber != null) {
            var conversation = messageService?.getConversationByNumber(number)

            if (conversation == null) {
                conversation = SmsConversation()
            }
            if (!conversation.hasGroupInfo()) {
                if (contact != null) {
                    conversation.setContactAndNumber(contact, phoneNumber)
                    conversation.setConversationId(contact.extId)
                } else {
                    conversation.e164Number = phoneNumber
                }
            }

            showConversation(conversation, false)
            return true
        }

        return false
    }

    private fun refreshViews() {
        updateToolbar()
        updateBottomSheet()
        loadExtraData()
    }

    /**
     * Observers are keyed by this fragment, so unregisterObserver removes all four at once.
     */
    private fun registerListeners() {
        EventCenter.EventBus.addObserver(this, EventCenter.EventName.CALL_CLOSED) {
            setSearchMode(true)
        }

        EventCenter.EventBus.addObserver(this, EventCenter.EventName.CONTACT_LIST_CHANGED) {
            refreshConversation(getConversation()?.e164Number)
        }

        EventCenter.EventBus.addObserver(this, EventCenter.EventName.GIF_OPENED) {
            // The payload is an Intent whose "stateGif" extra decides whether the gif layout is
            // shown.
            val i = it as Intent
            if (bottomSheet != null) {
                if (i.getBooleanExtra("stateGif", false)) {
                    bottomSheet.changeGifLayoutVisability(View.VISIBLE)
                    bottomSheet.changeToGifState(true)
                } else {
                    bottomSheet.changeGifLayoutVisability(View.GONE)
                    bottomSheet.changeToGifState(false)
                }
            }
        }

        // Only group conversations react, refreshing with their group id.
        EventCenter.EventBus.addObserver(this, EventCenter.EventName.GROUP_CHANGED) {
            if (getConversation() != null) {
                if (getConversation()?.hasGroupInfo()!!) {
                    val groudId = getConversation()?.groupId
                    refreshConversation(groudId)
                }
            }
        }
    }

    // Reads the conversation's extra data; the value is not used.
    fun loadExtraData() {
        var extraData: String? = null

        if (conversation != null) {
            extraData = conversation!!.extraData
        }
    }

    /**
     * Refreshes the screen for the current conversation, like the tail of showConversation:
     * add-contact offer, voice setup, three sounds, gallery selection cleared, title and presence
     * refreshed on the UI thread, a number lookup, and removal of a group with no active members
     * left.
     */
    fun resumeConversation() {
        if (conversation?.hasGroupInfo() != true) {
            if (conversation?.isSelfConversation != true && refreshTimer != null) {
                val normalizedNumber = PhoneNumberUtils.normalizeNumber(conversation?.e164Number, PhoneNumberUtils.getCountryCode(), false)
                if (Engine.getInstance().contactStore.findContact(normalizedNumber) == null) {
                    activity?.runOnUiThread {
                        if (refreshTimer != null) {
                            setBottomSheetVisible(true)
                        }
                    }
                }
            }
        }

        if (conversation != null && !conversation!!.isNewChat) {
            initVoiceCallback()
            micState?.attach(audioSource!!, this)
        }

        Engine.getInstance().soundService.playSound(R.raw.open_panel)
        Engine.getInstance().soundService.playLoop(R.raw.chat_buttons)
        Engine.getInstance().soundService.playOnce(R.raw.close_panel)
        GalleryManager.getInstance().clear()

        activity?.runOnUiThread {
            applyConversation(getConversation())
            setSearchMode(true)
            Logger.d("ConversationToolBar", "connectionStatusChanged -> from on resume")
            toolBar?.let {
                it.connectionStatusChanged(ZangiEngine.getInstance().signallingService.connectionStatus)
            }
            refreshOnlineStatus()
        }

        // The callback is empty; the lookup runs for its own effects.
        if (!isGroupConversation) {
            ProfileNames.NumberLookupTask(conversation?.e164Number, ServiceCallback { _ -> }).executeOnExecutor(ZangiApplication.getMainExecutor())
        }

        if (conversation != null && conversation!!.hasGroupInfo()) {
            if (conversation?.groupInfo != null) {
                val members = conversation?.groupInfo?.activeMembers
                // A group whose active member list is empty is removed.
                if (members != null && members.size == 0) {
                    ZangiEngine.getInstance().contactsService.removeGroup(conversation?.groupId)
                }
            }
        }
        refreshScreenState()
    }

    /**
     * Leaving the screen: panels close, a running mic state stops, and a click-started recording
     * is moved to the processing view so it is kept; preview playback stops and the orientation
     * lock is released.
     */
    override fun onPause() {
        super.onPause()

        isResumed = false

        toolBar?.cancelAnimation()

        closeBottomPanel(true)

        if (conversationList?.isResumed == true) {
            val listView = conversationList?.listView
            listView?.clearDisappearingChildren()
        }

        if (conversation != null && !conversation!!.isNewChat && micState != null) {
            if (micState != null && !micState!!.isStopped()) {
                micState?.stop()
            }
            // Only CLICK recordings are handed over to the processing view here.
            if (getRecordService().state == RecordStates.PlayRecordState.RECORDING &&
                    recordTrigger == ConversationMenuState.ButtonsState.CLICK) {
                showMenuBottomSheet()
            }
        }

        if (micState != null && !micState!!.isStopped()) {
            if (getRecordService().playState == RecordStates.PlayRecordState.IN_PLAY) {
                getRecordService().stopPlayback()
            }
        }

        val weakReference: WeakReference<FragmentActivity>? = ConversationManager.getHostActivityRef()
        if (weakReference != null) {
            val activity = weakReference.get()
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    /**
     * Moves a recording into PROCESS: dragging stops, the finished callback is cleared and the
     * wake lock released. A recording of at least one second, as DimensionUtils.toSeconds counts
     * it, becomes a playable preview; a shorter one is discarded through resetRecordingUi.
     */
    fun showMenuBottomSheet() {
        setDragEnabled(false)
        setMenuState(ConversationMenuState.MenuState.PROCESS)
        bottomSheet?.showMenuBottomView()
        getRecordService().setRecordFinishedCallback(null)
        releaseWakeLock()
        val time = getRecordService().getDuration(getRecordService().getRecordPath())
        if (DimensionUtils.toSeconds(time.toLong()) >= 1) {
            updateVisualizer()
            hideVisualizer()
            if (hasPendingAction) {
                bottomSheet?.sendTextContainer!!.visibility = View.VISIBLE
                bottomSheet?.menuBtnContainer?.visibility = View.INVISIBLE
            }
        } else {
            resetRecordingUi()
            bottomSheet?.fantasticGroup?.setCanDrag(true)
        }
        bottomSheet?.fantasticGroup?.scaleDownMicLayout()
    }

    /**
     * Despite the name, adds (true) or removes (false) the add-contact item of the options menu;
     * new chats are left alone. It is added only if missing, so repeated calls do not duplicate
     * it; before the menu is prepared nothing happens, and onPrepareOptionsMenu's clear removes it
     * again.
     */
    fun setBottomSheetVisible(state: Boolean) {
        // A new chat leaves the menu untouched, whatever the requested state.
        if (conversation != null && conversation!!.isNewChat) {
            return
        }
        if (state) {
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
        // Up navigation runs the same back chain as the back key.
        if (id == android.R.id.home) {
            closeChildFragment()
        } else if (id == MenuId.CALL_MENU_ID.ordinal) {
            // requestPermission returns true when the permission is already held, so the call
            // starts at once; otherwise the callback starts it when granted. 1001 and 1010 are the
            // request codes of the two menu actions.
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
            // SharedMediaActivity receives an array with the single conversation jid.
            val userPhoneForMedia = arrayOf(conversation!!.conversationJid)
            val intent = Intent(activity, SharedMediaActivity::class.java)
            intent.putExtra(AppConstants.userPhoneNumberForMediaKey, userPhoneForMedia)
            startActivity(intent)
        } else if (id == MenuId.ADD_CONTACT_MENU_ID.ordinal) {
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
            // Opening search: search theme, the reused search toolbar with input enabled and
            // emptied, a new search helper, the bottom search bar, closed panels, and the search
            // layout placed in the app bar.
            isBlocked = true
            applySearchTheme()
            if (searchWidget == null) {
                searchWidget = SearchToolbarView(context!!)
                searchWidget?.listener = this
            }

            if (ConversationManager.getHostActivityRef() != null) {
                searchWidget?.getEditText()?.enableInput(true)
                searchWidget?.getEditText()?.setText("")
                ConversationManager.setSearchView(searchWidget!!.getLayout())
            }
            startSearch()
            showSearchBar()
            resetBottomPanel()
            onSearchViewAttached(searchWidget!!.getLayout())
        }
        // Every item is reported as handled.
        return true
    }

    /**
     * Builds the app bar at the top and lays the content out BELOW its id; the rule is added to
     * the existing params object, which the layout reads on its next pass.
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

    /**
     * Makes the toolbar the activity's support action bar; only after this does the fragment
     * contribute options (setHasOptionsMenu) and menuReady let onPrepareOptionsMenu build items.
     */
    fun createToolBar() {
        toolBar = ConversationToolBar(context!!)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        toolBar?.layoutParams = params
        toolBar?.popupTheme = R.style.AppTheme_PopupOverlay
        toolBar?.setContentInsetsRelative(0, 0)
        toolBar?.setSubtitleTextAppearance(context, R.style.ToolbarSubtitleAppearance)
        toolBar?.setTitleTextAppearance(context, R.style.ToolbarTitleAppearance)
        toolBar?.setDelegate(WeakReference(this))

        val hostActivity = activity as AppCompatActivity
        hostActivity.setSupportActionBar(toolBar)
        hostActivity.supportActionBar?.setDisplayShowHomeEnabled(true)
        hostActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setHasOptionsMenu(true)
        menuReady = true
        // Subtitle precedence: group member count, then loaded conversations, then a chat with
        // oneself, otherwise the tap-for-info hint.
        if (conversation != null && conversation!!.hasGroupInfo()) {
            toolBar?.setOnlineStatus(ConversationToolBar.ToolbarMode.GROUP, conversation?.groupInfo?.activeMembers?.size.toString() + " " + getString(R.string.members_lowercase_text))
        } else if (conversation != null && conversation!!.isLoaded) {
            toolBar?.setOnlineStatus(ConversationToolBar.ToolbarMode.SYSTEM_MESSAGE, -1)
        } else if (conversation!!.isSelfConversation) {
            toolBar?.setOnlineStatus(ConversationToolBar.ToolbarMode.PERSONAL, -1)
        } else {
            toolBar?.setOnlineStatus(ConversationToolBar.ToolbarMode.TAB_FOR_INFO, -1)
        }
        bottomLayout!!.addView(toolBar!!)
    }

    /**
     * -1 is MATCH_PARENT for both width and height.
     */
    @Synchronized private fun createConversationScreen() {
        conversationScreen = ConversationScreen(context!!, isPaused, bottomSheet)
        conversationScreen?.isClickable = true
        conversationScreen?.setDelegate(this)
        val params = RelativeLayout.LayoutParams(-1, -1)
        conversationScreen?.layoutParams = params
    }

    /**
     * Without a context the sheet is not created and bottomSheet stays uninitialized.
     */
    private fun setupBottomSheet() {
        val ctx = context
        if (ctx != null) {
            bottomSheet = ConversationBottomSheet(ctx, isPaused)
            bottomSheet?.setOutgoingSMS(hideCallActions)
            bottomSheet?.setDelegate(WeakReference(this))
            // Contacts are preloaded only when the app-wide flag asks for it.
            if (AppConstants.preloadEnabled) {
                getContactService().preload()
            }
        }
    }

    /**
     * Wires the mic gestures of the bottom sheet's fantasticGroup: a press starts recording
     * (onRecordStart), release sends it (onRecordEnd), dragging to the lock enters LOCK
     * (onDragStart), the locked callback moves to the processing view, and onDragEnd returns to
     * idle.
     */
    fun setupFantasticGroupListener() {
        bottomSheet?.fantasticGroup?.setOnEventListener(object :
            CustomViewGroup.EventListener {
            override fun onDragStart() {
                bottomSheet?.fantasticGroup?.setCanDrag(false)
                setMenuState(ConversationMenuState.MenuState.LOCK)
                loadMessages()
                if (bottomSheet?.sendImageVoice != null
                    && recordState != ConversationMenuState.MenuState.NONE
                ) {
                    bottomSheet?.sendImageVoice!!.setImageResource(R.drawable.send)
                }
                resetRecordingUi()
                resetBottomPanel()
                bottomSheet?.messageInput!!.isEnabled = false
            }

            override fun onDragEnd() {
                resetRecordUi()
                bottomSheet?.fantasticGroup?.setCanDrag(true)
                bottomSheet?.fantasticGroup?.scaleDownMicLayout()
            }

            override fun onRecordStart() {
                // A restricted app state refuses recording with an error message.
                if (AppState.isRestricted()) {
                    showRecordPermissionDenied()
                } else {
                    // isGroupMember returns true for chats that are not groups and shows an alert
                    // when the user has left the group.
                    isVoiceRecording = isGroupMember(getConversation()!!.e164Number)
                    if (isVoiceRecording) {
                        // No recording during a call.
                        if (CallingSignal.isInCall()) return
                        // 1012 is the request code of the audio permission request
                        if (!PermissionHelper.checkPermission(
                                Engine.getInstance().getContext(),
                                1012,
                                true,
                                null
                            )
                        ) {
                            bottomSheet?.fantasticGroup?.setCanDrag(false)
                            return
                        }

                        // A recording already running is not started twice.
                        if (BaseScreenFragment.getRecordService().getState() == RecordStates.PlayRecordState.RECORDING) return

                        // A recording waiting in the processing view blocks a new one and disables
                        // dragging.
                        if (recordState == ConversationMenuState.MenuState.PROCESS) {
                            bottomSheet?.fantasticGroup?.setCanDrag(false)
                            return
                        }

                        conversationScreen?.scrollButton?.visibility = View.GONE
                        if (bottomSheet?.fantasticGroup?.canDrag() == true) {
                            bottomSheet?.fantasticGroup?.scaleUpMicLayout()
                        }

                        // Only from idle: visualizer and record view appear at once, while start
                        // and the wake lock run on a pool thread, and refreshPlayItems is posted
                        // back to the main thread afterwards.
                        if (recordState == ConversationMenuState.MenuState.NONE) {
                            animateVisualizerBackground()
                            resetRecordingUi()
                            bottomSheet?.showRecordBottomView()
                            showVisualizer()
                            recordTrigger = ConversationMenuState.ButtonsState.CLICK

                            BaseScreenFragment.getRecordService()
                            AsyncTask.THREAD_POOL_EXECUTOR.execute {
                                BaseScreenFragment.getRecordService().start()
                                acquireWakeLock()
                                handler.post { refreshPlayItems() }
                            }
                        }

                        bottomSheet?.fantasticGroup?.bringToFront()
                    }
                }
            }

            override fun onRecordEnd() {
                // Only a press-and-hold recording, still in NONE and not locked, is sent on
                // release.
                if (isVoiceRecording && recordState == ConversationMenuState.MenuState.NONE) {
                    if (CallingSignal.isInCall()) return
                    if (!PermissionHelper.checkPermission(
                            Engine.getInstance().getContext(),
                            1012,
                            false,
                            null
                        )
                    ) {
                        bottomSheet.fantasticGroup.setCanDrag(true)
                        return
                    }

                    if (bottomSheet.fantasticGroup.canDrag()) {
                        bottomSheet.fantasticGroup.scaleDownMicLayout()
                    }

                    // Stop, wake-lock release and sending run off the main thread; sendFileMessage
                    // drops a recording whose duration in seconds is not positive.
                    loadMessages()
                    AsyncTask.THREAD_POOL_EXECUTOR.execute {
                        BaseScreenFragment.getRecordService().stop(null)
                        releaseWakeLock()
                        conversationAdapter.delegate?.stopRecordingPlayback()
                        if (BaseScreenFragment.getRecordService().getRecordPath() != null) {
                            val duration =
                                DimensionUtils.toSeconds(BaseScreenFragment.getRecordService().getDuration(BaseScreenFragment.getRecordService().getRecordPath())
                                    .toLong())
                            sendFileMessage(BaseScreenFragment.getRecordService().getRecordPath(), duration, null)
                        }
                    }
                    setDragEnabled(true)
                    hideVisualizer()
                    bottomSheet.showMenuBottomView()

                    // The scroll-down button hidden at record start returns if the list is away
                    // from its end.
                    if (isScrolledUp) {
                        conversationScreen?.scrollButton?.visibility = View.VISIBLE
                    }
                }
            }

            override fun onLocked(lockView: LottieAnimationView) {
                showMenuBottomSheet()
            }

        })
    }

    /**
     * Refuses while any call exists; finishes a calling screen still open, then dials the number
     * with exactly one leading "+": "123" and "+123" both become "+123", a missing number becomes
     * "". The dialled number is also stored in configuration.
     */
    private fun callContact() {

        if (CallingSignal.getCallCount() > 0) {
            showErrorMessage(R.string.is_on_anoter_call)
            return
        }

        if (CallingFragmentActivity.getInstance() != null) {
            CallingFragmentActivity.getInstance().finish()
        }
        CallHelper.startCallScreen(false)

        val num = if (!TextUtils.isEmpty(conversation?.e164Number)) "+" + conversation?.e164Number!!.replace("+", "") else ""
        CallHelper.startCall(activity, num, conversation?.displayEmail)
        getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", num)
    }

    /**
     * Closes keyboard, gif state and bottom panel; the gif panel is kept while the input holds
     * unsent text.
     */
    fun resetBottomPanel() {
        if (bottomSheet.keyboardIsOpen) {
            showPanel(conversationScreen?.bottomViewContainer, AttachmentType.HIDE_ALL)
        }
        if (bottomSheet.unsendedText.toString().isEmpty()) {
            if (bottomSheet.gifState != ConversationBottomSheet.GifState.NONE) {
                bottomSheet.revertGifPanel()
            }
        }
        if (isBottomViewVisible()) {
            hideBottomPanel()
        }
    }

    /**
     * Returns whether the bottom view was visible, or true for an expanded search when closeMenu
     * is set. It closes at most one thing: the keyboard first, otherwise a visible panel while no
     * keyboard is measured.
     */
    fun closeBottomPanel(closeMenu: Boolean): Boolean {
        var result = isBottomViewVisible()
        if (bottomSheet.keyboardIsOpen) {
            showPanel(conversationScreen?.bottomViewContainer, AttachmentType.HIDE_ALL)
        } else if (result && !isKeyboardOpen) {
            hideBottomPanel()
        } else if (closeMenu && isSearchMenuExpanded() && isSearchExpanded) {
            result = true
        }
        return result
    }

    /**
     * Clears the input text and focuses it.
     */
    fun focusMessageInput() {
        clearView(bottomSheet.messageInput)
    }

    /**
     * With the attachment menu open the panel is closed through toggleBottomPanel, so the menu
     * button animation and hasPendingAction change together; otherwise it is hidden directly.
     */
    fun hideBottomPanel() {

        if (isBottomViewVisible()) {
            if (hasPendingAction) {
                keyboardState = KeyboardAction.CLOSE
                toggleBottomPanel()
            } else {
                showPanel(conversationScreen?.bottomViewContainer, AttachmentType.HIDE_ALL)
            }
        }
    }

    override fun openConversationInfo() {
        // Taps within one second of the last accepted one are ignored.
        val now = SystemClock.elapsedRealtime()
        if (now - lastClickTime < 1000) {
            return
        }

        val conversationTitle = toolBar?.conversationTitle
        // No info screen for a chat that has no recipient yet.
        if (conversationTitle?.equals(getString(R.string.new_chat))!!) {
            return
        }

        lastClickTime = SystemClock.elapsedRealtime()
        if (conversation != null) {
            // Only conversations not flagged loaded open an info screen: groups the member list,
            // the user's own number the shared media, other numbers the contact info. The gif
            // panel is reverted afterwards.
            if (!conversation!!.isLoaded) {
                if (conversation!!.hasGroupInfo()) {
                    val intent = Intent(ZangiMainApplication.getContext(), GroupMembersActivity::class.java)
                    intent.putExtra("com.x2one.flow.CURRENT_CONVERSATION", conversation!!.conversationJid)
                    intent.putExtra("com.x2one.flow.GET_GROUP_CHAT", conversation as Serializable?)
                    intent.putExtra("ABC", "FROM_CONVERSATION_ACTIVITY")
                    startActivity(intent)
                } else {
                    val extId = conversation?.extId
                    if (extId != null) {
                        val userPh = PhoneNumberUtils.toE164(conversation!!.conversationJid)
                        if (userPh == PhoneNumberUtils.toE164(PhoneNumberUtils.getUserNumber())) {
                            val intent = Intent(activity, SharedMediaActivity::class.java)
                            intent.putExtra(AppConstants.userPhoneNumberForMediaKey, arrayOf(conversation!!.conversationJid))
                            startActivity(intent)
                            return
                        } else {
                            // The contact lookup falls back to AvatarManager with "+" removed; a
                            // special number with no contact opens nothing.
                            var contact: ZangiContact? = contactService.getContactByNumber(userPh)
                            val intent = Intent(
                                ZangiMainApplication.getContext(),
                                BaseFragmentActivitySingle::class.java
                            )
                            intent.putExtra("com.x2one.flow.selectedcontactextid", extId)
                            intent.putExtra("com.x2one.flow.CURRENT_CONVERSATION", conversation!!.conversationJid)
                            if (contact == null)  {
                                contact = AvatarManager.findContactByNumber(userPh.replace("+", ""))
                            }
                            if (contact == null) {
                                if (NumberUtils.isSpecialNumber(userPh)) {
                                    return
                                }
                                // A recent entry for the number is reused; otherwise a new one is
                                // built with the conversation's email as display name and the
                                // current time.
                                var recentGroup: RecentGroup? = null
                                val groups = recentService.getRecentGroups(false)
                                for (group in groups) {
                                    if (group.getNumber() == userPh) {
                                        recentGroup = group
                                        break
                                    }
                                }
                                if (recentGroup == null) {
                                    recentGroup = RecentGroup()
                                    recentGroup.setNumber(userPh)
                                    recentGroup.setDisplayName(conversation!!.displayEmail)
                                    recentGroup.setDate(System.currentTimeMillis())
                                }

                                AvatarManager.setRecentContact(recentGroup)
                                AvatarManager.setSelectedContact(contactService.getContact(recentGroup.getNumber()))
                            } else {
                                if (contact.extId != null) {
                                    AvatarManager.sendSingleContactAvatarUpdate(userPh)
                                }
                                AvatarManager.setSelectedContact(contact)
                                AvatarManager.setRecentContact(null)
                            }
                            AvatarManager.currentSms = conversation
                            AbstractZangiActivity.startContactInfoACtivity(activity, false)
                        }
                    }
                }
                bottomSheet?.revertGifPanel()
            }
        }
    }

    /**
     * Copies group info and title from a fresh copy of the conversation into the shown one, then
     * refreshes subtitle and kick layout on the UI thread; skipped when detached.
     */
    private fun setupToolbar(conv: SmsConversation) {
        if (!isAdded) {
            return
        }
        activity?.runOnUiThread {
            val zangiGroup = conv.groupInfo
            this@ConversationFragment.conversation?.groupInfo = zangiGroup
            this@ConversationFragment.conversation?.displayName = zangiGroup.title
            // extraData mirrors the display name, the same field setConversationJid fills with the
            // toolbar title.
            this@ConversationFragment.conversation?.extraData = this@ConversationFragment.conversation?.displayName
            toolBar?.setOnlineStatus(ConversationToolBar.ToolbarMode.GROUP, zangiGroup.activeMembers.size.toString() + " " + getString(R.string.members_lowercase_text))
            // Kick layout is hidden only when the active members contain this user's own JID. The
            // probe's GROUP_OWNER role does not count, as ConversationMember defines equality by
            // jid alone: any role of this user hides it.
            if (conv.groupInfo.activeMembers.contains(ConversationMember(this@ConversationFragment.getUsername(), ConversationMember.MemberRole.GROUP_OWNER))) {
                conversationScreen?.isVisibleKickBottomLayout(false)
            } else {
                conversationScreen?.isVisibleKickBottomLayout(true)
            }
        }
    }

    private fun refreshUi() {
        // The chat was just read: the badge takes the stored count again (the conversation's own
        // unreadCount may never have been loaded, e.g. for a chat opened from its notification).
        BadgeManager.refreshBadge(conversation)
        notificationEngine.cancelNotification(conversation?.conversationJid)
    }

    /**
     * Groups have no presence; the request goes through messageService, which must exist.
     */
    fun refreshOnlineStatus() {
        if (conversation?.hasGroupInfo() == true) return
        messageService!!.requestOnlineStatus(conversation?.conversationJid)
    }

    /**
     * Title rules: no jid shows "new chat"; a group jid uses the stored conversation's name; a
     * known contact uses its name and drops the add-contact item; otherwise the item is offered
     * and the profile name resolved, with "(You)" added for the user's own number.
     */
    private fun setConversationJid(newConversationJid: String?) {
        if (newConversationJid == null || newConversationJid.isNullOrEmpty()) {
            toolBar?.setConversationTitle(getString(R.string.new_chat))
            return
        }
        val conversationType = DimensionUtils.getConversationType(newConversationJid)
        if (conversationType == DimensionUtils.ConversationType.GROUP_CONVERSATION) {
            val c = BaseScreenFragment.getInstanceStorage().findConversation(newConversationJid)
            if (c != null) {
                toolBar?.setConversationTitle(c.displayName)
                return
            }
        }
        val number = newConversationJid
        val contact = AvatarManager.findContactByNumber(number)
        if (contact != null) {
            setBottomSheetVisible(false)
            conversation?.displayName = contact.name
            conversation?.setExtId(contact.extId)
            toolBar?.setConversationTitle(contact.name)
        } else {
            setBottomSheetVisible(true)
            // e164Number is preferred; otherwise the display name is normalized as a number in the
            // default region.
            val e164Number = conversation?.e164Number ?: PhoneNumberUtils.normalize(conversation?.displayName, PhoneNumberUtils.getDefaultRegion(), false)
            val myNumber = AvatarDefaults.currentNumber()
            val request = Engine.getInstance().profileService
                .getProfile(e164Number)
            if (myNumber == e164Number) {
                if (request != null && !TextUtils.isEmpty(request.displayName)) {
                    toolBar?.setConversationTitle(request.displayName + " (" + context!!.getString(R.string.you) + ')')
                } else {
                    toolBar?.setConversationTitle(context!!.getString(R.string.you))
                }
            } else {
                // Fallback for resolveName: email, then display name, then display number, the
                // first non-empty one.
                val toolbarText = ProfileNames.resolveName(request, if (!TextUtils.isEmpty(conversation?.displayEmail))
                    conversation?.displayEmail
                else if (!TextUtils.isEmpty(conversation?.displayName))
                    conversation?.displayName
                else
                    conversation?.displayNumber)
                conversation?.extraData = toolbarText
                toolBar?.setConversationTitle(toolbarText)
            }
        }
    }

    /**
     * Only leave, kick and join actions for the shown conversation refresh the toolbar; other
     * actions and conversations are ignored.
     */
    override fun onStatusChanged(smsConversation: SmsConversation, action: String) {
        activity?.runOnUiThread {
            if (conversation == null || smsConversation == null) {
                return@runOnUiThread
            }
            val oldConversation = conversation
            if (oldConversation != null && oldConversation.getConversationId().equals(smsConversation.getConversationId())) {
                if ("com.x2one.flow.GROUP_CHAT_LEAVE_ROOM" == action
                    || "com.x2one.flow.GROUP_CHAT_KICK_USER" == action
                    || "com.x2one.flow.GROUP_CHAT_JOIN_ROOM" == action) {
                    setupToolbar(smsConversation)
                }
            }
        }
    }

    override fun onOnlineStatusReceived(message: InstantMessage) {
        activity?.runOnUiThread { showOnlineStatus(message) }
    }

    /**
     * Presence is shown only for conversations not flagged loaded: status 0 with the last activity
     * time, 1 as online, anything else as the tap-for-info hint.
     */
    private fun showOnlineStatus(message: InstantMessage) {
        if (conversation == null || !conversation!!.isLoaded) {
            when (message.status) {
                0 -> toolBar?.setOnlineStatus(ConversationToolBar.ToolbarMode.LAST_VISIT, message.lastActivity)
                1 -> toolBar?.setOnlineStatus(ConversationToolBar.ToolbarMode.ONLINE, -1)
                else -> toolBar?.setOnlineStatus(ConversationToolBar.ToolbarMode.TAB_FOR_INFO, -1)
            }
        }
    }

    /**
     * Shows the typing indicator for 1 and the previous subtitle for any other value;
     * onMessageSent passes -1 to end typing.
     */
    private fun setCountBadge(value: Int) {
        when (value) {
            0 -> toolBar?.setOnlineStatus(ConversationToolBar.ToolbarMode.PREV, -1)
            1 -> toolBar?.setOnlineStatus(ConversationToolBar.ToolbarMode.TYPING, -1)
            else -> toolBar?.setOnlineStatus(ConversationToolBar.ToolbarMode.PREV, -1)
        }
    }

    override fun onMessageSent(message: ZangiMessage) {
        // Posted to the main thread, where the adapter and isAdded may be used.
        ZangiApplication.getMainHandler().post(Runnable {
            if (!isAdded) return@Runnable
            setCountBadge(-1)
            val chat = message.getChat()
            val currCon = conversation
            // Only messages of this conversation become rows here.
            if (chat == currCon?.conversationJid && conversation != null) {
                conversationAdapter.addItem(message)
            } else {
                // A message for another chat while the chat is shown inside a video call triggers
                // a broadcast with its jid and show=false.
                if (CallingFragmentActivity.chatScreenButtonsState && activity != null) {
                    val context = activity
                    context?.sendBroadcast(Intent(AppConstants.showChatInVideoCallAction).putExtra("com.x2one.flow.c_jid", message.getChat()).putExtra("show", false))
                    Logger.d("SHOW_CHAT_IN_VIDEO_CALL  ", "CHATfalse")
                }
            }
        })
    }

    override fun onDeliveryChanged(isDelivered: Boolean, msg: ZangiMessage) {
        // Only a delivery, not its loss, updates the row.
        if (isDelivered) {
            activity?.runOnUiThread {
                updateMessageItem(msg)
            }
        }
    }

    override fun onMessageRead(message: ZangiMessage) {
        if (activity == null) return
        val chat = message.getChat()
        activity?.runOnUiThread {
            if (chat == null) return@runOnUiThread
            if (conversation?.conversationJid.equals(chat)) {
                updateMessageItem(message)
            }
        }
    }

    /**
     * Used as the peer's typing signal: applied only while presence has no status for the number,
     * and never for a chat with oneself.
     */
    override fun onUnreadCountChanged(i: Int) {
        if (activity == null || conversation?.isSelfConversation == true) {
            return
        }
        Logger.d("TIMER_TYPING", "TYPING STATUS ======$i")
        val presence = Engine.getInstance().presence
        val presenceModel = presence.getStatus(conversation?.e164Number)
        val isPresenceNull = presenceModel == null
        if (isPresenceNull) {
            activity?.runOnUiThread {
                setCountBadge(i)
            }
        }
    }

    override fun onMessageReceived(message: InstantMessage) {
        if (conversation != null && conversation!!.isSelfConversation || activity == null) return
        // Any received message ends outgoing-SMS mode for this screen and brings the buttons back.
        if (hideCallActions) {
            conversation?.setOutgoingSms(false)
            hideCallActions = false
            updateOutgoingButtons()
        }
        val presence = Engine.getInstance().presence
        val isOnline = presence.getStatus(conversation?.e164Number) != null
        // The subtitle follows the message only when it comes from this conversation's number and
        // presence has no status for it.
        if (conversation?.e164Number == PhoneNumberUtils.formatE164(message.from) && !isOnline) {
            activity?.runOnUiThread(Runnable {
                showOnlineStatus(message)
                Logger.d(logTag, "!!!!!isOnline=" + message.status)
            })
        }
    }

    override fun onServiceError(type: ConnectionService.ConnectionEventType, code: Int, msgId: String) {
        // The adapter updates the row of message msgId, such as one being compressed.
        activity?.runOnUiThread {
            conversationAdapter.updateVideoCompressionItem(msgId, type, code)
        }
    }

    /**
     * Despite the name, shows a full-memory alert whose negative button opens the internal storage
     * settings.
     */
    override fun onClearHistory() {
        activity?.runOnUiThread {
            val negativeListener = DialogInterface.OnClickListener { dialog, which ->
                val intent = Intent("android.settings.INTERNAL_STORAGE_SETTINGS")
                startActivityForResult(intent, 0)
            }
            DialogUtils.showAlert(context, R.string.titel_zangi, R.string.full_memory_text, R.string.close, R.string.storage_settings_text, null, negativeListener, true)
        }
    }

    fun syncConversation() {
        if (conversation != null && conversation?.conversationJid != null) {
            messageService?.syncConversation(conversation!!.conversationJid)
        }
    }

    /**
     * Failure and in-progress events show the toolbar offline; REGISTRATION_OK shows it online,
     * syncs the conversation and asks for presence. The UI work is posted to the main thread.
     */
    override fun onRegistrationEvent(args: ZangiRegistrationEventArgs?) {
        if (args == null) {
            Logger.e(logTag, "Invalid event args")
            return
        }
        Logger.d(logTag, "ScreenChat Signal Receive " + args.eventType + "!!!!!!!!!!")
        when (args.eventType) {
            RegistrationEventType.UNREGISTRATION_OK,
            RegistrationEventType.REGISTRATION_INPROGRESS,
            RegistrationEventType.UNREGISTRATION_INPROGRESS,
            RegistrationEventType.UNREGISTRATION_NOK,
            RegistrationEventType.CONNECTION_NOK,
            RegistrationEventType.REGISTRATION_NOK -> {
                ZangiApplication.getMainHandler().post {
                    Logger.d("ConversationToolBar", "connectionStatusChanged -> REGISTRATION_NOK")
                    toolBar?.connectionStatusChanged(false)
                }
            }
            RegistrationEventType.REGISTRATION_OK -> {
                ZangiApplication.getMainHandler().post {
                    Logger.d("ConversationView", "connectionStatusChanged -> REGISTRATION_OK")
                    toolBar?.connectionStatusChanged(true)
                    syncConversation()
                    refreshOnlineStatus()
                }
            }
            else -> {
            }
        }
    }

    override fun onMessageDeleted(message: ZangiMessage) {
        activity?.runOnUiThread {
            // Cached width and smiley spans are dropped so the row is measured again.
            conversationAdapter.dynamicWidthMap?.remove(message.msgId);
            conversationAdapter.smiliesMap?.remove(message.msgId);
            conversationAdapter.updateItem(message)
            conversationAdapter.notifyDataSetChanged()
        }
    }

    override fun onMessageRemoved(msgId: String) {
        // The message is looked up by id; MessageUpdateTask recomputes its info in the background
        // and refreshes the row on the main thread.
        MessageUpdateTask(this).executeOnExecutor(ZangiApplication.getMainExecutor(), messageService?.getMessageById(msgId))
    }

    /**
     * A message in conversation oldJID got a new id, msgId2 in place of msgId1; the stored message
     * is fetched by the new id and replaces the old row on the main thread.
     */
    override fun onMessageIdChanged(oldJID: String?, msgId1: String, msgId2: String) {
        if (oldJID == null) {
            return
        }
        if (conversation?.getConversationJid() == null) {
            return
        }
        if (conversation?.getConversationJid() != oldJID) {
            return
        }
        val message = messageService?.getMessageById(msgId2)
        if (message == null) {
            return
        }
        val newMessage = message
        ZangiApplication.getMainHandler().post(object : Runnable {
            override fun run() {
                this@ConversationFragment.replaceMessage(msgId1, newMessage)
            }
        })
    }

    fun deleteMessage(message: ZangiMessage?) {
        if (message == null) {
            return
        }
        val adapter = conversationAdapter
        conversationAdapter.deleteSelectedMessage(message)
    }

    override fun onMessageUpdated(message: ZangiMessage?, jid: String) {
        // Updates for other conversations are ignored.
        if (conversation?.getConversationJid() != jid) {
            return
        }
        Logger.d(
            logTag,
            "updateConversationWithMessage -> message will give activity -> " + (message?.msgId ?: "null")
        )
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                Logger.d(
                    logTag,
                    "updateConversationWithMessage -> updateItem message -> " + (message?.msgId ?: "null")
                )
                updateMessageItem(message)
            }
        })
    }

    override fun onAvatarLoaded(message: String?) {
        if (activity != null) {
            activity!!.runOnUiThread {
                conversationAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        this.unregisterObserver()
        GalleryManager.getInstance().clear()
        clearDynamicWidthCache()
    }

    private fun unregisterObserver() {
        EventCenter.removeObserver(this)
    }

    /**
     * cancel stops the timer thread, purge drops cancelled tasks, and null marks that no refresh
     * is pending.
     */
    private fun cancelRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer!!.cancel()
            refreshTimer!!.purge()
            refreshTimer = null
        }
    }

    private fun hideNotStoredInfoView() {
        conversationScreen?.hideNotStoredInfo()
    }

    /**
     * true shows the personal empty-info view, false the general one; neither branch hides
     * anything.
     */
    private fun setEmptyInfoVisible(value: Boolean) {
        if (value) {
            conversationScreen?.emptyPersonalConvInfoContainer?.visibility = View.VISIBLE
        } else {
            conversationScreen?.emptyConvInfo?.visibility = View.VISIBLE
        }
    }

    override fun onScrollButtonClick() {
        // Scrolls to the last row.
        conversationList?.listView?.smoothScrollToPosition(conversationAdapter.count)
        conversationAdapter.notifyDataSetChanged(true)
    }

    override fun onStoredInfoClick() {
        val uri = Uri.parse(getString(R.string.security_link))
        val browser = Intent(Intent.ACTION_VIEW, uri)
        startActivity(browser)
    }

    /**
     * Date search: a picker starting at today, whose positive button is labelled jump-to-date and
     * uses the dialog itself as click listener, so the dialog's own date handling reaches
     * dateSetListener.
     */
    override fun onSearchByDateClick() {
        this.inputMode = InputState.DATE
        val calendar = Calendar.getInstance()
        val datePickerDialog = DatePickerDialog(context!!, R.style.DatePickerDialogStyle, dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, resources.getString(R.string.jump_to_date), datePickerDialog)
        datePickerDialog.setOnShowListener(searchDialogShowListener)
        datePickerDialog.setOnCancelListener(searchDialogCancelListener)
        datePickerDialog.show()
    }

    override fun onContactFilterShown() {
        if (conversation != null && conversation!!.hasGroupInfo()) {
            loadGroupContacts()
        }
    }

    /**
     * Shown to a user no longer in the group. Confirming posts CONVERSATION_DELETED, closes the
     * screen, deletes the conversation and leaves.
     */
    override fun onKickBottomClick() {
        val ab = DialogUtils.createAlertDialogBuilder(context)
        ab.setMessage(getString(R.string.deleted_from_group_text))
        ab.setCancelable(true)
        val cancel = getString(R.string.cancel)
        ab.setNegativeButton(cancel.uppercase(), DialogInterface.OnClickListener { _, _ -> })

        val act = getString(R.string.deleted_from_group_button_action_text)
        ab.setPositiveButton(act.uppercase(), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                EventCenter.postEvent(EventCenter.EventName.CONVERSATION_DELETED, conversation?.getConversationJid())
                closeScreen("Converstionview")
                messageService?.deleteConversation(conversation)
                closeChildFragment()
            }
        })

        val dialog = ab.create()
        dialog.show()
        dialog.window!!.setLayout(AppConstants.dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT)
        DialogUtils.applyDialogStyle(dialog)
    }

    override fun onGiphyLongPress(giphyResult: GiphyResult) {
        openGifFragment(giphyResult)
    }

    /**
     * Removing first lets the same view be added again without a parent; it ends up last in the
     * container, drawn above the toolbar.
     */
    public fun onSearchViewAttached(searchView: View) {
        anchorView = searchView
        bottomLayout!!.removeView(searchView)
        searchView.visibility = View.VISIBLE
        bottomLayout!!.addView(searchView)
    }

    /**
     * A member chosen in the contact filter: its number without the first character becomes the
     * search key, e.g. "+123" is searched as "123". Ignored when no search is running.
     */
    override fun onItemSelected(contact: Any) {
        if (arrowNavigator == null) {
            return
        }

        nameAndNumber = if (contact is Pair<*, *>) contact as Pair<String, String>? else null
        val mdn = if (nameAndNumber == null) null else nameAndNumber!!.second
        conversationScreen?.contactFilterListView?.visibility = View.GONE
        arrowNavigator?.search(mdn?.substring(1, mdn.length), true, inputMode)
    }

    public fun hideSearchView(view: View?) {
        view?.visibility = View.GONE
        bottomLayout!!.removeView(view)
    }

    /**
     * Works on menuItem; returns false when it is null.
     */
    fun collapseSearchMenu(): Boolean {
        if (menuItem != null) {
            menuItem?.collapseActionView()
            menuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            return true
        }
        return false
    }

    fun isSearchMenuExpanded(): Boolean {
        if (menuItem != null) {
            return menuItem != null && menuItem!!.isActionViewExpanded
        }
        return false
    }

    /**
     * Member filter for group search: the old list is destroyed, a pending hide of the search
     * panels is cancelled, and the filter list is shown.
     */
    override fun onSearchByContactClick() {
        conversationScreen?.destroyOldContactFilterListView()
        setAttachmentMenuVisible(false)
        inputMode = InputState.CONTACTS
        conversationScreen?.contactFilterListView?.visibility = View.VISIBLE
        val isGroup = conversation != null && conversation!!.hasGroupInfo()
        conversationScreen?.searchByContactLayout?.visibility = if (isGroup) View.VISIBLE else View.GONE
    }

    /**
     * Returns true only when search was open, so back handling stops here. The input bar, text
     * mode and an empty key come back, the highlight clears and the normal theme is set.
     */
    fun closeSearch(): Boolean {
        if (searchWidget != null && searchWidget!!.getLayout().visibility == View.VISIBLE) {
            contactFilterActive = false
            resetBottomSheet()
            hideSearchView(searchWidget?.getLayout())
            setAttachmentMenuVisible(true)
            setSearchedMessageId(-1)
            inputMode = InputState.MESSAGE
            conversationAdapter.setSearchKey("", inputMode)
            conversationAdapter.notifyDataSetChanged()
            activity?.setTheme(R.style.AppTheme)
            return true
        }
        return false
    }

    private fun resetBottomSheet() {
        val members = conversation?.getGroupInfo()?.getMembers()

        // Users who are not members of the group lose the input bar
        if (members != null && !members.contains(ConversationMember(getUsername(), ConversationMember.MemberRole.GROUP_OWNER))) {
            bottomSheet.visibility = View.INVISIBLE
            conversationScreen?.isVisibleKickBottomLayout(true)
        }
        bottomSheet.searchResultInfo?.text = ""
        bottomSheet.bottomSearchView?.visibility = View.GONE
    }

    /**
     * Cancels a pending hideSearchTask. true hides the search layout and contact filter list;
     * false only records the state.
     */
    private fun setAttachmentMenuVisible(visible: Boolean) {
        handler.removeCallbacks(hideSearchTask)
        searchPanelsHidden = visible
        if (searchPanelsHidden) {
            conversationScreen?.searchLayout?.visibility = View.GONE
            conversationScreen?.contactFilterListView?.visibility = View.GONE
        }
    }

    /**
     * Builds the member list for the contact filter: names off the main thread, adapter on it. The
     * list is read only after the post, which hands it to the main thread.
     */
    fun loadGroupContacts() {
        val contactNameList = ArrayList<Pair<String, String>>()
        val groupChatMembers = conversation?.getGroupInfo()?.getActiveMembers()
        ZangiApplication.getMainExecutor().execute(Runnable {
            for (i in groupChatMembers!!.indices) {
                val groupChatMember = groupChatMembers[i]

                var name: String
                // A member whose number is the own username is labelled with me_text. Others
                // use the contact name, then the profile first name, then an empty string.
                if (groupChatMember.getMemberJid().substringBefore("|") != getUsername()) {
                    val contact = contactService.getContact(groupChatMember.getMemberJid())
                    if (contact == null) {
                        val profile = profileService.getProfile(DimensionUtils.jidToNumber(groupChatMember.getMemberJid()))
                        name = if (profile != null && profile.firstName != null) {
                            profile.firstName
                        } else {
                            ""
                        }
                    } else {
                        name = contact.name
                    }
                } else {
                    name = resources.getString(R.string.me_text)
                }
                // A jid that maps to no number gets "".
                val number = DimensionUtils.jidToNumber(groupChatMember.getMemberJid()) ?: ""
                val pair = Pair(name, number)
                contactNameList.add(pair)
            }
            ZangiApplication.getMainHandler().post(Runnable {
                if (context == null) {
                    return@Runnable
                }
                contactsAdapter = FilterableContactsAdapter(context, contactNameList, conversationScreen?.contactFilterListView)
                contactsAdapter!!.delegate = this@ConversationFragment


                conversationScreen?.contactFilterListView?.setAdapter(contactsAdapter)
            })
        })
    }

    private fun applySearchTheme() {
        val ctx = activity
        ctx?.setTheme(R.style.SearchChatTheme)
    }

    /**
     * Creates a new SearchHelper for this conversation with the callback below, replacing any
     * earlier one; the search layout appears 300 ms later.
     */
    private fun startSearch() {


        val searchCallback = object : SearchCallback {
            override fun onResultsLoaded(list: List<ZangiMessage>?) {
                // Results are appended to the list.
                showMessages(list, true)
                when (inputMode) {
                    InputState.CONTACTS -> {
                        if (nameAndNumber!!.first.isNotEmpty()) {

                            searchFilterText = SpannableString(nameAndNumber?.first)
                        } else {
                            searchFilterText = SpannableString(nameAndNumber?.second)
                        }
                    }
                    InputState.DATE -> {
                        // Label such as "2024.3.5"; Calendar months are 0-based, hence the +1.
                        val c = Calendar.getInstance()
                        c.timeInMillis = contactId!!
                        val year = c.get(Calendar.YEAR)
                        val month = c.get(Calendar.MONTH) + 1
                        val day = c.get(Calendar.DAY_OF_MONTH)
                        searchFilterText = SpannableString("$year.$month.$day")
                    }
                    else -> {}
                }
                // For member or date filters the label is white and the query follows in the
                // search text colour; input is then disabled so the label cannot be edited.
                if (inputMode == InputState.CONTACTS || inputMode == InputState.DATE) {
                    searchFilterText.setSpan(ForegroundColorSpan(Color.WHITE), 0, searchFilterText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    searchWidget?.getEditText()?.setText(searchFilterText)
                    if (searchQueryText != null) {
                        searchQueryText!!.setSpan(ForegroundColorSpan(resources.getColor(R.color.search_view_text_color))
                                , 0, searchQueryText!!.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    searchWidget?.getEditText()?.append(searchQueryText)
                    searchWidget?.getEditText()?.isCursorVisible = false
                    searchWidget?.getEditText()?.enableInput(false)
                }
            }

            // pos counts from the newest result, the label from the oldest: with 5 results pos 0
            // shows "5 of 5" and disables down, pos 4 shows "1 of 5" and disables up. Buttons are
            // re-enabled only on stepping to pos 1 or resultSize-2, i.e. off an end.
            override fun goToMessage(l: Long, pos: Int, resultSize: Int) {
                val position = resultSize - pos
                setSearchedMessageId(l)
                conversationList?.setSelectedMessage(l)
                if (pos == 0) {
                    bottomSheet.disableSearchDownButton(inputMode)
                } else if (pos == 1) {
                    bottomSheet.enableSaerchDownButton(inputMode)
                }
                if (pos == resultSize - 1) {
                    bottomSheet.disableSearchUpButton(inputMode)
                } else if (pos == resultSize - 2) {
                    bottomSheet.enableSearchUpButton(inputMode)
                }
                bottomSheet.showSearchResultInfoText("" + position + " of " + resultSize)
                Logger.log("CHAT_SEARCH ", "goToMessage", "" + position + " of " + resultSize)
                // The flag and redraw let the list jump to the selected message.
                scrollToSearchedMessage = true
                conversationAdapter.notifyDataSetChanged()
                conversationList?.scrollToMessage(l)
            }

            override fun onSearchKeyChanged(searchKey: String) {
                bottomSheet.showSearchResultInfoText("")
                conversationAdapter.setSearchKey(searchKey, inputMode)
            }

            // A miss resets to message mode and clears the key, so no stale highlight stays in the
            // conversationAdapter.
            override fun onNotFound() {
                Logger.log("CHAT_SEARCH ", "notFounded")
                bottomSheet.disableSearchArrowButtons()
                inputMode = InputState.MESSAGE
                arrowNavigator?.search("", true, inputMode)
                setSearchedMessageId(-1)
                conversationAdapter.setSearchKey("", inputMode)
                bottomSheet.disableSearchArrowButtons()
                conversationAdapter.notifyDataSetChanged()
                bottomSheet.showSearchResultInfoText(context!!.getString(R.string.no_results))
            }

            // pos is the number of matches; with more than one, the arrow leading away from the
            // start is enabled, down for dates and up otherwise, matching the swapped arrows in
            // DATE mode.
            override fun onFound(pos: Int) {
                Logger.log("CHAT_SEARCH ", "onFound", pos.toString())
                bottomSheet.showSearchResultInfoText("" + pos)
                if (pos > 1) {
                    when (inputMode) {
                        InputState.DATE -> bottomSheet.enableSearchArrowDownButton()
                        InputState.MESSAGE,
                        InputState.CONTACTS -> bottomSheet.enableSearchArrowUpButton()
                        else -> {}
                    }
                }
            }
        }
        arrowNavigator = SearchHelper(context, conversation?.getConversationId(), searchCallback)
        postSearchRunnable()
        showSearchBar()

    }

    private fun closePanelAndKeyboard() {
        closeBottomPanel(false)
        handleMessageInput(bottomSheet.messageInput)
    }

    /**
     * Removing first means calls within 300 ms of each other lead to a single run.
     */
    private fun postSearchRunnable() {
        uiHandler.removeCallbacks(showSearchRunnable)
        uiHandler.postDelayed(showSearchRunnable, 300L)
    }

    /**
     * Shows the input bar with its search bar on top and hides the kick layout while searching.
     */
    private fun showSearchBar() {
        bottomSheet.visibility = View.VISIBLE
        if (conversationScreen != null) {
            conversationScreen!!.isVisibleKickBottomLayout(false)
        }
        bottomSheet.bottomSearchView?.visibility = View.VISIBLE
        bottomSheet.bottomSearchView?.bringToFront()
    }

    /**
     * A first typed character is ignored; a query shortened to one character by deleting resets to
     * text search with an empty key. Example: "" to "a" (previous 0) returns at once; "ab" to "a"
     * (previous 2) clears the search.
     */
    override fun onSearchChanged(query: String, previousLength: Int) {
        Logger.log("CHAT_SEARCH ", "onQueryTextChanged ", query + ", searchBy " + inputMode)
        val queryInputDetect = query.length == 1 && previousLength >= query.length
        if (query.length == 1 && !queryInputDetect) {
            return
        }
        if (query.length == 0 || queryInputDetect) {
            inputMode = InputState.MESSAGE
        }
        when (inputMode) {
            InputState.MESSAGE ->
                if (arrowNavigator != null) {
                    if (bottomSheet.bottomSearchView != null) {
                        ViewUtils.hideKeyboard(bottomSheet.bottomSearchView!!)
                    }
                    arrowNavigator?.search(if (queryInputDetect) "" else query, true, inputMode)
                }
            InputState.CONTACTS -> {
                conversationScreen?.contactFilterListView?.setVisibility(View.VISIBLE)
                if (contactsAdapter != null) {
                    contactsAdapter?.getFilter()?.filter(query)
                }
            }
            else -> {}
        }


        // A real query shows the clear button; otherwise highlight and key are cleared and the
        // search layout shown again.
        if (query.isNotEmpty() && !queryInputDetect) {
            searchWidget?.getClearView()?.setVisibility(View.VISIBLE)
            setSearching(true)
        } else {
            if (searchWidget?.getClearView() != null) {
                searchWidget?.getClearView()!!.setVisibility(View.GONE)
            }
            setSearchedMessageId(-1)
            conversationAdapter.setSearchKey("", inputMode)
            bottomSheet?.disableSearchArrowButtons()
            conversationAdapter.notifyDataSetChanged()

            postSearchRunnable()
        }
    }

    override fun onSearchSubmit() {
        Logger.log("CHAT_SEARCH ", "onSearchButtonClik ")
        arrowNavigator?.findNext()
    }

    /**
     * Despite the name, focuses the view and asks for the soft keyboard. keyboardIsOpen is set at
     * once, without waiting for the keyboard to appear.
     */
    fun onGalleryClick(view: View?) {
        // The cast yields null rather than throwing if the service is unavailable.
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        view?.requestFocus()
        imm?.showSoftInput(view, 0)
        bottomSheet.keyboardIsOpen = true
    }

    // Opens or closes the attachment menu of the bottom sheet
    private fun toggleBottomPanel() {
        // With the menu open, closing restores what was open before: the emoji panel, the
        // keyboard, or for CLOSE showPanel(GALLERY), which hides a gallery panel still shown.
        // Without a visible panel only the close sound plays, when chat sounds are on.
        if (hasPendingAction) {
            bottomSheet.sendTextContainer?.visibility = View.VISIBLE
            if (isBottomViewVisible()) {
                when (keyboardState) {
                    KeyboardAction.OPEN_EMOTIONS -> {
                        showPanel(conversationScreen?.bottomViewContainer, AttachmentType.EMOTIONS)
                        if (!conversation!!.isNewChat) {
                            bottomSheet.messageInput?.requestFocus()
                        }
                    }
                    KeyboardAction.OPEN_KEYBOARD -> {
                        gifPanelOpen = false
                        addKeyboardListener()
                        showPanel(conversationScreen?.bottomViewContainer, AttachmentType.KEYBOARD)
                        onGalleryClick(bottomSheet.messageInput)
                    }
                    KeyboardAction.CLOSE -> showPanel(conversationScreen?.bottomViewContainer, AttachmentType.GALLERY)
                    else -> {}
                }
            } else if (isChatSoundEnabled()) {
                Engine.getInstance().getSoundService().playSound(R.raw.close_panel)
                Engine.getInstance().getSoundService().release()
            }
            hasPendingAction = !hasPendingAction
            bottomSheet.startLeftAnimation()
        } else if (isGroupMember(conversation!!.e164Number)) {
            bottomSheet.sendTextContainer?.visibility = View.INVISIBLE
            if (!isBottomViewVisible()) {
                keyboardState = if (bottomSheet.keyboardIsOpen) {
                    KeyboardAction.OPEN_KEYBOARD
                } else {
                    KeyboardAction.CLOSE
                }
            } else {
                keyboardState = KeyboardAction.OPEN_EMOTIONS
            }
            setKeyboardMode(false)
            hasPendingAction = !hasPendingAction
            if (bottomSheet.isEditMode) {
                conversationAdapter.notifyDataSetChanged()
            }
            if (canHandleBackPress()) {
                // ADJUST_NOTHING keeps the window from resizing while the keyboard leaves and the
                // panel takes its place.
                activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                bottomSheet.menuBtnContainer
                showPanel(conversationScreen?.bottomViewContainer, AttachmentType.GALLERY)
            }

            bottomSheet.startRightAnimation()
        }
    }

    // Switches the bottom panel to the given type, creating its fragment on first use
    private fun showPanel(view: View?, type: AttachmentType) {
        // Panel fragments are found by the type name as tag. Only EMOTIONS, GALLERY and
        // VOICE_RECORD create fragments; CAMERA, LOCATION, CONTACT and FILE_TRANSFER start another
        // screen or sheet; KEYBOARD and HIDE_ALL only change state.
        if (!isAdded) {
            return
        }
        var fragmentManager: FragmentManager? = null
        // If getting the child fragment manager throws, the error is logged and the switch is
        // dropped.
        try {
            fragmentManager = childFragmentManager
        } catch (e: Exception) {
            Logger.error(logTag, e.message)
        }

        if (fragmentManager == null) {
            return
        }

        // The keyboard-measuring listener stays only while the keyboard is the chosen input.
        if (type != AttachmentType.KEYBOARD) {
            removeKeyboardListener()
        }

        val ft = fragmentManager.beginTransaction()
        var fr = fragmentManager.findFragmentByTag(type.name)

        if (fr != null && fr is GalleryFragment) {
            fr.refresh()
        }

        val needsInflation = fr == null
        var lastAction = BottomSheetAction.NONE
        // For an existing panel only the menu index changes: SENDID when nothing is open, SEND
        // when a shown gallery is being hidden, HIDE otherwise.
        if (!needsInflation) {
            if (!isBottomViewVisible() && !bottomSheet.keyboardIsOpen) {
                setBottomMenuIndex(SENDID)
            } else if (attachmentType == AttachmentType.GALLERY && isBottomViewVisible() && (type == AttachmentType.HIDE_ALL || type == AttachmentType.GALLERY)) {
                setBottomMenuIndex(SEND)
            } else {
                setBottomMenuIndex(HIDE)
            }
        } else {
            when (type) {
                AttachmentType.EMOTIONS -> {
                    setBottomMenuIndex(if (bottomSheet.keyboardIsOpen) HIDE else SENDID)
                    fr = Fragment.instantiate(activity, ChatSmilesFragment::class.java.name)
                    (fr as ChatSmilesFragment).listener = object : ChatSmilesFragment.Listener {
                        override fun onSmileySelected(code: String?) {
                            if (code == null) {
                                return
                            }
                            // A reply being prepared stays pending for the keyed message.
                            if (bottomSheet.mReplyMessage != null) {
                                ConversationManager.setPendingMessage(bottomSheet.mReplyMessage)
                            }
                            // Action 3 sends the code through saveDraftKey.
                            handleSheetAction(3, null, "", 0, "", code, 0.0, 0.0)
                        }

                        override fun onBackspaceClick() {
                            // A DEL key event deletes as if backspace was pressed, so the input
                            // handles spans and selection itself.
                            val keyEvent = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)
                            bottomSheet.messageInput!!.dispatchKeyEvent(keyEvent)
                        }

                        override fun onSmileyInserted(smiley: SpannableStringBuilder) {
                            val input = bottomSheet.messageInput
                            DimensionUtils.insertText(input, smiley, null)

                            if (input != null) {
                                input.post { input.requestFocus() }
                            }
                        }

                        override fun onGifSelected(giphyResult: GiphyResult) {
                            sendGif(giphyResult)
                        }

                        override fun onGifPanelStateChanged(smileId: Int) {
                            // Any id other than 2 leaves gif mode and gives the input focus back.
                            if (smileId != 2 && bottomSheet.gifState != ConversationBottomSheet.GifState.NONE) {
                                bottomSheet.revertToHideState()
                                bottomSheet.removeGifPanel()
                                bottomSheet.messageInput!!.requestFocus()
                            }
                        }
                    }
                    bottomSheet.keyboardIsOpen = false
                }
                AttachmentType.GALLERY -> {
                    setBottomMenuIndex(if (bottomSheet.keyboardIsOpen || isBottomViewVisible()) HIDE else SENDID)
                    fr = Fragment.instantiate(activity, GalleryFragment::class.java.name)
                    val galleryFragment = fr as GalleryFragment?
                    galleryPresenter = galleryFragment
                    galleryFragment!!.setListener(this)
                }
                // Two-row sheet: row 0 takes a photo, row 1 records video. Both are refused while
                // the chat is shown inside a video call, and video also while the converter is
                // busy. A pending reply is kept for the captured media.
                AttachmentType.CAMERA -> {
                    if (bottomSheet.mReplyMessage != null) {
                        ConversationManager.setPendingMessage(bottomSheet.mReplyMessage)
                        bottomSheet.deleteReplyView()
                    }
                    closeBottomSheet()
                    setBottomMenuIndex(HIDE)
                    val actionBottomSheet = ActionBottomSheet()
                    actionBottomSheet.setTitleEnabled(false)
                    val logos = ArrayList<BottomSheetAdapter.Item>()
                    logos.add(BottomSheetAdapter.Item(R.drawable.ic_action_photo, R.string.take_photo_title))
                    logos.add(BottomSheetAdapter.Item(R.drawable.ic_action_video, R.string.take_video_title))
                    actionBottomSheet.setAdapter(BottomSheetAdapter(activity, logos))
                    actionBottomSheet.setClickListener(object : ItemClickListener {
                        override fun onClick(position: Int) {
                            isCameraActionRunning = checkCameraAction()
                            when (position) {
                                0 -> if (!CallingFragmentActivity.chatScreenButtonsState) {
                                    closeBottomSheet()
                                    takePhoto()
                                }
                                1 -> if (!CallingFragmentActivity.chatScreenButtonsState) {
                                    if (!VideoConverter.getInstance().isInProgress()) {
                                        closeBottomSheet()
                                        recordVideo()
                                    } else {
                                        showToast(R.string.is_on_another_process)
                                    }
                                }
                            }
                        }
                    })
                    if (!CallingFragmentActivity.chatScreenButtonsState) {
                        actionBottomSheet.show(childFragmentManager, type.name)
                    } else {
                        BaseScreenFragment.showMessage(context, R.string.camera_is_not_available_video_call)
                    }
                }
                AttachmentType.LOCATION -> {
                    if (bottomSheet.mReplyMessage != null) {
                        ConversationManager.setPendingMessage(bottomSheet.mReplyMessage)
                        bottomSheet.deleteReplyView()
                    }
                    closeBottomSheet()
                    setBottomMenuIndex(HIDE)
                    // Opens 100 ms after the sheet closes.
                    Handler().postDelayed({ openLocationPicker() }, 100L)
                }
                AttachmentType.CONTACT -> {
                    closeBottomSheet()
                    openContactPicker()
                }
                AttachmentType.FILE_TRANSFER -> {
                    closeBottomSheet()
                    setBottomMenuIndex(HIDE)
                    // ACTION_OPEN_DOCUMENT from KitKat on, ACTION_GET_CONTENT before; any MIME
                    // type, openable only, remote documents allowed.
                    val intent: Intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Intent(Intent.ACTION_OPEN_DOCUMENT)
                    } else {
                        Intent(Intent.ACTION_GET_CONTENT)
                    }

                    intent.type = "*/*"
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false)
                    startActivityForResult(intent, fileRequestCode)
                }
                AttachmentType.VOICE_RECORD -> {
                    fr = Fragment.instantiate(activity, VoiceRecordFragment::class.java.name)
                    (fr as VoiceRecordFragment).setListener(this)
                }
                AttachmentType.KEYBOARD -> {
                    gifPanelOpen = false
                    addKeyboardListener()
                    // With a panel open, the touch listener and emoji button are disabled until
                    // the panel animation ends, and the keyboard is requested at once.
                    if (isBottomViewVisible()) {
                        bottomSheet.messageInput!!.setOnTouchListener(null)
                        bottomSheet.emotionsButton!!.isEnabled = false

                        onGalleryClick(bottomSheet.messageInput)
                        setBottomMenuIndex(HIDE)
                    } else if (!bottomSheet.keyboardIsOpen) {
                        setBottomMenuIndex(SENDID)
                    }
                    // An open gif search closes in favour of the keyboard.
                    if (bottomSheet.gifState == ConversationBottomSheet.GifState.SHOW) {
                        toggleGifPanel()
                    }
                }
                AttachmentType.HIDE_ALL -> {
                    if (bottomSheet.keyboardIsOpen) {
                        hideKeyboard(bottomSheet.messageInput)
                    }
                    if (bottomSheet.gifState != ConversationBottomSheet.GifState.NONE) {
                        bottomSheet.rotateOpenMenuContainerBtn(ConversationBottomSheet.MenuState.CLOSE, false)
                    }
                    setBottomMenuIndex(SEND)
                }
            }
        }

        // Decision table: a hidden panel is shown (SHOW); another type over a shown panel swaps
        // fragments without animation, except the keyboard, which slides the panel away
        // (OPEN_KEYBOARD); the same type over a shown panel hides it (HIDE).
        val sameType = attachmentType != null && attachmentType == type
        val isShown = view != null && view.visibility == View.VISIBLE
        val isCreated = fr != null

        if (!sameType && !isShown) {
            updateAttachmentButtons(attachmentType, false)
            updateAttachmentButtons(type, true)
            lastAction = BottomSheetAction.SHOW
        } else if (sameType && !isShown) {
            updateAttachmentButtons(attachmentType, false)
            updateAttachmentButtons(type, true)
            lastAction = BottomSheetAction.SHOW
        } else if (!sameType && isShown) {
            updateAttachmentButtons(attachmentType, false)
            updateAttachmentButtons(type, true)
            lastAction = if (type == AttachmentType.KEYBOARD) BottomSheetAction.OPEN_KEYBOARD else BottomSheetAction.DO_NOTHING
        } else if (sameType && isShown) {
            updateAttachmentButtons(attachmentType, false)
            updateAttachmentButtons(type, false)
            lastAction = BottomSheetAction.HIDE
        }

        // Only one panel fragment is visible at a time.
        if (activePanelFragment != null) {
            ft.hide(activePanelFragment!!)
        }

        // New fragments are added under the type name so the next call finds them; types without a
        // fragment only hide a shown panel or let the keyboard take its place.
        if (isCreated) {
            if (needsInflation) {
                ft.add(R.id.bottom_view_fragment_holder, fr!!, type.name)
            }
            ft.show(fr!!)
            activePanelFragment = fr
            animatePanel(view, lastAction)
        } else if (isShown) {
            animatePanel(view, if (lastAction == BottomSheetAction.OPEN_KEYBOARD) lastAction else BottomSheetAction.HIDE)
        }
        // commitAllowingStateLoss does not throw when the state has already been saved.
        ft.commitAllowingStateLoss()
        this.attachmentType = type
    }

    /**
     * animate bottom panel
     * @param panel bottom panel
     * @param action bottom panel action
     */
    private fun animatePanel(panel: View?, action: BottomSheetAction) {
        // SHOW slides the panel up from its own height in 200 ms and hides the keyboard; HIDE sets
        // it GONE at once with a 100 ms run; OPEN_KEYBOARD slides it down in 500 ms and sets it
        // GONE at the end, so the keyboard takes its place. NONE and DO_NOTHING do nothing.
        if (action == BottomSheetAction.NONE) {
            return
        }
        if (panel == null) {
            return
        }
        var startOffset: Long = 0
        var endOffset: Long = 0
        var duration: Long = 0
        when (action) {
            BottomSheetAction.SHOW -> {
                startOffset = panel.height.toLong()
                activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                hideKeyboard(bottomSheet.messageInput)
                panel.visibility = View.VISIBLE
                endOffset = 0L
                duration = 200
            }
            BottomSheetAction.HIDE -> {
                startOffset = 0L
                endOffset = panel.height.toLong()
                panel.visibility = View.GONE
                duration = 100
            }
            BottomSheetAction.OPEN_KEYBOARD -> {
                startOffset = 0L
                endOffset = panel.height.toLong()
                duration = 500
            }
            else -> return
        }

        val animate = TranslateAnimation(0.0f, 0.0f, startOffset.toFloat(), endOffset.toFloat())
        animate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            }

            override fun onAnimationEnd(animation: Animation) {
                if (action == BottomSheetAction.OPEN_KEYBOARD) {
                    panel.visibility = View.GONE
                }
                // After any animation the window resizes with the keyboard again, and the emoji
                // button and input, disabled when the switch began, are re-enabled with the touch
                // listener restored.
                activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

                bottomSheet.emotionsButton?.isEnabled = true
                bottomSheet.messageInput?.isEnabled = true
                bottomSheet.messageInput?.setOnTouchListener(touchListener)

            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        animate.duration = duration
        panel.startAnimation(animate)
    }

    /**
     * detects available panel and update their text input buttons state
     *
     */
    private fun updateAttachmentButtons(attachmentType: AttachmentType?, isActive: Boolean) {
        // Voice: active mic icon without background, or the normal icon with background. Emotions:
        // the button shows the keyboard state while the emoji panel is active, the smiley
        // otherwise. Other types have no button state.
        if (attachmentType == null) {
            return
        }

        when (attachmentType) {
            AttachmentType.VOICE_RECORD -> if (isActive) {
                bottomSheet.sendVoiceLayout!!.setBackgroundResource(0)
                bottomSheet.sendImageVoice!!.setImageResource(R.drawable.mic_icon_active)
            } else {
                bottomSheet.sendVoiceLayout!!.setBackgroundResource(R.drawable.mic_icon_background)
                bottomSheet.sendImageVoice!!.setImageResource(R.drawable.mic_icon)
            }
            AttachmentType.EMOTIONS -> if (isActive) {
                bottomSheet.changeSmileyButtonState(ConversationBottomSheet.KeyboardState.KEYBOARD)
            } else {
                bottomSheet.changeSmileyButtonState(ConversationBottomSheet.KeyboardState.SMILEY)
            }
            else -> {
            }
        }

    }

    /**
     * add keyboard listener to content screen
     */
    private fun addKeyboardListener() {
        conversationScreen?.viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)
    }

    /**
     * clear keyboard listener to content screen
     */
    private fun removeKeyboardListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            conversationScreen?.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
        } else {
            conversationScreen?.viewTreeObserver?.removeGlobalOnLayoutListener(globalLayoutListener)
        }
        // The keyboard is no longer tracked, so it also stops counting as open.
        bottomSheet.keyboardIsOpen = false
    }

    /**
     * update bottom container height
     *
     */
    private fun setBottomContainerHeight(height: Int) {
        // New LinearLayout params replace the old ones, so the container must sit in a
        // LinearLayout.
        conversationScreen?.bottomViewContainer?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        conversationScreen?.bottomViewContainer?.requestLayout()
        conversationScreen?.bottomViewContainer?.invalidate()
        conversationScreen?.bottomViewContainer?.refreshDrawableState()
    }

    override fun getContentWidth(): Int {
        return computeContentWidth()
    }

    /**
     * Screen width less 50 dp: 1080 px at density 3 gives 930.
     */
    private fun computeContentWidth(): Int {
        val displayMetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        return displayMetrics.widthPixels - DimensionUtils.dpToPx(50)
    }

    override fun onGalleryButtonClick() {
        if (!isAttachmentBlocked()) {
            showPanel(conversationScreen?.bottomViewContainer, AttachmentType.GALLERY)
        }
    }

    /**
     * Sends the gallery selection, or the typed text when nothing is selected, and closes the
     * attachment menu if open. Users who left the group get the alert from isGroupMember instead.
     */
    override fun onSendClick() {
        if (conversation == null) {
            return
        }
        if (isGroupMember(conversation?.getConversationJid())) {
            sendSelectedGalleryItems()
            if (hasPendingAction) {
                toggleBottomPanel()
            }
        }
    }

    /**
     * Only for a locked or processed recording: playback stops, the UI returns to idle and the
     * recorder stops. A recording with a path and at least one second is sent as a voice message.
     */
    override fun onSendRecordingClick() {
        val oldRecordState = recordState
        if (getRecordService().getPlayState() === RecordStates.PlayRecordState.IN_PLAY) {
            getRecordService().stopPlayback()
        }

        if (recordState == ConversationMenuState.MenuState.LOCK || recordState == ConversationMenuState.MenuState.PROCESS) {
            setMenuState(ConversationMenuState.MenuState.NONE)
            resetRecordingUi()
            setChatInputEnabled(true)
            bottomSheet.fantasticGroup.scaleDownMicLayout()
            bottomSheet.hideVoicePlayView()
            bottomSheet.showMenuBottomView()
            bottomSheet.sendImageVoice!!.setImageResource(R.drawable.mic_icon)
            if (getRecordService().recordPath != null && !getRecordService().recordPath.isEmpty()) {
                if (hasPendingAction) {
                    bottomSheet.menuBtnContainer.visibility = View.VISIBLE
                }
                getRecordService().setRecordFinishedCallback(null)
                finishRecording()
                val duration = getRecordService().getDuration(getRecordService().recordPath)
                val toInt = DimensionUtils.durationToSeconds(duration)
                if (toInt < 1) {
                    return
                }
                val msgView = DimensionUtils.durationToSeconds(duration)
                val filePath = getRecordService().recordPath
                sendFileMessage(filePath, msgView, null)
                bottomSheet.sendAndVoiceButtonsVisibility(false)
            }
        }
    }

    override fun openFilePanel() {
        if (isGroupMember(conversation!!.getConversationJid())) {
            showPanel(conversationScreen?.bottomViewContainer, AttachmentType.FILE_TRANSFER)
        }
    }

    private fun isGroupMember(contact: String?): Boolean {
        // Empty or one-character ids and chats that are not groups are allowed. Member jids are
        // compared by the part before "|", e.g. "123|x" as "123".
        if (contact == null || contact.length <= 1) {
            return true
        }

        val ngm = NotificationEngine.getInstance().getGroupManager()
        val gm = ngm.getGroup(contact)
        // When this JID is a group the user is no longer an active member of, an alert is shown and
        // the caller must not open the panel.
        if (gm != null && gm.activeMembers.none { it.memberJid?.substringBefore("|") == getUsername() }) {
            com.zalrebex.zangi.helpers.ActivityLauncher.showGroupAlert(activity, contact, null)
            return false
        }

        return true
    }

    override fun openCamera() {
        // On low memory the user is warned first, and OK still opens the camera through
        // onLowMemoryConfirmed. setKeyboardMode(true) runs in every case.
        val memoryInfo = getMemoryInfo()
        if (memoryInfo.lowMemory) {
            val builder = com.zalrebex.zangi.utils.DialogUtils.createAlertDialogBuilder(context)
            builder.setMessage(getString(R.string.memory_is_full_message))
            builder.setCancelable(true)
            builder.setPositiveButton(getString(R.string.ok)) { _, _ -> onLowMemoryConfirmed() }
            val dialog = builder.create()
            dialog.show()
        } else if (isGroupMember(conversation?.getConversationJid())) {
            showPanel(conversationScreen?.bottomViewContainer, AttachmentType.CAMERA)
        }

        setKeyboardMode(true)
    }

    // Only multi-line input changes the height of the text container
    private fun setKeyboardMode(isCamera: Boolean) {
        if (bottomSheet.messageInput!!.getLineCount() > 1) {
            val sendTextContainer = bottomSheet.sendTextContainer!!
            val paramsKeyboard = sendTextContainer.layoutParams
            // The camera restores wrap-content height; otherwise the container is fixed at 36 dp.
            if (isCamera) {
                paramsKeyboard.height = RelativeLayout.LayoutParams.WRAP_CONTENT
            } else {
                paramsKeyboard.height = DimensionUtils.dpToPx(36)
            }
            bottomSheet.sendTextContainer!!.layoutParams = paramsKeyboard
        }
    }

    private fun getMemoryInfo(): ActivityManager.MemoryInfo {
        val activityManager = context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        return memoryInfo
    }

    override fun openLocationPanel() {
        if (isGroupMember(conversation?.getConversationJid())) {
            showPanel(conversationScreen?.bottomViewContainer, AttachmentType.LOCATION)
        }
    }

    override fun openContactPanel() {
        if (isGroupMember(conversation?.getConversationJid())) {
            bottomSheet.deleteReplyView()
            showPanel(conversationScreen?.bottomViewContainer, AttachmentType.CONTACT)
        }
    }

    /**
     * The button and input are disabled until animatePanel's end re-enables them. A shown panel
     * gives way to the keyboard, otherwise the emoji panel opens; the padding values position the
     * icon for each state.
     */
    override fun onEmojiButtonClick() {
        if (isGroupMember(conversation?.e164Number)) {
            bottomSheet.emotionsButton?.isEnabled = false
            bottomSheet.messageInput?.isEnabled = false
            ConversationManager.setPendingMessage(bottomSheet.mReplyMessage)
            if (isBottomViewVisible()) {
                showPanel(conversationScreen?.bottomViewContainer, AttachmentType.KEYBOARD)
                bottomSheet.emotionsButton!!.setPadding(DimensionUtils.dpToPx(6), DimensionUtils.dpToPx(6), DimensionUtils.dpToPx(6), DimensionUtils.dpToPx(6))
            } else {
                showPanel(conversationScreen?.bottomViewContainer, AttachmentType.EMOTIONS)
                bottomSheet.emotionsButton!!.setPadding(-1, DimensionUtils.dpToPx(6), DimensionUtils.dpToPx(11), DimensionUtils.dpToPx(8))
                // Focus goes to the input only for chats that are not new.
                if (conversation != null && !conversation!!.isNewChat) {
                    bottomSheet.messageInput?.requestFocus()
                }
            }
        }
    }

    /**
     * In the HIDE gif state the button leaves gif mode; otherwise it toggles the attachment menu.
     */
    override fun onAttachmentButtonClick() {
        if (bottomSheet.gifState == ConversationBottomSheet.GifState.HIDE) {
            toggleGifPanel()
        } else {
            toggleBottomPanel()
        }
    }

    override fun onAudioWaveStart(v: AudioWaveView) {
        // Preview playback uses WITHOUT_MSG_ID so it is not taken for a sent message.
        getRecordService().togglePlayback(getRecordService().recordPath, WITHOUT_MSG_ID, v)
    }

    override fun onAudioWaveSeek(v: AudioWaveView) {
        getRecordService().seekTo(getRecordService().recordPath, WITHOUT_MSG_ID, v, v.progress.toInt())
    }

    override fun onVoicePreviewPlayClick(v: AudioWaveView) {
        try {
            val sfile = getRecordService().recordPath
            val f = File(sfile)
            // The icon follows the state before the toggle below.
            if (bottomSheet.playVoiceFile != null) {
                if (getRecordService().isPlaying) {
                    bottomSheet.playVoiceFile!!.setImageResource(R.drawable.pause_voice)
                } else {
                    bottomSheet.playVoiceFile!!.setImageResource(R.drawable.play_voice)
                }
            }
            getRecordService().togglePlayback(f.absolutePath, WITHOUT_MSG_ID, v)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun onVoicePreviewDeleteClick() {
        // Preview playback stops before the preview UI is reset.
        if (getRecordService().playState == RecordStates.PlayRecordState.IN_PLAY) {
            getRecordService().stopPlayback()
        }
        resetVoiceRecordUi()
    }

    override fun onTypingChanged(on: Boolean) {
        // Sends our typing state for this conversation.
        messageService?.updateState(on, conversation?.conversationJid)
    }

    override fun onArrowUpClick() {
        Logger.logAll("CHAT_SEARCH ", "arrowUpClick ")
        if (arrowNavigator != null) {
            // In DATE mode each arrow moves the navigator the opposite way.
            if (inputMode == InputState.DATE) {
                arrowNavigator?.moveDown()
            } else {
                arrowNavigator?.moveUp()
            }
        }
    }

    override fun onArrowDownClick() {
        Logger.logAll("CHAT_SEARCH ", "arrowDownClick ")
        if (arrowNavigator != null) {
            if (inputMode == InputState.DATE) {
                arrowNavigator?.moveUp()
            } else {
                arrowNavigator?.moveDown()
            }
        }
    }

    override fun restoreIncompleteText() {
        // While the gif panel is open the typed text is saved instead of restored
        if (bottomSheet.gifState != ConversationBottomSheet.GifState.NONE &&
                bottomSheet.gifState != ConversationBottomSheet.GifState.REVERTED) {
            if (bottomSheet.gifState == ConversationBottomSheet.GifState.SHOW &&
                    bottomSheet.gifLastState == ConversationBottomSheet.GifState.NONE) {
                saveIncompleteText(conversation, if (bottomSheet.messageInput != null) bottomSheet.messageInput!!.text else "")
            }
            return
        }
        // buildTitle, despite its name, writes the stored draft into the input and returns it; the
        // lines below write it once more.
        val incompleteText = buildTitle(conversation)

        if (context == null) return

        val ss2 = SpannableStringBuilder()
        if (HtmlSpanUtils.buildSpannable(incompleteText, ss2, context!!.resources)) {
            DimensionUtils.setText(bottomSheet.messageInput, ss2, null, TextView.BufferType.SPANNABLE)
            try {
                bottomSheet.messageInput!!.setSelection(bottomSheet.messageInput!!.text.length)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            if (incompleteText != "") {
                bottomSheet.unsendedText = incompleteText
            }
            bottomSheet.messageInput!!.setSelection(incompleteText.length)
        }
        // The stored draft is in the input now, so leaving the screen may save it again.
        draftEnabled = true

        // After leaving gif mode the emoji panel refreshes after one second.
        if (activePanelFragment is ChatSmilesFragment) {
            if (bottomSheet.gifState == ConversationBottomSheet.GifState.REVERTED) {
                ZangiApplication.getMainHandler().postDelayed({
                    if (activePanelFragment is ChatSmilesFragment) {
                        (activePanelFragment as ChatSmilesFragment).refresh()
                    }
                }, 1000)
            }
        }
    }

    /**
     * Returns the stored draft ("" when detached or without jid) and puts it into the input: as
     * spans when HtmlSpanUtils converts it, else as plain text, with the cursor at the end.
     */
    private fun buildTitle(conversation: SmsConversation?): String {
        if (!isAdded) {
            return ""
        }

        if (conversation != null && !TextUtils.isEmpty(conversation.conversationJid)) {
            val incompleteText = conversation.incompleteText ?: ""

            Logger.log(logTag, "__setIncompleteText__  GET  jid = " + conversation.conversationJid + " setIncompleteText = " + incompleteText)

            val ss2 = SpannableStringBuilder()
            if (HtmlSpanUtils.buildSpannable(incompleteText, ss2, resources)) {
                DimensionUtils.setText(bottomSheet.messageInput, ss2, null, TextView.BufferType.SPANNABLE)
                try {
                    bottomSheet.messageInput!!.setSelection(bottomSheet.messageInput!!.text.length)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else {
                if (incompleteText != "") {
                    bottomSheet.unsendedText = incompleteText
                }

                bottomSheet.messageInput?.setSelection(incompleteText.length)
            }
            return incompleteText
        } else {
            return ""
        }
    }

    /**
     * Writes the draft only when it changed; TextUtils.equals treats null and "" as different, so
     * a null draft becomes "". No change event is posted from here.
     */
    private fun saveIncompleteText(conversation: SmsConversation?, newText: CharSequence?) {
        if (conversation == null || TextUtils.isEmpty(conversation.conversationJid)) {
            return
        }
        val incompleteText = newText?.toString() ?: ""
        val old = conversation.incompleteText
        val isEquals = TextUtils.equals(old, incompleteText)
        if (!isEquals) {
            conversation.incompleteText = incompleteText
            Logger.log(logTag, "__setIncompleteText__  SET  jid = " + conversation.conversationJid + " setIncompleteText = " + incompleteText)
            messageService?.setIncompleteText(conversation, incompleteText, null)
        }
    }

    override fun getGifsLayout(): GifLinearLayout? {
        return conversationScreen!!.gifsLinearLayout
    }

    override fun onShowGifLayout() {
        conversationScreen?.showGifLayout()
    }

    private fun handleSoundOption(option: Int) {
        if (!isChatSoundEnabled()) return

        if (option == keyboardHeightMode) {
            Engine.getInstance().soundService.playSentSound()
        } else if (option == containerId) {
            Engine.getInstance().soundService.playReceivedSound()
        } else if (option == hiddenHeightMode) {
            Engine.getInstance().soundService.playNotificationSound()
        }
    }

    /**
     * Reads the user setting on first use, defaulting to on.
     */
    fun isChatSoundEnabled(): Boolean {
        if (chatSoundSetting == -1) {
            chatSoundSetting = if (getUserSettings().getBoolean("com.x2one.flow.CHAT_SOUND", true)) 1 else 0
        }

        return chatSoundSetting == 1
    }

    /**
     * Called when the gif preview closes: gifs in the list play again and the app bar returns.
     */
    override fun onDestroyed() {
        setForwardMode(true)
        if (appBarLayout != null) {
            appBarLayout!!.show()
        }
    }

    /**
     * Full-screen gif preview added over the activity's drawer layout and put on the back stack;
     * the app bar hides, the reply stays pending, and 500 ms later list gifs stop.
     */
    private fun openGifFragment(giphyResult: GiphyResult) {
        val fr = GiphyPreviewFragment()
        fr.setListener(this)

        if (appBarLayout != null) {
            appBarLayout!!.hide()
        }

        ConversationManager.setPendingMessage(bottomSheet.mReplyMessage)

        val bundle = Bundle()
        bundle.putSerializable("giphyResult", giphyResult)
        fr.arguments = bundle
        fr.setGiphyResult(giphyResult)
        activity?.supportFragmentManager?.beginTransaction()
                ?.add(R.id.drawer_layout, fr)
                ?.addToBackStack("")
                ?.commit()
        Handler().postDelayed({ setForwardMode(false) }, 500)
    }

    /**
     * From SHOW the gif pane closes and the keyboard returns. Otherwise the state becomes SHOW,
     * the gif layout toggles, and for members the emoji panel opens with keyboardState recording
     * what to restore.
     */
    private fun toggleGifPanel() {
        if (bottomSheet.gifState == GifState.SHOW) {
            bottomSheet.showGifPannel()
            bottomSheet.gifState = GifState.HIDE
            gifPanelOpen = false
            addKeyboardListener()
            onGalleryClick(bottomSheet.messageInput)
        } else {
            bottomSheet.gifState = GifState.SHOW
            if (bottomSheet.gifsLinearLayout.visibility == View.VISIBLE) {
                bottomSheet.changeGifLayoutVisability(View.GONE)
            } else {
                bottomSheet.changeGifLayoutVisability(View.VISIBLE)
            }
            if (!isGroupMember(conversation?.e164Number)) {
                return
            }
            // Both branches without a visible panel record OPEN_KEYBOARD.
            if (isBottomViewVisible()) {
                keyboardState = KeyboardAction.OPEN_EMOTIONS
            } else if (bottomSheet.keyboardIsOpen) {
                keyboardState = KeyboardAction.OPEN_KEYBOARD
            } else {
                keyboardState = KeyboardAction.OPEN_KEYBOARD
            }
            // A multi-line input is shrunk back to one line before the emotions panel opens
            if (bottomSheet.messageInput != null && bottomSheet.messageInput!!.lineCount > 1) {
                var params: ViewGroup.LayoutParams? = null
                if (bottomSheet.sendTextContainer != null) {
                    params = bottomSheet.sendTextContainer!!.layoutParams
                }
                if (params != null) {
                    params.height = DimensionUtils.dpToPixels(36)
                }
                bottomSheet.sendTextContainer?.layoutParams = params
            }
            showPanel(conversationScreen?.bottomViewContainer, AttachmentType.EMOTIONS)
        }
    }

    fun updatePlayVoiceState() {
        // Only the preview of a processed recording has a play button to update.
        if (bottomSheet.playVoiceFile == null || recordState != MenuState.PROCESS) {
            return
        }
        // Preview playing: light waveform, pause icon, running time; otherwise the play icon, with
        // a dark waveform once playback has stopped.
        if (BaseScreenFragment.getRecordService().playingMsgId == WITHOUT_MSG_ID && BaseScreenFragment.getRecordService().playState === RecordStates.PlayRecordState.IN_PLAY) {
            bottomSheet.audioWaveView!!.setWaveFisrtColor(resources.getColor(R.color.amplitude_light_blue_color))
            bottomSheet.playVoiceFile!!.setImageResource(R.drawable.pause_voice)
            bottomSheet.voiceTimeText!!.text = BaseScreenFragment.getRecordService().currentPlayTime
        } else {
            if (BaseScreenFragment.getRecordService().playState === RecordStates.PlayRecordState.STOPED_PLAY) {
                bottomSheet.audioWaveView!!.setWaveFisrtColor(resources.getColor(R.color.amplitude_dark_blue_color))
            }
            bottomSheet.playVoiceFile!!.setImageResource(R.drawable.play_voice)
        }
    }

    @SuppressLint("WakelockTimeout")
    private fun acquireWakeLock() {
        // Screen-dim lock without timeout, held until releaseWakeLock.
        val pm = activity?.getSystemService(Context.POWER_SERVICE) as PowerManager?
        if (pm == null) return
        wakeLock = pm.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK, "by record")
        if (wakeLock != null && !wakeLock!!.isHeld) {
            wakeLock!!.acquire()
        }
    }

    /**
     * Shows the lock hint and slides it in with slideAnimator from 100 to 0 over 100.
     */
    fun showVisualizer() {
        getLockAnimationView()?.visibility = View.VISIBLE
        val animator = HtmlSpanUtils.slideAnimator(getLockAnimationView(),
                100.0f, 0.0f, 100)
        animator.start()
    }

    fun animateVisualizerBackground () {
        // Slides the visualizer background to its resting place, making it visible when the
        // animation starts.
        conversationScreen?.visualizerBackground?.animate()?.setDuration(100)?.translationY(0f)?.setInterpolator(AccelerateDecelerateInterpolator())?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                conversationScreen?.visualizerBackground?.visibility = View.VISIBLE
            }
        })?.start()
    }

    override fun getRecordState(): MenuState? {
        return recordState
    }

    private fun cancelVoiceMessage() {
        if (isChatSoundEnabled()) {
            Engine.getInstance().soundService.playSound(R.raw.cancel_voice_message)
            Engine.getInstance().soundService.stopSound()
        }
    }

    override fun hasMessageText(): Boolean {
        // Elvis binds tighter than >, so a missing input counts as no text.
        return bottomSheet.messageInput?.text?.length?:0 > 0
    }

    private fun releaseWakeLock() {
        // Release errors are logged and swallowed.
        if (wakeLock != null && wakeLock!!.isHeld) {
            try {
                wakeLock!!.release()
            } catch (e: Exception) {
                Logger.log(logTag, "Can't release wakelock")
            }

        }
    }

    /**
     * Only CLICK-started recordings drive the on-screen timer.
     */
    fun onRecordStateChanged(state: RecordStates.PlayRecordState) {
        when (state) {
            RecordStates.PlayRecordState.RECORDING -> if (recordTrigger == ButtonsState.CLICK) {
                startRecordTimer()
            }
            RecordStates.PlayRecordState.STOP_RECORDING -> {
                if (isHidden) {
                    conversationScreen?.scrollButton?.visibility = View.VISIBLE
                }
                if (recordTrigger == ButtonsState.CLICK) {
                    stopRecordTimer()
                    // After a click-started recording stops, the UI is reset only when SignalState
                    // reports active.
                    if (SignalState.isActive()) {
                        resetRecordUi()
                        resetVoiceRecordUi()
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Back to idle: visualizer hidden, NONE (which also re-enables input and unlocks orientation),
     * menu view, dragging allowed, mic icon.
     */
    private fun resetRecordUi() {
        hideVisualizer()
        setMenuState(MenuState.NONE)
        bottomSheet.showMenuBottomView()
        setDragEnabled(true)
        bottomSheet.sendImageVoice!!.setImageResource(R.drawable.mic_icon)
    }

    /**
     * LOCK shows an upper-case cancel button that discards the recording; otherwise the
     * slide-to-cancel hint, its arrow left or right depending on isRtl and isGroupChat, with no
     * click handler.
     */
    private fun updateCancelRecordText() {
        if (bottomSheet.recordCancelText == null) {
            return
        }
        if (recordState == MenuState.LOCK) {
            bottomSheet.recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            bottomSheet.recordCancelText!!.setTextColor(resources.getColor(R.color.app_main_color))
            bottomSheet.recordCancelText!!.setText(R.string.cancel)
            bottomSheet.recordCancelText!!.isAllCaps = true
            bottomSheet.recordCancelText!!.setOnClickListener { v ->
                cancelVoiceMessage()
                resetFantasticGroup()
            }
        } else {
            if (isRtl) {
                if (isGroupChat) {
                    bottomSheet.recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cancel_left, 0, 0, 0)
                } else {
                    bottomSheet.recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cancel_right, 0)
                }
            } else {
                if (isGroupChat) {
                    bottomSheet.recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cancel_right, 0)
                } else {
                    bottomSheet.recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cancel_left, 0, 0, 0)
                }
            }
            bottomSheet.recordCancelText!!.setTextColor(resources.getColor(R.color.slide_to_cancel_color))
            bottomSheet.recordCancelText!!.setText(R.string.cancel_recording_text)
            bottomSheet.recordCancelText!!.isAllCaps = false
            bottomSheet.recordCancelText!!.setOnClickListener(null)
        }


    }

    private fun resetFantasticGroup() {
        bottomSheet.showMenuBottomView()
        resetVoiceRecordUi()
        resetRecordingUi()
        bottomSheet.fantasticGroup.setCanDrag(true)
        bottomSheet.fantasticGroup.scaleDownMicLayout()
    }

    /**
     * A two-hour countdown ticking every 100 ms serves as stopwatch: elapsed = 7,200,000 minus
     * remaining, so 7,195,000 remaining shows 5 s. The text is rewritten only when it changes.
     * Synchronized with stopRecordTimer.
     */
    @Synchronized
    private fun startRecordTimer() {
        stopRecordTimer()
        conversationScreen ?: return
        val maxDuration = 2 * 60 * 60 * 1000L
        val interval = 100L
        countDownTimer = object : CountDownTimer(maxDuration, interval) {
            override fun onTick(millisUntilFinished: Long) {
                val elapsed = maxDuration - millisUntilFinished
                val text = DateFormatter.formatDuration(elapsed)
                if (bottomSheet.recordTimerText == null) return
                try {
                    if (text != bottomSheet.recordTimerText!!.text.toString()) {
                        bottomSheet.recordTimerText!!.text = text
                    }
                } catch (_: Exception) {
                    bottomSheet.recordTimerText!!.text = text
                }
                // Drive the waveform to match real mic amplitude
                var maxAmplitude = 0
                try {
                    if (getRecordService().mediaRecorder != null) {
                        // The waveform gets the recorder's peak amplitude since the last read, or
                        // 0 without a recorder.
                        maxAmplitude = getRecordService().mediaRecorder.maxAmplitude
                    }
                } catch (_: NullPointerException) {}
                conversationScreen?.visualizerView?.update(maxAmplitude)
            }

            override fun onFinish() = Unit
        }.also {
            it.start()
            // Starting the timer also hides the bottom search UI.
            handler.post(hideSearchTask)
        }
    }

    /**
     * Resets the timer text to zero and re-enables the input once the posted runnable runs on the
     * view.
     */
    @Synchronized
    private fun stopRecordTimer() {
        if (countDownTimer != null) {
            countDownTimer?.cancel()
            countDownTimer = null
        }
        if (bottomSheet.recordTimerText != null) {
            bottomSheet.recordTimerText!!.post {
                val text = DateFormatter.formatDuration(0)
                if (bottomSheet.recordTimerText != null) {
                    bottomSheet.recordTimerText!!.text = text
                }
                resetInput()
            }
        }
    }

    /**
     * Discards the recording state: timer stopped, callback cleared, wake lock released, idle UI,
     * dragging allowed, input focused.
     */
    private fun resetRecordingUi() {
        if (countDownTimer != null) {
            countDownTimer?.cancel()
            countDownTimer = null
        }
        getRecordService().setRecordFinishedCallback(null)
        releaseWakeLock()
        getRecordService().setRecordPath(getRecordService().getRecordPath())
        resetRecordUi()
        bottomSheet.fantasticGroup?.scaleDownMicLayout()
        bottomSheet.fantasticGroup?.setCanDrag(true)
        bottomSheet.messageInput!!.requestFocus()
    }

    /**
     * Starts the mic icon pulse animation in the record bar.
     */
    private fun startMicPulse() {
        if (bottomSheet.recordMicIcon == null) return
        if (micPulseAnimator != null) stopMicPulse()
        // Alpha runs 1 to 0 in 500 ms and back, forever, so one blink lasts a second.
        micPulseAnimator = HtmlSpanUtils.createFadeAnimator(bottomSheet.recordMicIcon, 1.0f, 0.0f, 500L)
        micPulseAnimator?.apply {
            repeatMode = android.animation.ValueAnimator.REVERSE
            repeatCount = android.animation.ValueAnimator.INFINITE
            start()
        }
    }

    /**
     * Stops the mic icon pulse animation.
     */
    private fun stopMicPulse() {
        if (micPulseAnimator == null) return
        micPulseAnimator?.cancel()
        micPulseAnimator = null
    }

    override fun refreshPlayItems() {
        conversationAdapter.updatePlayItems()
    }

    /**
     * The duration sr is passed as the size argument, and the current time becomes the message
     * key, so the id is "msgId" followed by that time.
     */
    override fun sendVoiceMessage(path: String?, sr: Long) {
        conversationAdapter.updatePlayItems()
        if (!path.isNullOrEmpty()) {
            handleSheetAction(
                2, null, path,
                sr.toInt(), System.currentTimeMillis().toString() + "", "", 0.0, 0.0
            )
        }
    }

    /**
     * Leaves the preview: idle state, visualizer hidden, dragging allowed, play view hidden, mic
     * icon back, input focused.
     */
    private fun resetVoiceRecordUi() {
        setMenuState(MenuState.NONE)
        hideVisualizer()
        setDragEnabled(true)
        bottomSheet.hideVoicePlayView()
        bottomSheet.sendImageVoice!!.setImageResource(R.drawable.mic_icon)
        if (getRecordService().getRecordPath() != null) {
            getRecordService().setRecordPath(
                getRecordService().getRecordPath()
            )
        }
        bottomSheet.messageInput?.requestFocus()
    }

    /**
     * Also hides the lock animation and rewinds it to frame 0.
     */
    fun setDragEnabled(flag: Boolean) {
        getLockAnimationView()?.visibility = View.GONE
        getLockAnimationView()?.cancelAnimation()
        getLockAnimationView()?.setFrame(0)
        bottomSheet.fantasticGroup?.setCanDrag(flag)
    }

    /**
     * Stops the timer and slides the visualizer background 100 dp down in 100 ms; at the end it is
     * GONE and the visualizer recreated empty.
     */
    fun hideVisualizer() {
        countDownTimer?.cancel()
        countDownTimer = null
        conversationScreen?.visualizerBackground?.animate()
            ?.setDuration(100L)
            ?.translationY(DimensionUtils.dpToPx(100).toFloat())
            ?.setInterpolator(AccelerateDecelerateInterpolator())
            ?.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    conversationScreen?.visualizerBackground?.visibility = View.GONE
                    conversationScreen?.visualizerView?.recreate()
                }
            })
            ?.start()
    }

    /**
     * Sole writer of recordState. NONE also unlocks the orientation and re-enables the input; null
     * is ignored.
     */
    private fun setMenuState(state: MenuState?) {
        when (state) {
            MenuState.LOCK -> {
                recordState = MenuState.LOCK
            }

            MenuState.PROCESS -> {
                recordState = MenuState.PROCESS
            }

            MenuState.NONE -> {
                recordState = MenuState.NONE
                activity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                bottomSheet.messageInput?.setEnabled(true)
            }

            else -> {}
        }
    }

    /**
     * Codes: 0 send or edit text, 1 resend a message, 2 send a voice file, 3 send a keyed message,
     * 4 send a location, -1 offer an SMS to a number not on the service. The send button is
     * disabled during the dispatch.
     */
    fun handleSheetAction(state: Int, _zangiMessage: ZangiMessage?, filePath: String,
                          time: Int, msgId: String, key: String, lat: Double, lon: Double) {
        disableSendButton()
        when (state) {
            0 -> {
                // Text longer than 15000 characters is refused with a toast.
                if (bottomSheet.messageInput!!.length() <= 15000) {
                    if (bottomSheet.isEditMode) {
                        editMessage(bottomSheet.editedMessage, bottomSheet.messageInput!!.text.toString())
                    } else {
                        sendTypedMessage()
                    }
                } else {
                    Toast.makeText(context, resources.getString(R.string.character_limit), Toast.LENGTH_SHORT).show()
                }
            }
            1 -> handleState(_zangiMessage)
            2 -> sendFileMessage(
                filePath,
                time,
                msgId
            )
            3 -> saveDraftKey(key)
            // Passed as longitude then latitude, matching sendLocation's parameter order.
            4 -> sendLocation(lon, lat)
            -1 -> {
                // The recipient number comes from the message's to jid.
                val number = ZangiEngineUtils.getNumberFromJid(_zangiMessage!!.to)
                val text = _zangiMessage.msg
                val msgId = _zangiMessage.msgId
                showNonZangiDialog(number ?: "", text, msgId)
            }
        }
        enableSendButton()
    }

    /**
     * Three buttons: send sends an SMS over HTTP, invite puts the number into the input, cancel
     * does nothing.
     */
    private fun showNonZangiDialog(number: String, text: String, msgId: String) {
        val cancel = DialogInterface.OnClickListener { _, _ -> }

        val yes = DialogInterface.OnClickListener { _, _ -> notifyMessageStatus(number, text, msgId) }

        val no = DialogInterface.OnClickListener { _, _ -> setDraftText(number) }

        DialogUtils.showThreeButtonDialog(
            activity,
            R.string.titel_not_zangi_number,
            R.string.send_GSM_message,
            R.string.send,
            R.string.invite_btn,
            R.string.cancel,
            yes,
            no,
            cancel,
            true
        )
    }

    private fun notifyMessageStatus(to: String, message: String, msgId: String) {
        // The SMS is sent in the background on the main executor; pre and post callbacks run on
        // the main thread.
        object : AsyncTask<String, Void, ServiceResult<String>>() {
            protected fun sendInBackground(vararg params: String): ServiceResult<String> {
                return ZangiHTTPServices.getInstance().sendSms(to, message, false)
            }

            override fun onPreExecute() {
                super.onPreExecute()
                updateOptionsMenu()
            }

            override fun onPostExecute(httpServiceResult: ServiceResult<String>?) {
                handleResult(httpServiceResult)
            }

            override fun doInBackground(vararg params: String): ServiceResult<String> {
                return sendInBackground(*params)
            }

            protected fun handleResult(httpServiceResult: ServiceResult<String>?) {
                super.onPostExecute(httpServiceResult)
                // Null result: error toast. Body "OK": delivered broadcast; any other body: error.
                // No body: a credit alert for "Not enough credit", otherwise an error.
                // closeKeyboard runs in every case.
                if (httpServiceResult == null) {
                    showErrorToast(R.string.error_message)
                } else if (httpServiceResult.body != null) {
                    if (httpServiceResult.body == "OK") {
                        getActivity()?.sendBroadcast(Intent("com.x2one.flow.XMPP_MESSAGE_IS_DELIVERED"))
                    } else {
                        showErrorToast(R.string.error_message)
                    }
                } else {
                    if (httpServiceResult.message == "Not enough credit") {
                        showAlertDialog(R.string.not_enough_credit, R.string.titel_zangi)
                    } else {
                        showErrorToast(R.string.error_message)
                    }
                }
                closeKeyboard()
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutor(), *arrayOf<String>())
    }

    private fun disableSendButton() {
        bottomSheet.sendButton?.isEnabled = false
    }

    private fun enableSendButton() {
        bottomSheet.sendButton?.isEnabled = true
    }

    fun closeBottomSheet() {
        hasPendingAction = false
        bottomSheet.closeWithNoAnim()
    }

    /**
     * Receives the gallery selection despite the name; a null list throws.
     */
    override fun onContactsLoaded(contacts: List<GalleryItem>?) {
        // Send button shows when there are items or the input holds text
        val hasContacts = contacts!!.isNotEmpty() || bottomSheet.messageInput!!.text.isNotEmpty()
        bottomSheet.sendAndVoiceButtonsVisibility(hasContacts)
    }

    /**
     * Only sets isKeyboardOpen, which showConversation and closeBottomPanel read.
     */
    override fun setSearchVisible(visible: Boolean) {
        isKeyboardOpen = visible
    }

    private fun sendTypedMessage() {
        val text = bottomSheet.messageInput?.text?.toString() ?: ""
        // Trims characters up to space, i.e. whitespace and control characters, at both ends: "
        // hi\n" becomes "hi"; blank text sends nothing and keeps the input.
        val message = text.trim { it <= ' ' }
        if (message.isEmpty()) return

        Logger.d(logTag, "!!!!! sendMessage XMPP_MESSAGES_SAVED")
        // The reply target and the outgoing-SMS flag travel with the text.
        messageService?.sendTextMessage(conversation!!
                .conversationJid, message, conversation!!.displayEmail, conversation!!.hasGroupInfo(),
                buildMessageInfo(message), bottomSheet.mReplyMessage, hideCallActions)
        bottomSheet.setText("")
        bottomSheet.messageInput!!.tag = ""
    }

    /**
     * Sends each selected photo or video in the background; the list is a copy, so clearing the
     * selection right away on the main thread does not affect the loop. Nothing selected sends the
     * typed text instead.
     */
    private fun sendSelectedGalleryItems() {
        if (galleryPresenter != null && galleryPresenter!!.selectedCount() > 0) {
            val items = ArrayList(galleryPresenter!!.selectedItems())
            ZangiApplication.getMainExecutor().submit(Runnable {
                if (conversation == null) return@Runnable
                loop@ for (o in items) {
                    // Items without a type are skipped.
                    when (o.type ?: continue@loop) {
                        ConversationType.PHOTO_ENTRY -> {
                            o as PhotoEntry
                            val message = ConnectionService.createPhotoMessage(conversation!!.conversationJid,
                                    AvatarDefaults.createId(), o.path, "", conversation!!
                                    .hasGroupInfo())
                            messageService?.sendMediaMessage(message, o.path, context!!, bottomSheet.mReplyMessage)
                        }
                        ConversationType.VIDEO_ENTRY -> {
                            o as VideoEntry
                            val file = File(o.path)
                            val size = file.length()
                            // 300 MiB, i.e. 314,572,800 bytes; larger videos are skipped with a
                            // message and the loop goes on.
                            val maxFileLength = 300 * 1024 * 1024
                            if (size >= maxFileLength.toLong()) {
                                activity?.runOnUiThread {
                                    showInfoMessage(getString(R.string.file_size_is_too_big))
                                }
                                continue@loop
                            }
                            val message = ConnectionService.createVideoMessage(conversation!!.conversationJid,
                                    AvatarDefaults.createId(), o.path, "", conversation!!
                                    .hasGroupInfo())
                            message.galleryVideoId = o.videoId
                            messageService?.sendMediaMessage(message, o.path, context!!, bottomSheet.mReplyMessage)
                        }
                        else -> {
                        }
                    }
                }
            })
            galleryPresenter?.clearSelection()
        } else {
            handleSheetAction(0, null, "", 0, "", "", 0.0, 0.0)
        }
        bottomSheet.deleteReplyView()
    }

    /**
     * hasSmile is 1 or 0 from the text; hasLink -1 leaves link detection for later.
     */
    private fun buildMessageInfo(message: String): Map<String, Int> {
        val isJustEmoji = StringBuilder()
        val hasSmile = ConversationUtils.containsSmiles(message, isJustEmoji)
        val map = HashMap<String, Int>()
        if (hasSmile) {
            map["hasSmile"] = 1
        } else {
            map["hasSmile"] = 0
        }
        map["hasLink"] = -1
        return map
    }

    private fun sendExistingMessage(message: ZangiMessage?) {
        if (conversation == null || message == null) return
        messageService?.sendMediaMessage(message, null, context!!, bottomSheet.mReplyMessage)
    }

    /**
     * Message Action Listeners
     */
    fun sendLocation(longitude: Double, latitude: Double) {
        // The location text is "longitude*latitude", e.g. 44.5 and 40.1 give "44.5*40.1". The
        // pending reply is consumed.
        messageService?.sendLocationMessage("$longitude*$latitude", conversation!!.hasGroupInfo(), "", ConversationManager.getPendingMessage())
        ConversationManager.setPendingMessage(null)
    }

    /**
     * Builds and sends a voice message: size is the duration in seconds and becomes the text, and
     * the amplitudes go along as data and in Arrays.toString form, e.g. "[1, 5, 3]". Non-positive
     * sizes and a missing conversation send nothing.
     */
    private fun sendFileMessage(path: String, size: Int, msgKey: String?) {
        if (size <= 0) return
        if (conversation == null) return
        val message = ZangiMessage()
        message.to = conversation!!.conversationJid
        message.chat = conversation!!.conversationJid
        message.isIncoming = false
        message.isGroup = conversation!!.hasGroupInfo()
        message.filePath = path
        val time = System.currentTimeMillis()
        message.time = time
        message.msg = size.toString() + ""
        val byteData = getRecordService().getAmplitudes()
        val info = Arrays.toString(byteData)
        message.setByteData(byteData)
        message.msgInfo = info
        message.msgId = "msgId" + (msgKey ?: time)
        message.setMsgTypeByInt(ZangiMessage.MessageType.VOICE.code)
        messageService?.sendMessage(message, bottomSheet.mReplyMessage)
        // Called from a pool thread in onRecordEnd, so the view change is posted to the main
        // thread.
        Handler(Looper.getMainLooper()).post { bottomSheet.deleteReplyView() }
    }

    /**
     * Sends a keyed message, as chosen in the emoji panel, with the pending reply, then clears it.
     */
    private fun saveDraftKey(draftKey: String) {
        if (conversation == null) return
        messageService?.sendKeyedMessage(draftKey, conversation!!.hasGroupInfo(), ConversationManager.getPendingMessage())
        ConversationManager.setPendingMessage(null)
        bottomSheet.deleteReplyView()
    }

    /**
     * Unchanged text just ends editing. Otherwise the message takes the new text, its cached info
     * and extras are reset so they are recomputed, and an EDIT_MESSAGE record pointing at the
     * original id (rel) with its time is saved; it is sent unless the chat is with oneself.
     */
    private fun editMessage(item: ZangiMessage?, text: String) {
        val message = text.trim { it <= ' ' }
        bottomSheet.editedMessage = null
        if (text == item!!.msg) {
            conversationAdapter.finishEdit()
            return
        }
        item.msg = text
        item.isEdited = true
        val info = item.zangiMessageInfo
        info.setWidth(-1f)
        info.setlWidth(-1f)
        info.setHasSmile(-1)
        info.setHasLink(-1)
        groupService.updateMessageInfo(info)
        item.imageUrl = null
        item.extra = null
        groupService.removeMessageExtra(item.msgId)
        conversationAdapter.updateItem(item)
        conversationAdapter.notifyDataSetChanged()
        groupService.updateMessage(item)
        val editRecord = ZangiMessage()
        editRecord.to = conversation!!.conversationJid
        editRecord.chat = conversation!!.conversationJid
        editRecord.from = getUsername()
        editRecord.isIncoming = false
        editRecord.isGroup = conversation!!.hasGroupInfo()
        editRecord.msg = text
        editRecord.setMsgTypeByInt(ZangiMessage.MessageType.EDIT_MESSAGE.code)
        editRecord.msgInfo = ""
        editRecord.rel = item.msgId
        editRecord.msgId = "msgId" + System.currentTimeMillis().toString()
        editRecord.time = item.time
        editRecord.convId = item.convId
        editRecord.isPersonal = conversation!!.conversationJid == getUsername()
        editRecord.imageUrl = null
        refreshMessageWidth(item)
        groupService.saveMessage(editRecord)
        if (!editRecord.isPersonal) {
            groupService.sendMessage(editRecord)
        }
        conversationAdapter.finishEdit()
        val lastMsg = groupService.getLastMessage(conversation!!.conversationJid)
        // When the edited message is the latest, the conversation list is told to refresh its
        // preview.
        if (lastMsg.id == item.id) {
            onMessageUpdated(item, item.chat)
            val data = Intent()
            data.putExtra("com.x2one.flow.c_jid", conversation!!.conversationJid)
            EventCenter.postEvent(EventCenter.EventName.CONVERSATION_CHANGED, data)
        }
    }

    // Search menu item is hidden for blocked, group and self conversations
    private fun setScrolledToEnd(isShowCount: Boolean) {
        // Outside those cases the item's visibility follows isShowCount; without the item nothing
        // happens.
        if (searchMenuItem != null) {
            if (!isBlocked) {
                if (conversation != null && conversation!!.hasGroupInfo() || conversation != null && conversation!!.isSelfConversation) {
                    if (searchMenuItem != null) {
                        searchMenuItem!!.isVisible = false
                    }
                    return
                }
                if (searchMenuItem != null) {
                    searchMenuItem!!.isVisible = isShowCount
                }
            } else {
                if (searchMenuItem != null) {
                    searchMenuItem!!.isVisible = false
                }
            }
        }
    }

    /**
     * On the main executor: the cached width is dropped, then the info recomputed.
     */
    private fun refreshMessageWidth(message: ZangiMessage) {
        ZangiApplication.getMainExecutor().submit(Runnable {
            conversationAdapter.dynamicWidthMap!!.remove(message.msgId)
            refreshMessageInfo(message)
        })
    }

    /**
     * Recomputes whether the text has smiles and resets width, last-line width and link state to
     * -1 so they are measured again; a message without info gets a new one, inserted and saved
     * with it.
     */
    fun refreshMessageInfo(message: ZangiMessage) {
        val sb = StringBuilder()
        val hasSmiles = ConversationUtils.appendSmiles(message.msg, sb)
        HtmlSpanUtils.appendHtml(sb, Html.fromHtml(sb.toString(), EmoticonImageGetter(resources, false), null))
        if (message.zangiMessageInfo == null) {
            val zmi = ZangiMessageInfo()
            if (hasSmiles) {
                zmi.hasSmile = 1
            } else {
                zmi.hasSmile = 0
            }
            zmi.hasLink = -1
            zmi.width = -1f
            zmi.setlWidth(-1f)
            zmi.msgId = message.msgId
            groupService.insertMessageInfo(zmi)
            message.zangiMessageInfo = zmi
            groupService.saveMessage(message)
        } else {
            val zmi = message.zangiMessageInfo
            if (hasSmiles) {
                zmi!!.hasSmile = 1
            } else {
                zmi!!.hasSmile = 0
            }
            zmi.hasLink = -1
            zmi.width = -1f
            zmi.setlWidth(-1f)
            groupService.updateMessageInfo(zmi)
        }
        groupService.refreshMessage(message)
    }

    /**
     * Each call creates a new mic state and AudioSource, replacing the previous ones;
     * micState.attach needs this to have run.
     */
    private fun initVoiceCallback() {
        micState = ConversationMenuState()
        audioSource = object : AudioSource {
            override fun onStateChanged(mode: ConversationMenuState.ButtonsState) {
                recordTrigger = mode
            }

            override fun onRecordStarted() {
                setMenuState(ConversationMenuState.MenuState.PROCESS)
                showMenuBottomSheet()
            }

            override fun onVisualizerTick() {
                // Adapter updates are posted through uiHandler instead of running on the
                // visualizer's calling thread.
                uiHandler.post {
                    conversationAdapter.updatePlayItems()
                }
            }

            override fun onKeyboardStateChanged() {
                // The keyboard flag is flipped to false just before onGalleryClick sets it again.
                if (bottomSheet.keyboardIsOpen) {
                    bottomSheet.keyboardIsOpen = !bottomSheet.keyboardIsOpen
                    onGalleryClick(bottomSheet.messageInput)
                }
                resetBottomPanel()
            }

            override fun onPlayFinished() {
                if (bottomSheet.playVoiceFile != null) {
                    if (recordState == ConversationMenuState.MenuState.PROCESS) {
                        bottomSheet.playVoiceFile!!.setImageResource(R.drawable.play_voice)
                    }
                }
            }
        }
    }

    /**
     * When the recording file exists, the waveform preview with its duration replaces the
     * visualizer and the mic button becomes send.
     */
    private fun updateVisualizer() {
        if (getRecordService().getRecordPath() != null) {
            if (FileUtils.fileExists(getRecordService().getRecordPath())) {
                val duration = DateFormatter.formatDuration(getRecordService().getDurationOf(getRecordService().getRecordPath()))
                val recordedAmplitudeList = getRecordService().getAmplitudes()
                hideVisualizer()
                bottomSheet.showVisualizerBottomView(recordedAmplitudeList, duration)
                if (hasPendingAction) {
                    bottomSheet.sendTextContainer!!.visibility = View.VISIBLE
                    bottomSheet.menuBtnContainer.visibility = View.INVISIBLE
                }
                bottomSheet.sendImageVoice?.setImageResource(R.drawable.send)
            }
        }
    }

    /**
     * A String is a typed number, a Long a contact ext id; other types do nothing.
     */
    private fun openContactOrNumber(o: Any) {
        if (o is String) {
            onInputFocusLost(o)
        } else if (o is Long) {
            chooseContactNumber(o)
        }
    }

    /**
     * A contact without numbers gets them loaded; one number opens at once, several open a chooser
     * listing all contacts or only app users, depending on the conversation.
     */
    private fun chooseContactNumber(l: Long?) {
        var zangiContact = groupService.getContactByExtId(l)
        if (zangiContact == null) {
            return
        }
        if (zangiContact.numbers == null || zangiContact.numbers.size == 0) {
            zangiContact = ContactUtils.loadContactNumbers(ZangiApplication.getContext(), zangiContact)
        }
        val numbers = Array(zangiContact.numbers.size) { _ -> "" }
        for ((i, item) in zangiContact.numbers.withIndex()) {
            numbers[i] = item.number
        }
        if (numbers.isEmpty()) {
            return
        }
        if (numbers.size == 1) {
            if (openContact(numbers[0], zangiContact)) {
                removeContactsFragment()
            }
            return
        }

        val innerContact = zangiContact
        val showAllContacts = conversation?.allowsAllContacts() == true
        val contactsScope: AledtDialogAdapter.ListMode =
            if (showAllContacts) AledtDialogAdapter.ListMode.ALL else AledtDialogAdapter.ListMode.ZANGI_CONTACTS
        val aledtDialogAdapter = AledtDialogAdapter(activity, zangiContact, contactsScope)
        val builder = DialogUtils.createBuilder(activity)
        builder.setTitle(R.string.choose_number)
        builder.setAdapter(
            aledtDialogAdapter
        ) { _, which ->
            if (openContact(numbers[which], innerContact)) {
                removeContactsFragment()
                setListPosition(0)
            }
        }
        val alertDialog = builder.create()
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.show()
        alertDialog.window!!.setLayout(AppConstants.dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        DialogUtils.applyStyle(alertDialog)
    }

    /**
     * A typed number from the new-chat list: the contacts fragment is removed on the main thread,
     * the chat opened and the selection count reset.
     */
    private fun onInputFocusLost(phone: String?) {
        if (phone == null || phone.isEmpty()) {
            return
        }
        Logger.d(logTag, "!!!!!Input focus lost$phone")
        if (phone.isEmpty()) {
            return
        }
        ZangiApplication.getMainHandler().post { removeContactsFragment() }
        openContact(phone, null)
        setListPosition(0)
    }

    /**
     * Side effects: a null conversation is looked up by the number; one-to-one numbers are
     * normalized to the default region and switch on search mode and the search item. Group ids
     * pass unchanged.
     */
    private fun normalizeNumber(phone: String?): String? {
        if (phone == null || phone.isEmpty()) {
            return null
        }
        if (conversation == null) {
            conversation = groupService.getConversation(phone)
            if (conversation != null) {
                setConversation(conversation)
            }
        }
        if (conversation != null && conversation!!.hasGroupInfo()) {
            return phone
        } else {
            val str = PhoneNumberUtils.normalize(phone, PhoneNumberUtils.defaultRegion(), false)
            isSearchMode = true
            setScrolledToEnd(isSearchMode)
            return str
        }
    }

    /**
     * Puts the contacts list into the activity's conversation background under the TAB_CONTACTS
     * tag, which removeContactsFragment looks up.
     */
    private fun showContactsFragment() {
        synchronized(this) {
            contactsFragment = ContactsTabFragment()
            contactsFragment?.setSelectionListener(clickCallback)
            contactsFragment?.setToolbarListener(this)
            contactsFragment?.setScreenMode(ContactsTabFragment.ContactsScreenMode.SINGLE_CHAT, null)
            val activity = activity
            if (activity != null) {
                val fragmentManager = activity.supportFragmentManager
                val transaction = fragmentManager?.beginTransaction()
                transaction?.replace(R.id.conversation_background, contactsFragment!!, BaseScreenFragment.ScreenTab.TAB_CONTACTS.toString())?.commit()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A photo or video taken with the camera is sent from the file the camera wrote.
        if (resultCode == Activity.RESULT_OK && (requestCode == TAKE_PHOTO_REQUEST || requestCode == RECORD_VIDEO_REQUEST)) {
            // The path is cleared once read, so a later result cannot reuse it; an empty or
            // missing file sends nothing.
            val path = capturePath
            capturePath = null
            if (path != null && File(path).length() > 0) {
                if (requestCode == TAKE_PHOTO_REQUEST) {
                    ConversationUtils.sendImage(conversation, path, bottomSheet.mReplyMessage)
                } else {
                    ConversationUtils.sendVideo(conversation, path, bottomSheet.mReplyMessage)
                }
                bottomSheet.deleteReplyView()
            }
            return
        }
        if (resultCode == Activity.RESULT_OK && requestCode == PICK_CONTACT_REQUEST) {
            sendPickedContact(data)
            return
        }
        // Documents picked from FILE_TRANSFER.
        if (requestCode == fileRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    val isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    val uri = data?.data
                    val ext: String
                    val mimetype: String
                    // Before KitKat the extension comes from the URI path and the MIME type from
                    // it; from KitKat on the MIME type comes from the content resolver and the
                    // extension from it.
                    if (!isKitKat) {
                        ext = MimeTypeMap.getFileExtensionFromUrl(uri!!.path)
                        val singleton = MimeTypeMap.getSingleton()
                        mimetype = singleton.getMimeTypeFromExtension(ext) ?: ""
                    } else {
                        val mime = context!!.contentResolver
                        mimetype = mime.getType(uri!!) ?: ""
                        ext = if (mimetype.isNotEmpty()) {
                            val singleton = MimeTypeMap.getSingleton()
                            singleton.getExtensionFromMimeType(mimetype) ?: ""
                        } else {
                            ""
                        }
                    }
                    var fileName = ""
                    var size: Long = 0
                    // The query, since it only applies to a single document, will only return
                    // one row. There's no need to filter, sort, or select fields, since we want
                    // all fields for one document.
                    val cursor = context?.contentResolver?.query(uri!!, null, null, null, null)

                    if (cursor != null) {
                        val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                        if (cursor.moveToFirst()) {
                            fileName = cursor.getString(nameIndex)
                            size = cursor.getLong(sizeIndex)
                        }
                        cursor.close()
                    } else {
                        val f = File(uri!!.path)
                        fileName = f.name
                        size = f.length()
                    }
                    // Files of 314,572,800 bytes (300 MiB) or more are refused.
                    val maxFileSizeMb = 300L
                    val maxFileSizeb = 1024 * 1024 * maxFileSizeMb
                    if (size >= maxFileSizeb) {
                        showError(getString(R.string.file_size_is_too_big))
                        return
                    }
                    val uriPath = uri!!.toString()
                    val isMediaDriveDocument = uriPath.startsWith("content://com.google.android.apps.docs.storage/")
                    var shareFileName = fileName
                    if (!TextUtils.isEmpty(shareFileName) && !TextUtils.isEmpty(ext)) {
                        // Removes ".ext" from the name: "report.pdf" with extension "pdf" gives
                        // "report"; replace removes every occurrence.
                        if (shareFileName.endsWith(ext)) {
                            shareFileName = shareFileName.replace(".$ext", "")
                        }
                    }

                    // Documents under this content authority are sent by URI, without a local
                    // path.
                    if (isMediaDriveDocument) {
                        ConversationUtils.sendDocument(context, conversation, uri, shareFileName, ext, bottomSheet.mReplyMessage)
                        bottomSheet.deleteReplyView()
                        return
                    }

                    val path = FileUtils.getPath(uri)

                    // The MIME family picks the sender; anything else goes as a generic file.
                    when {
                        mimetype.startsWith("image") -> {
                            ConversationUtils.sendImage(conversation, path, bottomSheet.mReplyMessage)
                        }
                        mimetype.startsWith("video") -> {
                            ConversationUtils.sendVideo(conversation, path, bottomSheet.mReplyMessage)
                        }
                        mimetype.startsWith("audio") -> {
                            ConversationUtils.sendAudio(conversation, path, shareFileName, ext, bottomSheet.mReplyMessage)
                        }
                        else -> {
                            ConversationUtils.sendFile(conversation, path, shareFileName, ext, bottomSheet.mReplyMessage)
                        }
                    }

                    bottomSheet.deleteReplyView()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Logger.e("FILE SHARE", "Can not share the file")
                }

            }
        }
    }

    /**
     * Only a fragment this screen created is removed. The field is re-read by tag; when nothing is
     * found it ends up null and nothing is removed.
     */
    private fun removeContactsFragment() {
        if (contactsFragment == null) {
            return
        }

        contactsFragment =
                fragmentManager?.findFragmentByTag(BaseScreenFragment.ScreenTab.TAB_CONTACTS.toString()) as ContactsTabFragment?

        activity?.supportFragmentManager?.beginTransaction()?.remove(contactsFragment ?: return)?.commitAllowingStateLoss()

        // The toolbar listener is cleared before the reference is dropped, so the removed fragment no longer
        // points back at this screen.
        contactsFragment?.setToolbarListener(null)
        contactsFragment = null

        // The lookup result is not used here.
        if (!isGroupConversation) {
            ProfileNames.NumberLookupTask(conversation?.e164Number, object : NumberLookupCallback {
                override fun onResult(
                        displayName: String?,
                        publicText: String?,
                        zangiContact: ZangiContact?,
                        isMobile: Boolean
                ) {

                }
            }).executeOnExecutor(ZangiApplication.getMainExecutor())
        }
    }

    /**
     * The list fragment is added first because the adapter is built with it.
     */
    private fun setupAdapter() {
        addConversationListFragment()
        conversationAdapter = ConversationAdapter(activity, activity, conversationList)
        conversationAdapter.delegate = ConversationMessageListener(this)
        conversationAdapter.switchToLeft = switchToLeft
        conversationAdapter.setSearchBy(InputState.NONE)
        conversationAdapter.setMessageClickHandler(this)
        conversationList?.setAdapter(conversationAdapter)
    }

    private fun loadMessages() {
        // Messages load only once per conversation, while isLoaded is false, and they are appended
        // to the conversationAdapter.
        if (conversation != null && !conversation?.isLoaded!!) {
            showMessages(fetchMessages(), true)
        }
    }

    private fun fetchMessages(): List<ZangiMessage>? {
        // The unread count comes from the service, or 0 without one, and goes to the adapter
        // before it is widened below.
        var unreadMessagesCount =
                if (messageService != null) messageService!!.getUnreadCount(conversation?.conversationJid) else 0


        conversationAdapter.setUnreadMessagesCount(unreadMessagesCount)

        // load at least 50 messages, and a few more than the unread ones when there are many
        unreadMessagesCount = when {
            // Example: 10 unread loads 50, 80 loads 83, exactly 50 loads 50.
            unreadMessagesCount > 50 -> unreadMessagesCount + 3
            unreadMessagesCount < 50 -> 50
            else -> unreadMessagesCount
        }


        if (!isHidden) {
            isHidden = true
        }

        return messageService?.getMessages(conversation?.conversationJid, 0, unreadMessagesCount, lastMessageId)
    }

    /**
     * append adds to the shown rows, false replaces them. Non-empty results hide the "not stored"
     * hint; nothing is set once detached.
     */
    internal fun showMessages(messages: List<ZangiMessage>?, append: Boolean) {
        if (messages != null) {
            if (messages.isNotEmpty()) {
                hideNotStoredInfoView()
            }

            if (!isAdded) return
            conversationAdapter.setItems(messages, append)
        }
    }

    /**
     * Contact lookup by number with "+", else via AvatarManager without it; the recent entry for
     * the number gets the email, or a new one is built.
     */
    fun openContactInfo(contactNumber: String, email: String) {
        val number = PhoneNumberUtils.getNumberWithPlus(contactNumber)
        var contact: ZangiContact? = contactService.findContact(number)
        if (contact == null) {
            val n = number.replace("+", "")
            contact = AvatarManager.findContactByNumber(n)
        }
        var recentGroup: RecentGroup? = null
        val recentGroups = recentService.getRecentGroups(false)
        for (rg in recentGroups) {
            if (rg.getNumber() == number) {
                recentGroup = rg
                recentGroup.setNumber(number)
                recentGroup.setEmail(email)
                break
            }
        }
        if (recentGroup == null) {
            recentGroup = RecentGroup()
            recentGroup.setNumber(number)
            recentGroup.setLastUpdated(System.currentTimeMillis())
            recentGroup.setEmail(email)
        }
        AvatarManager.setSelectedContact(contact)
        AvatarManager.setRecentGroup(recentGroup)
        AbstractZangiActivity.startContactInfoACtivity(ZangiMainApplication.getContext(), false)
    }

    override fun onMenuItemsReceived(items: List<Int>?, obj: Any?) {
        // No message menu in outgoing-SMS mode; keyboard and panels close before the sheet
        // appears.
        if (!hideCallActions) {
            closePanelAndKeyboard()
            showMessageActions(items, obj)
        }
    }

    private fun showMessageActions(itemIds: List<Int>?, dataObject: Any?) {
        if (itemIds == null) {
            return
        }

        // No menu during any recording stage, while a sheet is already shown, or without a target.
        if (recordState !== ConversationMenuState.MenuState.NONE) {
            return
        }

        if (bottomSheetShown) {
            return
        }

        if (dataObject == null) {
            return
        }

        val isMessage = dataObject is ZangiMessage
        // A GiphyResult target only uses the gif rows.
        val isGiphy = !isMessage && dataObject is GiphyResult

        val items = ArrayList<BottomSheetAdapter.Item>()
        // Only ids matched below get a sheet row, and callback and call-out rows also depend on
        // their feature flags. Any other id is dropped silently, so items can be shorter than
        // itemIds; shownIds keeps the ids of the rows in row order.
        val shownIds = ArrayList<Int>()
        for (i1 in itemIds) {
            val rowsBefore = items.size
            when (i1) {
                R.string.message_from_message -> items.add(BottomSheetAdapter.Item(R.drawable.ic_action_chat, i1))
                R.string.add_contact -> items.add(BottomSheetAdapter.Item(R.drawable.ic_action_contact, i1))
                R.string.call_from_message -> items.add(BottomSheetAdapter.Item(R.drawable.ic_action_call, i1))
                R.string.call_back_from_message -> if (AppConstants.isCallBackEnabled) {
                    items.add(BottomSheetAdapter.Item(R.drawable.ic_action_callback, i1))
                }
                R.string.edit -> items.add(BottomSheetAdapter.Item(R.drawable.ic_action_edit, i1))
                R.string.reply -> items.add(BottomSheetAdapter.Item(R.drawable.ic_action_reply, i1))
                R.string.video_call -> items.add(BottomSheetAdapter.Item(R.drawable.ic_action_video, i1))
                R.string.msg_status_info -> items.add(BottomSheetAdapter.Item(R.drawable.ic_action_info, i1))
                R.string.copy_title_message -> items.add(BottomSheetAdapter.Item(R.drawable.ic_action_copy, i1))
                R.string.forward_title -> items.add(BottomSheetAdapter.Item(R.drawable.ic_action_forward, i1))
                R.string.call_out -> if (AvatarDefaults.isCallOutDisabled().not()) {
                    items.add(BottomSheetAdapter.Item(R.drawable.ic_action_out_call, i1))
                }
                R.string.delete -> items.add(BottomSheetAdapter.Item(R.drawable.ic_action_delete, i1))
                R.string.invite -> items.add(BottomSheetAdapter.Item(R.drawable.ic_action_invite, i1))
                R.string.save_gif -> items.add(BottomSheetAdapter.Item(R.drawable.ic_action_save, i1))
                R.string.send_gif -> items.add(BottomSheetAdapter.Item(R.drawable.ic_action_send, i1))
                R.string.delete_gif -> items.add(BottomSheetAdapter.Item(R.drawable.ic_action_delete, i1))
            }
            if (items.size > rowsBefore) shownIds.add(i1)
        }

        if (activity == null) {
            return
        }

        val bottomSheetAdapter = BottomSheetAdapter(activity, items)
        val bottomSheetDialogFragment = ActionBottomSheet()
        bottomSheetDialogFragment.setAdapter(bottomSheetAdapter)
        bottomSheetDialogFragment.setItemClickListener(object : ItemClickListener {
            override fun onClick(position: Int) {
                // positions past the menu items copy the message id
                if (position >= shownIds.size) {
                    conversationAdapter.copyToClipboard((dataObject as ZangiMessage).msgId)
                    return
                }
                when (shownIds[position]) {
                    R.string.message_from_message -> {
                        if (isMessage) {
                            ActivityLauncher.startMessageActivity(activity, (dataObject as ZangiMessage).msg)
                        }
                    }

                    R.string.add_contact -> {
                        if (isMessage) {
                            var msg = ""
                            if (!TextUtils.isEmpty((dataObject as ZangiMessage).msgInfo)) {
                                msg = dataObject.msgInfo
                            }
                            AbstractZangiActivity.startAddContactActivity(activity, (dataObject as ZangiMessage).msg, msg)
                        }
                    }

                    R.string.call_from_message -> {
                        if (isMessage) {
                            ActivityLauncher.startCallActivity(
                                    activity,
                                    (dataObject as ZangiMessage).msg,
                                    dataObject.email,
                                    "com.x2one.flow.MAKE_CALL_RECIVER",
                                    "com.x2one.flow.VIDEO_CALL",
                                    false
                            )
                        }
                    }

                    R.string.call_back_from_message -> {
                        if (isMessage) {
                            callBackNumber((dataObject as ZangiMessage).msg)
                        }
                    }

                    R.string.msg_status_info -> {
                        if (isMessage) {
                            conversationAdapter.showGroupMessageInfo(dataObject as ZangiMessage)
                        }
                    }

                    R.string.reply -> {
                        dataObject?.let {
                            showReplyView(isMessage, it as ZangiMessage)
                        }
                    }

                    R.string.edit -> {
                        if (isMessage) {
                            onGalleryClick(bottomSheet.messageInput as View)
                            conversationAdapter.editSelectedMessage(dataObject as ZangiMessage)
                        }
                    }

                    R.string.video_call -> {
                        if (isMessage) {
                            ActivityLauncher.startCallActivity(
                                    activity,
                                    (dataObject as ZangiMessage).msg,
                                    dataObject.email,
                                    "com.x2one.flow.MAKE_CALL_RECIVER",
                                    "com.x2one.flow.VIDEO_CALL",
                                    true
                            )
                        }
                    }

                    R.string.copy_title_message -> {
                        if (isMessage) {
                            conversationAdapter.copyToClipboard((dataObject as ZangiMessage).msg)
                        }
                    }

                    R.string.forward_title -> {
                        if (isMessage) {
                            bottomSheet.editedMessage = null
                            conversationAdapter.finishEdit()
                            conversationAdapter.forwardSelectedMessage(dataObject as ZangiMessage)
                        }
                    }

                    R.string.call_out -> {
                        if (isMessage) {
                            ActivityLauncher.startCallOutActivity(activity, (dataObject as ZangiMessage).msg, dataObject.email)
                        }
                    }

                    R.string.delete -> {
                        if (isMessage) {
                            conversationAdapter.deleteSelectedMessage(dataObject as ZangiMessage)
                        }
                    }
                    R.string.invite -> {
                        if (isMessage) {
                            sendInvitation((dataObject as ZangiMessage).msg)
                        }
                    }
                    R.string.save_gif -> {
                        if (isGiphy) {
                            Logger.d("====p", "save_gif")
                        }
                    }
                    R.string.send_gif -> {
                        if (isGiphy) {
                            Logger.d("====p", "send_gif")
                        }
                    }
                    R.string.delete_gif -> {
                        if (isGiphy) {
                            Logger.d("====p", "delete_gif")
                        }
                    }
                }
            }
        })
        // Shown through this fragment's fragmentManager; bottomSheetShown is cleared when it is
        // dismissed.
        if (bottomSheetDialogFragment.isAdded) {
            return
        }
        if (fragmentManager != null) {
            bottomSheetDialogFragment.setDismissListener(object : ActionBottomSheet.ActionSheetDismissListener {
                override fun onDismiss() {
                    bottomSheetShown = false
                }
            })
            bottomSheetDialogFragment.show(fragmentManager, "asd")
            bottomSheetShown = true
        }
    }

    /**
     * Builds the reply preview: when the message may have smiles (no info, or hasSmile not 0)
     * cached spans are used, else smile HTML is built, else plain text; a message known to have
     * none uses plain text. initReply false only shows the existing reply view. The keyboard then
     * hides and the input gets focus.
     */
    fun showReplyView(initReply: Boolean, dataObject: ZangiMessage) {
        if (initReply) {
            if (dataObject.zangiMessageInfo == null || dataObject.zangiMessageInfo.hasSmile != 0) {
                if (conversationAdapter.smiliesMap.containsKey(dataObject.msgId)) {
                    if (bottomSheet != null) {
                        bottomSheet.initReplyView(context!!, dataObject, conversationAdapter.smiliesMap!![dataObject.msgId]!!)
                    }
                } else {
                    val message = dataObject.msg
                    val smileBuilder = StringBuilder()
                    if (ConversationUtils.buildSmileHtml(message, smileBuilder)) {
                        val html = smileBuilder.toString()
                        val s = Html.fromHtml(html, EmoticonImageGetter(context!!.resources, false), null)
                        HtmlSpanUtils.applySpans(smileBuilder, s)
                        if (bottomSheet != null) {
                            bottomSheet.initReplyView(context!!, dataObject, s ?: ZangiStringUtils.emptyValue())
                        }
                    } else {
                        if (bottomSheet != null) {
                            bottomSheet.initReplyView(context!!, dataObject, message)
                        }
                    }
                }
            } else {
                if (bottomSheet != null) {
                    bottomSheet.initReplyView(context!!, dataObject, dataObject.msg)
                }
            }
        }

        if (bottomSheet != null) {
            bottomSheet.setReplyViewShow(true)
            bottomSheet.keyboardIsOpen = true
            hideKeyboard(bottomSheet.messageInput)
            bottomSheet.messageInput?.requestFocus()
        }
    }

    /**
     * Blocked numbers get an unblock dialog. Otherwise a progress overlay shows and the call is
     * attempted; if it cannot start, the overlay is removed at once.
     */
    fun callBackNumber(zangiNumber: String) {
        if (Engine.getInstance().blockService.findBlockNumber(zangiNumber) == null) {
            showCallBackProgress(conversationScreen!!.callBackProgressLayout, conversationScreen, conversationScreen?.callBackProgressBar)

            if (!showCallBackProgressFor(zangiNumber, conversationScreen!!.callBackProgressLayout, conversationScreen)) {
                hideCallBackProgress()
            }
        } else {
            ActivityLauncher.showUnblockDialog(activity, zangiNumber, null)
        }
    }

    /**
     * Undoes showCallBackProgress: overlay hidden, home tabs and screen enabled again.
     */
    protected fun hideCallBackProgress() {
        conversationScreen?.callBackProgressLayout?.visibility = View.GONE
        HomeActivity.tabLayout.isEnabled = true
        setScreenView(conversationScreen, true)
    }

    /**
     * A pending reply is dropped and the failed message added as a row.
     */
    override fun onMessageFailed(message: ZangiMessage) {
        val act = activity
        if (act != null) {
            act.runOnUiThread(Runnable {
                if (activity != null) {
                    if (bottomSheet.mReplyView != null) {
                        bottomSheet.deleteReplyView()
                        bottomSheet.mReplyMessage = null
                        ConversationManager.setPendingMessage(null)
                    }
                    conversationAdapter.addItem(message)
                }
            })
        }
    }

    /**
     * Tracks scrolling for the adapter, the scroll-down button and the date footer.
     */
    private fun attachScrollListener() {
        if (conversationList != null && conversationList?.listView != null) {
            conversationList!!.listView.setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                    conversationAdapter.setScrollStete(scrollState)
                }

                override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                    // The scroll-down button is shown only while the list is away from its end and nothing is being recorded
                    if (firstVisibleItem + visibleItemCount > totalItemCount - bottomThreshold) {
                        conversationScreen?.scrollButton?.visibility = View.GONE
                        isScrolledUp = false
                    } else if (firstVisibleItem + visibleItemCount <= totalItemCount - bottomThreshold) {
                        isScrolledUp = true
                        if (getRecordService().state != RecordStates.PlayRecordState.RECORDING) {
                            conversationScreen?.scrollButton?.visibility = View.VISIBLE
                        }
                    }
                    // The footer shows the date of the first visible message
                    if (firstVisibleItem > 0 && totalItemCount > visibleItemCount && conversationAdapter.count > firstVisibleItem) {
                        val firstVisibleMessage = conversationAdapter.getItem(firstVisibleItem)
                        val footerDate = DateFormatter.format(firstVisibleMessage.time!!)
                        if (lastFooterDate != footerDate) {
                            if (conversationScreen?.dateFooterView != null) {
                                conversationScreen?.dateFooterView?.text = footerDate
                                // The first date after a reset only sets the text and stays
                                // hidden; the footer becomes visible on the next date change.
                                if (lastFooterDate.length != 0) {
                                    conversationScreen?.dateFooterView!!.visibility = View.VISIBLE
                                } else {
                                    conversationScreen?.dateFooterView!!.visibility = View.GONE
                                }
                                lastFooterDate = footerDate
                            }
                        }
                    } else if (firstVisibleItem == 0) {
                        // At the top the footer hides and the date is forgotten.
                        if (conversationScreen?.dateFooterView != null) {
                            conversationScreen?.dateFooterView!!.visibility = View.INVISIBLE
                            conversationScreen?.dateFooterView!!.text = ""
                            lastFooterDate = ""
                        }
                    }
                }
            })
        }

    }

    /**
     * Plays (true) or stops (false) gif rows: every adapter position is checked, and getChildAt
     * returns null for rows off screen. The holder type follows the row direction; any exception
     * ends the pass silently.
     */
    fun setForwardMode(isForward: Boolean) {
        try {
            val first = conversationList?.listView?.firstVisiblePosition!!
            for (i in conversationAdapter.count - 1 downTo 0) {
                if (conversationAdapter.getItem(i).isGif()) {
                    val view = conversationList!!.listView.getChildAt(i - first)
                    if (view != null) {
                        if (conversationAdapter.getItem(i).isIncoming()) {
                            if (isForward) {
                                (view.tag as ConversationAdapter.ImageIncomingViewHolder).playGif()
                            } else {
                                (view.tag as ConversationAdapter.ImageIncomingViewHolder).stopGif()
                            }
                        } else {
                            if (isForward) {
                                (view.tag as ConversationAdapter.ImageOutgoingViewHolder).playGif()
                            } else {
                                (view.tag as ConversationAdapter.ImageOutgoingViewHolder).stopGif()
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    fun updateMessageItem(message: ZangiMessage?) {
        if (message != null) {
            conversationAdapter.updateItem(message)
        } else {
            Logger.d(logTag, "!!!!!Update Message is null")
        }
    }

    /**
     * All cached widths are dropped, not just this message's.
     */
    private fun replaceMessage(id: String, message: ZangiMessage) {
        clearDynamicWidthCache()
        conversationAdapter.replaceMessage(id, message)
        Logger.d(logTag, "!!!!!Replace Message ")
    }

    /**
     * The touch listener is always set. The focus listener applies only to conversations without a
     * jid: the first focus while a panel is open closes it and removes the listener.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupMessageInput() {
        bottomSheet.messageInput?.setOnTouchListener(touchListener)

        if (conversation != null && conversation?.conversationJid != null) {
            return
        }

        bottomSheet.messageInput!!.setOnFocusChangeListener(View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus && isBottomViewVisible()) {
                hideBottomPanel()
                bottomSheet.messageInput!!.setOnFocusChangeListener(null)
            }
        })
    }

    /**
     * 0 closes the selection; other codes are MessageAction codes from the extended bar.
     */
    override fun buttonsClick(buttonId: Int) {
        if (buttonId == 0) {
            conversationAdapter.onMenuCloseButtonClick()
        } else if (buttonId == MessageAction.COPY_BUTTON.code) {
            conversationAdapter.onMenuCopyButtonClick()
        } else if (buttonId == MessageAction.INFO_BUTTON.code) {
            conversationAdapter.onMenuInfoButtonClick()
        } else if (buttonId == MessageAction.REPLY_BUTTON.code) {
            conversationAdapter.onMenuReplyButtonClick()
        } else if (buttonId == MessageAction.FORWARD_BUTTON.code) {
            conversationAdapter.onMenuForwardButtonClick()
            bottomSheet.editedMessage = null
        } else if (buttonId == MessageAction.DELETE_BUTTON.code) {
            conversationAdapter.onMenuDeleteButtonClick()
        }
    }

    /**
     * Controls the info button; does nothing without an app bar.
     */
    fun setBlocked(blocked: Boolean) {
        if (appBarLayout == null) return
        getExtendedBar().isShowInfoOrCopyOrReplyButton(blocked, MessageAction.INFO_BUTTON.code)
    }

    fun setCopyButtonVisible(visible: Boolean) {
        if (appBarLayout == null) return
        getExtendedBar().isShowInfoOrCopyOrReplyButton(visible, MessageAction.COPY_BUTTON.code)
    }

    fun setReplyButtonVisible(visible: Boolean) {
        if (appBarLayout == null) return
        getExtendedBar().isShowInfoOrCopyOrReplyButton(visible, MessageAction.REPLY_BUTTON.code)
    }

    override fun setToolbarSubtitle(status: ConversationToolBar.ToolbarMode?, o: Any?) {
        if (status == null || o == null) return
        toolBar?.setOnlineStatus(status, o)
    }

    /**
     * A null or empty title hides the title view.
     */
    override fun setToolbarTitle(title: String?) {
        if (title == null || title.isEmpty() || context == null) {
            toolBar?.titleView?.visibility = View.GONE
            return
        }
        toolBar?.setConversationTitle(title)
        toolBar?.titleView?.visibility = View.VISIBLE
        isRtl = context!!.resources.getBoolean(R.bool.is_rtl)
    }

    /**
     * Deselects and selects the message again, then forgets it.
     */
    fun clearPendingMessageId() {
        if (lastMessageId != null) {
            conversationList?.deselectId(lastMessageId!!)
            conversationList?.selectId(lastMessageId!!)
            lastMessageId = null
        }
    }

    /**
     * Back chain: media browser, then search, then keyboard or panels, each stopping here; only
     * otherwise does the screen leave: contacts fragment removed, activity back, reference in
     * ConversationManager cleared and the list fragment removed.
     */
    fun closeChildFragment() {
        val activity = activity ?: return
        if (hideMediaBrowserIfShown(activity)) return
        if (closeSearch()) return
        if (handleBackPress()) return

        removeContactsFragment()

        activity.onBackPressed()
        activity.invalidateOptionsMenu()
        ConversationManager.setConversationFragmentRef(null)
        try {
            val transaction = childFragmentManager.beginTransaction()
            transaction.remove(conversationList as Fragment)
            transaction.commit()
        } catch (e: Exception) {
            Logger.error(logTag, "Can't delete swipeRefreshConversationListFragment")
        }

    }

    /**
     * More than one back stack entry is taken as an open media browser. AnimationLock prevents a
     * second close animation; true is returned even while locked, so back is consumed.
     */
    fun hideMediaBrowserIfShown(activity: FragmentActivity?): Boolean {
        if (activity == null) return false

        val fm = activity.supportFragmentManager
        if (fm.backStackEntryCount > 1) {
            if (!AnimationLock.locked) {
                AnimationLock.locked = true
                if (mediaBrowser != null) {
                    ImageZoomAnimation.startCloseAnimation(mediaBrowser as MediaBrowserItem, conversationScreen!!, false)
                }
                mediaBrowser = null
            }
            return true
        }
        return false
    }

    /**
     * Closes one layer per call and reports whether it did: attachment menu, then keyboard, then
     * bottom panel. canHandleBackPress must test the same conditions.
     */
    fun handleBackPress(): Boolean {
        val r = Rect()

        conversationScreen?.getWindowVisibleDisplayFrame(r)

        if (hasPendingAction) {
            toggleBottomPanel()

            hideKeyboard(bottomSheet.messageInput)
            bottomSheet.messageInput?.clearFocus()
            bottomSheet.keyboardIsOpen = false
            return true
        }

        if (bottomSheet.keyboardIsOpen) {
            hideKeyboard(bottomSheet.messageInput)
            bottomSheet.messageInput?.clearFocus()
            bottomSheet.keyboardIsOpen = false
            return true
        }

        if (isBottomViewVisible()) {
            resetBottomPanel()

            bottomSheet.messageInput?.clearFocus()
            bottomSheet.keyboardIsOpen = false
            return true
        }

        return false
    }

    /**
     * Same tests as handleBackPress, without side effects.
     */
    fun canHandleBackPress(): Boolean {
        val r = Rect()
        conversationScreen?.getWindowVisibleDisplayFrame(r)

        if (hasPendingAction) return true

        if (bottomSheet.keyboardIsOpen) {
            return true
        }

        if (isBottomViewVisible()) {
            return true
        }

        return false
    }

    /**
     * Expects at least one back stack entry, whose name is used as a fragment tag.
     */
    fun isTopOfBackStack(): Boolean {
        val fragmentActivity: FragmentActivity? = activity;
        fragmentActivity?.run {
            val fragmentManager = this.supportFragmentManager ?: return false
            val fragmentEntry = fragmentManager.getBackStackEntryAt(fragmentManager.backStackEntryCount - 1)
            val fragment = fragmentManager.findFragmentByTag(fragmentEntry.name)

            return fragment == this@ConversationFragment && this@ConversationFragment.isResumed
        }

        return false;
    }

    override fun onGroupMembersChanged() {
        // Without group info nothing changes. The kick layout is hidden only when the current user
        // is an active member, whatever its role.
        val members = conversation?.groupInfo?.activeMembers ?: return
        if (members.contains(ConversationMember(getUsername(), ConversationMember.MemberRole.GROUP_OWNER))) {
            conversationScreen?.isVisibleKickBottomLayout(false)
        } else {
            conversationScreen?.isVisibleKickBottomLayout(true)
        }
    }

    override fun onScroll2(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {}

    override fun onBackPressed2() {}

    override fun onMessageResent(message: ZangiMessage) {
        activity?.runOnUiThread { updateMessageItem(message) }
    }

    /**
     * The first image view whose path equals localPath, or null.
     */
    override fun findThumbView(localPath: String?): ImageView? {
        var imageView: ImageView? = null;
        var currImageCaption: String? = null
        var iterator = imageCaptions.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            currImageCaption = entry.value
            if (currImageCaption == localPath) {
                imageView = entry.key
                break
            }
        }
        return imageView
    }

    override fun resetTransition() {
        // onPrepareOptionsMenu and applyMenuState then do nothing until createToolBar sets it
        // again.
        menuReady = false
    }

    /**
     * Marks the screen closed, stops the refresh timer, removes observers and drops any pending
     * reply.
     */
    override fun onDestroy() {
        super.onDestroy()

        AppConstants.conversationScreenClosed = true
        cancelRefreshTimer()
        unregisterObserver()

        ConversationManager.setPendingMessage(null)
    }

    // ---- Members the pieces and their callers use that no piece declared ----

    /** Builds the message list and the voice callback once the screen's views exist. */
    private fun initViews() {
        // List fragment and adapter come first; fetchMessages needs the adapter.
        setupAdapter()
        initVoiceCallback()
        // The panels under the input take the keyboard height stored by onStop (a default until
        // the keyboard has been measured once).
        keyboardHeight = getStorageService().getLong(AppConstants.keyboardHeightKey, DimensionUtils.dpToPx(250).toLong()).toInt()
        setBottomContainerHeight(keyboardHeight)
    }


    /**
     * Set at record start from isGroupMember; onRecordEnd sends only while it is true.
     */
    private var isVoiceRecording = false

    /**
     * Label shown in the search box for member and date filters.
     */
    private var searchFilterText: Spannable = SpannableString("")

    /**
     * Query text appended after the label.
     */
    private var searchQueryText: Spannable? = SpannableString("")

    private var scrollToSearchedMessage = false

    /**
     * True while the list is away from its end; decides whether the scroll-down button returns
     * after recording.
     */
    private var isScrolledUp = false

    /**
     * Last date put into the footer; "" after a reset.
     */
    private var lastFooterDate: String = ""

    /** Rows from the end of the list within which the scroll-down button stays hidden. */
    private val bottomThreshold: Int = 3

    /**
     * Last index passed to setBottomMenuIndex.
     */
    private var bottomMenuIndex: Int = SENDID

    /**
     * Search counts as open while the search toolbar's layout is visible.
     */
    private val isSearchExpanded: Boolean
        get() = searchWidget?.getLayout()?.visibility == View.VISIBLE

    /** ConversationManager: the open conversation counts as visible while this screen is shown. */
    fun isConversationVisible(): Boolean {
        return isAdded && isVisible && isResumed
    }

    /**
     * Loads the newest page again.
     */
    fun reloadConversation() {
        reloadMessages()
    }

    /** Title and rows are drawn again, e.g. after a display name changed. */
    fun refresh() {
        if (!isAdded || view == null) return
        setConversationJid(conversation?.conversationJid)
        conversationAdapter.notifyDataSetChanged()
    }

    /**
     * Matches by jid or number.
     */
    fun onProfileChanged(profileId: String) {
        if (profileId == conversation?.conversationJid || profileId == conversation?.e164Number) {
            refresh()
        }
    }

    fun onNumberChanged(number: String) {
        if (number == conversation?.conversationJid || number == conversation?.e164Number) {
            refresh()
            refreshOnlineStatus()
        }
    }

    /**
     * Bottom padding of the whole screen; nothing happens without the screen.
     */
    fun setBottomPadding(h: Int) {
        val screen = conversationScreen ?: return
        screen.setPadding(screen.paddingLeft, screen.paddingTop, screen.paddingRight, h)
    }

    /** While a video call shows the chat, the call and voice buttons are off. */
    fun setChatScreenButtonsEnabled(enabled: Boolean) {
        bottomSheet.sendImageVoice?.isEnabled = enabled
        bottomSheet.openMenuContainerBtn?.isEnabled = enabled
        optionsMenu?.findItem(MenuId.CALL_MENU_ID.ordinal)?.isEnabled = enabled
    }

    fun setChatInputEnabled(enabled: Boolean) {
        bottomSheet.messageInput?.isEnabled = enabled
        bottomSheet.emotionsButton?.isEnabled = enabled
    }

    /** The peer's typing state. */
    fun onChatEvent(type: ChatEvent.Type) {
        // Composing shows the typing indicator, stopped composing the previous subtitle.
        when (type) {
            ChatEvent.Type.COMPOSING -> setCountBadge(1)
            ChatEvent.Type.STOPPED_COMPOSING -> setCountBadge(0)
        }
    }

    /** Seen receipts for the conversation that was just opened. */
    private fun onConversationOpened(jid: String?) {
        // Marks messages seen, then refreshes the badge and notification.
        if (jid != null) {
            messageService?.sendMessagesSeen(jid)
            refreshUi()
        }
    }

    /** While active, this conversation is the selected one and its notification is cleared. */
    private fun setScreenActive(active: Boolean) {
        // Inactive clears the selected conversation.
        ConversationManager.setSelectedConversation(if (active) conversation else null)
        if (active) {
            notificationEngine.cancelNotification(conversation?.conversationJid)
        }
    }

    /** Runs on the refresh timer's thread; the work is handed to the main thread. */
    private fun checkPendingActions() {
        ZangiApplication.getMainHandler().post {
            // Skipped once detached or without a view.
            if (!isAdded || view == null) return@post
            // A reply that was pending while another screen was open is shown again.
            val pending = ConversationManager.getPendingMessage()
            if (pending != null && bottomSheet.mReplyMessage == null) {
                showReplyView(true, pending)
            }
            // A conversation opened at a given message scrolls to it.
            val timestamp = pendingTimestamp ?: return@post
            // Cleared before the scan, so the scroll is tried once; only a message with exactly
            // that time matches.
            pendingTimestamp = null
            for (i in 0 until conversationAdapter.count) {
                val item = conversationAdapter.getItem(i)
                if (item.time == timestamp) {
                    conversationList?.scrollToMessage(item.id)
                    break
                }
            }
        }
    }

    /** Runs off the main thread: the stored conversation's group data, then the title. */
    private fun loadConversationData() {
        // The stored copy is read off the main thread; it is applied only if this is still the
        // same conversation, and group info only when missing.
        val jid = conversation?.conversationJid ?: return
        val stored = messageService?.getConversationByNumber(jid)
        ZangiApplication.getMainHandler().post {
            if (!isAdded || conversation?.conversationJid != jid) return@post
            if (stored?.groupInfo != null && conversation?.groupInfo == null) {
                conversation?.groupInfo = stored.groupInfo
            }
            setConversationJid(jid)
        }
    }

    /** Loads the newest page of messages again in place of the shown ones. */
    private fun reloadMessages() {
        // lastMessageId null means the newest page; rows are replaced, not appended.
        if (conversation == null || view == null) return
        lastMessageId = null
        showMessages(fetchMessages(), false)
    }

    private fun notifyConversationChanged(message: ZangiMessage?, jid: String?) {
        val data = Intent()
        // The jid is preferred, else the message's chat.
        data.putExtra("com.x2one.flow.c_jid", jid ?: message?.chat)
        EventCenter.postEvent(EventCenter.EventName.CONVERSATION_CHANGED, data)
    }

    private fun applyConversation(conv: SmsConversation?) {
        conversationScreen?.checkUserBackground(conv)
        setConversationJid(conv?.conversationJid)
    }

    private fun updateToolbar() {
        val conv = conversation ?: return
        setConversationJid(conv.conversationJid)
        if (conv.hasGroupInfo()) {
            toolBar?.setOnlineStatus(ConversationToolBar.ToolbarMode.GROUP, conv.groupInfo?.activeMembers?.size.toString() + " " + getString(R.string.members_lowercase_text))
        }
    }

    /** A new chat shows the contacts list instead of the input bar. */
    private fun updateBottomSheet() {
        // A new chat hides the input bar in favour of the contacts list.
        bottomSheet.visibility = if (conversation?.isNewChat == true) View.GONE else View.VISIBLE
        updateOutgoingButtons()
    }

    /** Puts back the keyboard or emoji panel that was open before the conversation changed. */
    private fun updateKeyboardState() {
        // OPEN_KEYBOARD asks for the keyboard, OPEN_EMOTIONS opens the emoji panel, anything else
        // hides the keyboard.
        when (keyboardState) {
            KeyboardAction.OPEN_KEYBOARD -> onGalleryClick(bottomSheet.messageInput)
            KeyboardAction.OPEN_EMOTIONS -> showPanel(conversationScreen?.bottomViewContainer, AttachmentType.EMOTIONS)
            else -> hideKeyboard(bottomSheet.messageInput)
        }
    }

    private fun updateInputState() {
        inputMode = InputState.MESSAGE
        // The input is enabled only while no recording is in progress.
        bottomSheet.messageInput?.isEnabled = recordState == ConversationMenuState.MenuState.NONE
    }

    private fun refreshScreenState() {
        updateOutgoingButtons()
        conversationScreen?.checkUserBackground(conversation)
    }

    /** key is the changed number (contacts changed) or group id (group changed). */
    private fun refreshConversation(key: Any?) {
        // Keys for other conversations are ignored; groups take title and members from storage,
        // others re-resolve the title.
        val conv = conversation ?: return
        if (key == null || (key != conv.e164Number && key != conv.groupId)) return
        ZangiApplication.getMainHandler().post {
            if (!isAdded) return@post
            if (conv.hasGroupInfo()) {
                val stored = BaseScreenFragment.getInstanceStorage().findConversation(conv.conversationJid)
                if (stored != null) {
                    setupToolbar(stored)
                }
            } else {
                setConversationJid(conv.conversationJid)
            }
            conversationAdapter.notifyDataSetChanged()
        }
    }

    /** Keeps the panel under the input as tall as the measured keyboard. */
    private fun updatePanelHeight() {
        // The inequality check stops a loop: setBottomContainerHeight requests a layout, which
        // calls the global layout listener again.
        if (keyboardHeight > 0 && conversationScreen?.bottomViewContainer?.layoutParams?.height != keyboardHeight) {
            setBottomContainerHeight(keyboardHeight)
        }
    }

    private fun clearDynamicWidthCache() {
        // Guard for calls before setupAdapter has run.
        if (::conversationAdapter.isInitialized) {
            conversationAdapter.dynamicWidthMap?.clear()
        }
    }

    private fun isAttachmentBlocked(): Boolean {
        // Blocked when the user has left the group; isGroupMember shows the alert.
        return !isGroupMember(conversation?.conversationJid)
    }

    /** The user confirmed the low-memory warning: the camera panel opens anyway. */
    private fun onLowMemoryConfirmed() {
        if (isGroupMember(conversation?.conversationJid)) {
            showPanel(conversationScreen?.bottomViewContainer, AttachmentType.CAMERA)
        }
    }

    /** A locked recording is being sent: the recorder stops and the screen may sleep again. */
    private fun finishRecording() {
        // Recorder stopped and the screen allowed to sleep again.
        getRecordService().stop(null)
        releaseWakeLock()
    }

    private fun showRecordPermissionDenied() {
        showErrorMessage(R.string.record_permission_denied)
    }

    private fun clearView(view: View?) {
        (view as? EditText)?.setText("")
        view?.requestFocus()
    }

    /** The action sheet is about to cover the input: the keyboard goes away first. */
    private fun handleMessageInput(input: View?) {
        hideKeyboard(input)
    }

    private fun setSearching(searching: Boolean) {
        isSearchMode = searching
    }

    /** The text input comes back after a recording. */
    private fun resetInput() {
        bottomSheet.messageInput?.isEnabled = true
    }

    /** A failed message is sent again. */
    private fun handleState(message: ZangiMessage?) {
        // Resent without a reply target.
        if (message != null) {
            messageService?.sendMessage(message, null)
        }
    }

    private fun setDraftText(number: String) {
        // Puts the number into the input.
        bottomSheet.setText(number)
    }

    private fun updateOptionsMenu() {
        activity?.invalidateOptionsMenu()
    }

    /** The adapter asks to end the member filter of a search. */
    fun updateContactFilter() {
        // Ends the member filter and returns to text search if it was active.
        nameAndNumber = null
        conversationScreen?.contactFilterListView?.visibility = View.GONE
        if (inputMode == InputState.CONTACTS) {
            inputMode = InputState.MESSAGE
        }
    }

    /**
     * true shows the input bar; false closes panels and the keyboard.
     */
    fun applyKeyboardVisibility(visible: Boolean) {
        if (visible) {
            bottomSheet.visibility = View.VISIBLE
        } else {
            resetBottomPanel()
            hideKeyboard(bottomSheet.messageInput)
        }
    }

    private fun setScreenView(view: View?, enabled: Boolean) {
        // Disabled views are shown at half opacity.
        view?.isEnabled = enabled
        view?.alpha = if (enabled) 1f else 0.5f
    }

    /**
     * Shows the progress overlay and disables the home tabs and the screen until
     * hideCallBackProgress.
     */
    private fun showCallBackProgress(layout: View?, screen: View?, progressBar: View?) {
        layout?.visibility = View.VISIBLE
        progressBar?.visibility = View.VISIBLE
        HomeActivity.tabLayout.isEnabled = false
        setScreenView(screen, false)
    }

    /** Starts the call to number; false when no call can be placed now. */
    private fun showCallBackProgressFor(number: String, layout: View?, screen: View?): Boolean {
        // Fails without an activity or during a call; otherwise the overlay is removed 1000 ms
        // after the call starts.
        val act = activity ?: return false
        if (CallingSignal.isInCall()) return false
        ActivityLauncher.startCallActivity(act, number, conversation?.displayEmail, "com.x2one.flow.MAKE_CALL_RECIVER", "com.x2one.flow.VIDEO_CALL", false)
        layout?.postDelayed({ hideCallBackProgress() }, 1000L)
        return true
    }

    /**
     * True only with an attached context and a granted camera permission.
     */
    private fun checkCameraAction(): Boolean {
        val ctx = context ?: return false
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Output file of the running capture, set by startCapture and consumed in onActivityResult.
     */
    private var capturePath: String? = null

    private fun takePhoto() {
        startCapture(MediaStore.ACTION_IMAGE_CAPTURE, ".jpg", TAKE_PHOTO_REQUEST)
    }

    private fun recordVideo() {
        startCapture(MediaStore.ACTION_VIDEO_CAPTURE, ".mp4", RECORD_VIDEO_REQUEST)
    }

    /**
     * The capture request code doubles as the permission request code, so a grant resumes the same
     * capture.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) return
        when (requestCode) {
            TAKE_PHOTO_REQUEST -> takePhoto()
            RECORD_VIDEO_REQUEST -> recordVideo()
        }
    }

    /**
     * Without camera permission it is requested and capture resumes in onRequestPermissionsResult.
     * The output file goes to the temp dir as "capture_<millis><ext>" and reaches the camera
     * through a FileProvider URI; without a camera app a toast is shown.
     */
    private fun startCapture(action: String, ext: String, requestCode: Int) {
        val ctx = context ?: return
        if (!checkCameraAction()) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), requestCode)
            return
        }
        val file = File(StoragePaths.tempDir, "capture_" + System.currentTimeMillis() + ext)
        file.parentFile?.mkdirs()
        capturePath = file.absolutePath
        val intent = Intent(action)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(ctx, "com.x2one.flow.provider", file))
        if (intent.resolveActivity(ctx.packageManager) != null) {
            startActivityForResult(intent, requestCode)
        } else {
            showToast(R.string.camera_not_available)
        }
    }

    private fun openLocationPicker() {
        val act = activity ?: return
        startActivity(Intent(act, MapLocationPicker::class.java))
    }

    private fun openContactPicker() {
        val intent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
        startActivityForResult(intent, PICK_CONTACT_REQUEST)
    }

    /** Sends the picked contact as a contact card: its name, and its number (an app user's or not). */
    private fun sendPickedContact(data: Intent?) {
        // Columns by index: 0 name, 1 number, 2 type; the type label uses "" as custom label. The
        // card's number has "+" removed, and email and app-user flag come from the contact service
        // when known. use closes the cursor.
        val uri = data?.data ?: return
        val conv = conversation ?: return
        context?.contentResolver?.query(uri, arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE), null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val number = c.getString(1) ?: ""
                val e164 = PhoneNumberUtils.toE164(number)
                val known = ZangiEngine.getInstance().contactService.getNumber(e164)
                val type = ContactsContract.CommonDataKinds.Phone.getTypeLabel(resources, c.getInt(2), "").toString()
                val card = ContactMessageInfo(e164.replace("+", ""), number, known?.email ?: "", type, known?.isZangi == true)
                ServiceRegistry.createContactShareMessage(conv.conversationJid, null, listOf(card), c.getString(0), conv.hasGroupInfo(), bottomSheet.mReplyMessage)
                bottomSheet.deleteReplyView()
            }
        }
    }

    /** index: SENDID (panel and keyboard closed), HIDE (a panel is open), SEND (all closed). */
    private fun setBottomMenuIndex(index: Int) {
        bottomMenuIndex = index
        // The send button shows when the input has text, or when a panel is open with gallery
        // items selected.
        val hasItems = index == HIDE && (galleryPresenter?.selectedCount() ?: 0) > 0
        bottomSheet.sendAndVoiceButtonsVisibility(hasMessageText() || hasItems)
    }

    private fun sendGif(giphyResult: GiphyResult) {
        // Sends the gif with the pending reply and removes the reply view.
        val conv = conversation ?: return
        Engine.getInstance().getGifService().sendGif(giphyResult, conv.conversationJid, conv.hasGroupInfo(), false, bottomSheet.mReplyMessage)
        bottomSheet.deleteReplyView()
    }

    /**
     * Names double as fragment tags in showPanel, so renaming a constant changes its tag.
     */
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

    /**
     * Input to restore when the attachment menu closes.
     */
    enum class KeyboardAction {
        OPEN_KEYBOARD,
        OPEN_EMOTIONS,
        CLOSE
    }

    /**
     * Ordinals are the menu item ids, used that way on both sides, so reordering changes ids
     * consistently.
     */
    enum class MenuId {
        CALL_MENU_ID,
        ADD_CONTACT_MENU_ID,
        SEARCH_MENU_ID,
        SHARED_MEDIA_MENU_ID,
        ARROW_UP_MENU_ID,
        ARROW_DOWN_MENU_ID
    }

    companion object {
        /**
         * Each code serves both the capture permission request and the activity result.
         */
        private const val TAKE_PHOTO_REQUEST = 1101
        private const val RECORD_VIDEO_REQUEST = 1102
        private const val PICK_CONTACT_REQUEST = 1103
    }

    /**
     * Codes key the extended bar's icons and buttonsClick's dispatch; 0 is taken by the close
     * button.
     */
    enum class MessageAction(val code: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5)
    }

    fun interface BooleanCallback {
        fun callback(value: Boolean)
    }

    /**
     * Animation chosen by showPanel for animatePanel.
     */
    private enum class BottomSheetAction {
        NONE,
        SHOW,
        HIDE,
        DO_NOTHING,
        OPEN_KEYBOARD
    }

    /**
     * Holds the fragment weakly so a finished screen is not kept alive; the background step
     * recomputes the message info, the main thread refreshes the row.
     */
    private class MessageUpdateTask constructor(ref: ConversationFragment): AsyncTask<ZangiMessage, Void, ZangiMessage?>() {
        private val screenRef: WeakReference<ConversationFragment?>

        init {
            screenRef = WeakReference(ref)
        }

        override fun doInBackground(vararg message: ZangiMessage?): ZangiMessage? {
            return processMessage(*message)
        }

        override fun onPostExecute(result: ZangiMessage?) {
            onMessageProcessed(result)
        }

        protected fun processMessage(vararg messages: ZangiMessage?): ZangiMessage? {
            // Only the first message is used; a missing or detached screen, or a null message,
            // returns null.
            val m = messages[0]
            val screen = screenRef?.get()
            if (screen == null || !screen.isAdded() || m == null) {
                return null
            }
            screen.conversationAdapter.dynamicWidthMap.remove(m.getMsgId())
            screen.refreshMessageInfo(m)
            return m
        }

        protected fun onMessageProcessed(message: ZangiMessage?) {
            val screen = screenRef?.get()
            val v = screenRef?.get()

            v?.let{
                it.conversationAdapter?.updateItem(message)
            }

            screen?.let{
                it.conversationAdapter?.notifyDataSetChanged()
            }
        }
    }
}
