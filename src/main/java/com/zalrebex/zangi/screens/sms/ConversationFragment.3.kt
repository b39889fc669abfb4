package com.zalrebex.zangi.screens.sms

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.pm.ActivityInfo
import android.os.AsyncTask
import android.os.CountDownTimer
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.model.sms.ConversationMember
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.services.impl.MessageService
import com.zalrebex.zangi.interfaces.ConversationListener
import com.zalrebex.zangi.interfaces.MessageListener
import com.zalrebex.zangi.mediabrowser.ThumbProvider
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.MessageScreenListener
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.gifs.GiphyPreviewFragment
import com.zalrebex.zangi.screens.phone.CallState
import com.zalrebex.zangi.screens.sms.gallery.GalleryFragment
import com.zalrebex.zangi.screens.widget.SearchToolbarView
import com.zalrebex.zangi.swipe.SelectionListener
import com.x2one.flow.R
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

class ConversationFragment : BaseScreenFragment(),
    FilterableContactsAdapter.ItemSelectionListener,
    ConversationListener,
    MessageListener,
    SelectionListener.Callback,
    ThumbProvider,
    ConversationBottomSheet.BottomSheetListener,
    ConversationScreen.ConversationScreenDelegate,
    ConversationToolBar.ToolBarListener,
    ExtendedBar.BarDelegate,
    ContactsTabFragment.SelectListener,
    GiphyPreviewFragment.GifPreviewListener,
    MessageScreenListener,
    GalleryFragment.GalleryListener,
    VoiceRecordFragment.VoiceListener,
    SearchToolbarView.SearchListener {

    // Swiping the conversation screen to the right closes it.
    override fun onSwipeTouch(v: View?, event: MotionEvent?) {
        // Swipes are ignored while a call is active or when the activity has no conversation to
        // close.
        if (CallState.isCallActive || isEmptyActivity) return
        when (event?.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // Remembers where the touch started. A drag only begins once the finger moves far
                // enough from here.
                scrollOffset = event!!.rawX
                dragOffset = event.rawY
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> {
                // isGroupLoading is true only while a horizontal drag is moving the screen.
                if (isGroupLoading) {
                    isGroupLoading = false
                    // Below a quarter of (width - scrollOffset) the screen snaps back. For
                    // example, width 1080 and scrollOffset 100 give 245 px. At or past that it
                    // slides off.
                    if (conversationScreen!!.x < (conversationScreen!!.width - scrollOffset) / 4) {
                        conversationScreen
                            ?.animate()
                            ?.translationXBy(-conversationScreen!!.x)
                            ?.setDuration(200L)
                            ?.start()
                    } else {
                        // ViewPropertyAnimator only calls the Animator callbacks, so closeScreen
                        // runs once the slide-off finishes.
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
                    // Offsets are cleared on every release so the next gesture starts from zero.
                    scrollOffset = 0f
                    dragOffset = 0f
                } else {
                    scrollOffset = 0f
                    dragOffset = 0f
                }
            }

            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_HOVER_MOVE -> {
                val eventRawX = event!!.rawX - scrollOffset
                val eventRawY = event.rawY - dragOffset
                if (isGroupLoading) {
                    // If the finger moves more vertically than horizontally, or beyond
                    // maxSwipeDistance either way, the drag is cancelled and the screen springs
                    // back.
                    if (eventRawY > eventRawX ||
                        eventRawY > maxSwipeDistance ||
                        eventRawY < -maxSwipeDistance
                    ) {
                        isGroupLoading = false
                        // Moving the origin to the full width keeps rawX - scrollOffset at or
                        // below zero, so the drag cannot restart until the next DOWN.
                        scrollOffset = conversationScreen!!.width.toFloat()
                        conversationScreen?.animate()
                            ?.translationXBy(-conversationScreen!!.x)
                            ?.setDuration(200L)
                            ?.start()
                        return
                    }
                    // While dragging, the screen tracks the finger relative to the point where the
                    // drag began.
                    conversationScreen!!.x = (event.rawX - scrollOffset)
                } else if (eventRawX > density) {
                    scrollOffset = event.rawX
                    dragOffset = event.rawY
                    isGroupLoading = true
                }

                // The screen never moves left of its resting position.
                if (conversationScreen!!.x < 0) {
                    conversationScreen!!.x = 0f
                }
            }
        }
    }

    fun updateBackground() {
        conversationScreen?.checkUserBackground(conversation)
    }

    override fun onStart() {
        super.onStart()
        registerListeners()
    }

    override fun onStop() {
        super.onStop()
        // Order matters: close the open message menu, save the draft, then store the keyboard
        // height before the keyboard is hidden.
        conversationAdapter.onMenuCloseButtonClick()
        sendConversationText(conversation, bottomSheet.messageInput?.text)
        getStorageService().putInt(AppConstants.keyboardHeightKey, keyboardHeight, true)
        hideKeyboard(bottomSheet.messageInput)
    }

    private fun addConversationListFragment() {
        val fragmentManager = childFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // Fragment.instantiate builds the class by reflection, so it needs a public no-argument
        // constructor. It is added to the child manager so it follows this fragment's lifecycle.
        conversationList = Fragment.instantiate(
            activity,
            SelectionListener::class.java.name
        ) as SelectionListener
        transaction.add(R.id.conversationLinear2, conversationList as Fragment)
        transaction.commit()
    }

    private fun sendConversationText(conv: SmsConversation?, sequence: CharSequence?) {
        // No draft is saved while a GIF panel is active.
        if (bottomSheet.gifState != ConversationBottomSheet.BottomSheetAction.NONE) {
            return
        }
        if (draftEnabled) {
            messageService?.saveDraft(conv, sequence) {
                // The callback may arrive after the fragment is detached, so it does nothing
                // without a context.
                if (context == null || conv == null) return@saveDraft
                notifyConversationChanged(null, conv.conversationJid)
            }
        }
    }

    private fun loadLayoutSettings() {
        isRtl = context!!.resources.getBoolean(R.bool.is_rtl)
        switchToLeft = getConfigurationService().getBoolean(AppConstants.switchToLeftKey, false)
    }

    private fun setConversation(conv: SmsConversation?) {
        if (conv == null) {
            // A null input becomes a new, non-group conversation, so conversation is non-null
            // afterwards.
            conversation = SmsConversation()
            conversation?.setNew(true)
            conversation?.setGroup(false)
        } else {
            conversation = conv
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        // Until menuReady is set the menu is left as the system built it.
        if (!menuReady) {
            return
        }
        optionsMenu = menu
        // The menu is rebuilt from scratch on every prepare, so item references are replaced each
        // time.
        menu?.clear()
        if (!(conversation?.isGroup() ?: false) &&
            !(conversation?.isSystemChat() ?: false)
        ) {
            // A null conversationJid does not equal "flow", so the call item is still shown then.
            if (!hideCallActions && !conversation?.conversationJid.equals("flow")) {
                addContactMenuItem = menu?.add(
                    0,
                    MenuId.CALL_MENU_ID.ordinal,
                    0,
                    getString(R.string.free_call)
                )?.setIcon(R.drawable.chat_phone)
                addContactMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
        menu?.add(0, MenuId.SEARCH_MENU_ID.ordinal, 0, getString(R.string.search))
            ?.setIcon(R.drawable.search_button)
            ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)

        if (!hideCallActions) {
            if (!conversation?.conversationJid.equals("flow")) {
                searchMenuItem2 = menu?.add(
                    0,
                    MenuId.SHARED_MEDIA_MENU_ID.ordinal,
                    0,
                    getString(R.string.shared_media_text)
                )
                searchMenuItem2?.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            }
        }

        super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        AppConstants.conversationScreenClosed = false
        ConversationManager.selectedMessage = null
        conversationList?.listView?.clipChildren = false
        draftEnabled = false
        isResumed = true
        setSearchMode(false)
        onConversationOpened(conversation?.conversationJid)
        engine.messagingService.setMessageListener(messageService)
        ConversationManager.conversationFragment = WeakReference(this)
        ConversationManager.activity = WeakReference<FragmentActivity>(activity!!)
        setScreenActive(true)
        // During a call the screen is locked to portrait. Otherwise a portrait lock is released
        // back to unspecified.
        if (CallState.isCallActive) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else if (activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        if (ConversationManager.needsRefresh) {
            // The flag is cleared before reloading, so one request triggers one reload.
            ConversationManager.needsRefresh = false
            reloadMessages()
            conversationAdapter.notifyDataSetChanged()
        }
        // A new Timer is made on each resume. TimerTask runs on the timer's own thread, not the UI
        // thread, 600 ms later.
        refreshTimer = Timer()
        refreshTimer!!.schedule(object : TimerTask() {
            override fun run() {
                checkPendingActions()
            }
        }, 600L)
        if (conversation != null && !conversation!!.isLoaded()) {
            // Unloaded conversation data is loaded off the main thread.
            AsyncTask.THREAD_POOL_EXECUTOR.execute {
                loadConversationData()
            }
        }
        if (conversation != null &&
            conversation!!.groupChat != null &&
            conversation!!.groupChat!!.members != null
        ) {
            val members = conversation!!.groupChat!!.members
            // The kick layout stays hidden for the group owner
            if (members.contains(ConversationMember(getCurrentUserNumber(), ConversationMember.Role.GROUP_OWNER))) {
                conversationScreen?.isVisibleKickBottomLayout(false)
            } else {
                conversationScreen?.isVisibleKickBottomLayout(true)
            }
        }
        if (conversation?.isGroup() == true) {
            toolBar?.setOnlineStatus(
                ConversationToolBar.StatusType.GROUP,
                "${conversation?.groupChat?.members?.size} ${getString(R.string.members_lowercase_text)}"
            )
        }
        refreshViews()
    }

    private val density: Float
    private val maxSwipeDistance: Float
    var refreshTimer: Timer? = null

    private var scrollOffset = 0F
    private var dragOffset = 0F
    private lateinit var bottomSheet: ConversationBottomSheet
    private var conversationList: SelectionListener? = null

    private lateinit var conversationAdapter: ConversationAdapter

    private var attachmentType: AttachmentType? = null

    private var keyboardHeight = 0
    private var isPaused = false
    private var isGroupLoading = false

    private var conversationScreen: ConversationScreen? = null
    private var toolBar: ConversationToolBar? = null

    private var conversation: SmsConversation? = null
    private var messageService: MessageService? = null
    private var isResumed = false
    private var isEmptyActivity = false
    private var draftEnabled = false
    private var switchToLeft = false
    private var hideCallActions = false
    private var addContactMenuItem: MenuItem? = null
    private var searchMenuItem2: MenuItem? = null
    private var optionsMenu: Menu? = null
    private var menuReady = false

    private val fileRequestCode: Int

    private var countDownTimer: CountDownTimer? = null
    private var translationAnimator: ObjectAnimator? = null

    /**
     * Menu item ids come from ordinal, so only append new entries.
     */
    enum class MenuId {
        CALL_MENU_ID,
        ADD_CONTACT_MENU_ID,
        SEARCH_MENU_ID,
        SHARED_MEDIA_MENU_ID,
        ARROW_UP_MENU_ID,
        ARROW_DOWN_MENU_ID
    }

    enum class KeyboardAction {
        OPEN_KEYBOARD,
        OPEN_EMOTIONS,
        CLOSE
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

    private enum class PanelState {
        NONE,
        SHOW,
        HIDE,
        DO_NOTHING,
        OPEN_KEYBOARD
    }

    /**
     * Ids are fixed values, not declaration order. INFO is 2 although it is listed third.
     */
    enum class MessageActionButton(val id: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5)
    }

    private var isRtl = false

    private val hideSearchTask = Runnable {
        bottomSheet.hideSearch()
    }
    /**
     * Handler() binds to the looper of the thread that creates the fragment.
     */
    private val uiHandler:Handler = Handler()
}
