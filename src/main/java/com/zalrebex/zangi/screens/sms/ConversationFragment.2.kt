package com.zalrebex.zangi.screens.sms

import android.animation.ObjectAnimator
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.AppBarLayout
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.util.DisplayMetrics
import android.util.Pair
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.core.enums.InputState
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.services.impl.MessageService
import com.zalrebex.zangi.core.signal.SignalState
import com.zalrebex.zangi.listeners.ContactsPresenter
import com.zalrebex.zangi.listeners.ConversationListenerA
import com.zalrebex.zangi.listeners.ConversationListenerB
import com.zalrebex.zangi.mediabrowser.GalleryBrowserFragment
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.ConversationMenuState
import com.zalrebex.zangi.screens.ConversationPresenter
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.EmptyActivity
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.MessageScreenListener
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.gifs.GiphyPreviewFragment
import com.zalrebex.zangi.screens.sms.gallery.GalleryFragment
import com.zalrebex.zangi.screens.widget.SearchToolbarView
import com.zalrebex.zangi.selection.SelectionListener
import com.x2one.flow.R
import java.lang.ref.WeakReference

class ConversationFragment : BaseScreenFragment(), FilterableContactsAdapter.ItemSelectionListener, ConversationListenerA, ConversationListenerB, SelectionListener.Callback, GalleryBrowserFragment.ThumbProvider, ConversationBottomSheet.BottomSheetDelegate, ConversationScreen.ConversationScreenDelegate, ConversationToolBar.ToolBarDelegate, ExtendedBar.BarDelegate, ContactsTabFragment.ConversationToolbarListener, GiphyPreviewFragment.OnDestroyListener, MessageScreenListener, GalleryFragment.GalleryListener, VoiceRecordFragment.RecordListener, SearchToolbarView.SearchListener {
    private var conversation: SmsConversation? = null
    private var messageService: MessageService? = null
    val logTag: String = ConversationFragment::class.java.simpleName
    private var appBarLayout: AppBarLayout? = null
    var toolBar: ConversationToolBar? = null
        private set
    private lateinit var conversationAdapter: ConversationAdapter
    private var contactsAdapter: FilterableContactsAdapter? = null
    private var anchorView: View? = null
    var conversationScreen: ConversationScreen? = null
        private set
    private lateinit var bottomSheet: ConversationBottomSheet
    private var extendedBar: ExtendedBar? = null
    private var barContainer: RelativeLayout? = null
    private val handler2: Handler
    private val uiHandler: Handler


    private var arrowNavigator: ArrowNavigator? = null
    private val clickCallback: RefreshTask
    private var selectionListener: SelectionListener? = null
    private val handler: LooperHandler
    private var isEmptyActivity = false

    private var addContactMenuItem: MenuItem? = null
    private var searchMenuItem2: MenuItem? = null
    private var isGroupConversation = false


    private var isContactFilterShown = false
    private var contactsFragment: ContactsTabFragment? = null

    private var isRtl = false

    private var currentText: String? = null


    private var searchWidget: SearchToolbarView? = null
    private var menuState: ConversationMenuState.MenuState? = null

    private var contactsPresenter: ContactsPresenter? = null

    private val keyListener: View.OnKeyListener
    private var lastHighlight: Spannable? = null

    private var highlightSpan: Spannable? = null
    private var menuReady = false
    private val containerId: Int

    private var loadingAnimation: LottieAnimationView? = null
    private var animator: ObjectAnimator? = null
    private var keyboardShown = false
    private var restoreScroll = false
    private var pendingTimestamp: kotlin.Long? = null


    interface BooleanCallback {
        fun callback(result: Boolean)
    }

    enum class MenuItemId {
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

    private enum class BottomPanel {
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

    private enum class PanelVisibility {
        NONE,
        SHOW,
        HIDE,
        DO_NOTHING,
        OPEN_KEYBOARD
    }

    /**
     * The codes do not follow declaration order (INFO is 2, FORWARD is 3). The code, not the
     * ordinal, is the key in the extended bar's icon map.
     */
    enum class MessageAction(val code: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5)
    }

    fun getConversation(): SmsConversation? {
        return conversation
    }

    /**
     * The lock animation is resolved and handed to fantasticGroup only once. If conversationScreen
     * is still null, the field stays null and the next call retries.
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


        // Worked example: a root height of 2000 px and a visible frame bottom of 1400 px give 600
        // px, which is above 300 px, so the keyboard counts as open.
        return keypadHeight > screenHeight * 0.15
    }

    private var nameAndNumber: Pair<String, String>? = null
    private var contactId: kotlin.Long? = null

    private var isGroupChat = false
    private var isPaused: Boolean = false
    private var inputMode: InputState? = null
    private var isHidden = false
    private var draftEnabled = false
    private var pendingMode = 0
    private var keyboardState: KeyboardAction? = null
    private var isGroupConversation2: Boolean = false
    private var contactFilterActive = false
    private var hasPendingAction = false

    fun getSelectedCount(): Int {
        return pendingMode
    }
    /**
     * The count is stored before the appBarLayout check, so getSelectedCount reflects it even
     * before the views exist. A count above zero enters selection mode. Zero or less restores the
     * normal toolbar.
     */
    fun setListPosition(count: Int) {
        pendingMode = count
        if (appBarLayout == null) {
            return
        }

        if (pendingMode > 0) {
            getExtendedBar().show()

            // Reply is offered only when exactly one item is selected.
            if (getSelectedCount() == 1) {
                this.setReplyButtonVisible(true)
            } else {
                this.setReplyButtonVisible(false)
            }

            // The fade plays only while the normal toolbar is still visible, so it runs on
            // entering selection mode and not on every count change.
            if (toolBar != null && (toolBar!!.visibility == View.VISIBLE)) {
                var anim: Animation = AnimationUtils.loadAnimation(context, R.anim.alpha_swipe)
                getExtendedBar().startAnimation(anim)
            }

            // API 21 and below collapse the toolbar with an animation. Newer versions hide it at
            // once.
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

        // The counter text is updated on both branches, including "0" when the selection ends.
        getExtendedBar().setCount(pendingMode.toString())
    }

    /**
     * This does nothing until menuReady is set, and below Lollipop, where statusBarColor does not
     * exist.
     */
    private fun applyMenuState(colorRes: Int) {
        if (!menuReady || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return
        }

        val act: FragmentActivity? = activity
        val activityWindow: Window? = act?.window
        // The window must draw system bar backgrounds, or the statusBarColor assignment has no
        // visible effect.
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
     * barContainer on first call.
     */
    private fun getExtendedBar(): ExtendedBar {
        if (extendedBar == null) {
            // A LinkedHashMap keeps the icons in insertion order: reply, delete, copy, info,
            // forward.
            val icons: MutableMap<Int, Int> = LinkedHashMap<Int, Int>()
            icons.put(MessageAction.REPLY_BUTTON.code, R.drawable.ic_action_reply)
            icons.put(MessageAction.DELETE_BUTTON.code, R.drawable.ic_action_delete)
            icons.put(MessageAction.COPY_BUTTON.code, R.drawable.ic_action_copy)
            icons.put(MessageAction.INFO_BUTTON.code, R.drawable.ic_action_info)
            icons.put(MessageAction.FORWARD_BUTTON.code, R.drawable.ic_action_forward)

            extendedBar = ExtendedBar(getActivity()!!, icons)
            extendedBar!!.setDelegate(this)
            barContainer!!.addView(extendedBar)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val params: RelativeLayout.LayoutParams = extendedBar!!.layoutParams as (RelativeLayout.LayoutParams)
                extendedBar!!.setLayoutParams(params)
            }
        }
        return extendedBar!!
    }

    /**
     * The id is kept here and mirrored into the adapter so both see the same searched message.
     */
    private fun setSearchedMessageId(messageId: kotlin.Long) {
        this.goToMessageId = messageId
        conversationAdapter.currentSearchedMessageId = goToMessageId
    }

    private var goToMessageId: kotlin.Long = 0

    private fun getKeyboardHeight(wm: WindowManager): Int {

        var SKFHeight = 0
        if (Build.VERSION.SDK_INT > 17) {
            // Build.VERSION_CODE.JELLY_BEAN_MR1 is just shorthand for 17
            val d = wm.defaultDisplay
            val realDisplayMetrics = DisplayMetrics()
            d.getRealMetrics(realDisplayMetrics)
            val realHeight = realDisplayMetrics.heightPixels
            val displayMetrics = DisplayMetrics()
            d.getMetrics(displayMetrics)
            val displayHeight = displayMetrics.heightPixels
            // This is the full display height minus the height available to the app. For example,
            // 1920 real and 1794 usable give 126. On API 17 and below it stays 0.
            SKFHeight = realHeight - displayHeight
        }
        return SKFHeight
    }




    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        ConversationManager.setConversationFragmentRef(WeakReference(this))
        isGroupConversation = ConversationManager.isForwarding()
        if (activity is EmptyActivity) {
            isEmptyActivity = true
        }
        ConversationManager.setHostActivityRef(WeakReference(activity!!))

        // The restored conversation must be set before the arguments and bottom sheet logic below,
        // because both read it.
        setConversation(ConversationManager.takeRestoredConversation())
        loadLayoutSettings()
        val args = arguments
        // Call actions are hidden if either the argument flag or the conversation marks this as
        // outgoing SMS. With no conversation and no arguments they stay visible.
        hideCallActions = if (args != null) {
            args.getBoolean("com.x2one.flow.is_outgoing_sms") || conversation?.isOutgoingSms == true
        } else {
            conversation?.isOutgoingSms ?: false
        }
        // The bottom sheet is created unless the conversation id is exactly "flow". A null
        // conversation also takes the create branch.
        if (!conversation?.conversationId.equals("flow")) {
            createBottomSheet2()
        } else {
            bottomSheet.visibility = View.GONE
        }
        createConversationScreen()
        setupFantasticGroupListener()
        initViews()
        // The foreground flag is consumed here. When it is set, the app bar is skipped once and
        // the flag is cleared, so the next creation builds it.
        if (!ConversationManager.isChatInForeground()) {
            createAppBar()
        } else {
            ConversationManager.setChatInForeground(false)
        }

        pendingTimestamp = ConversationManager.getPendingTimestamp()

        // A pending timestamp forces the fragment to count as not hidden.
        if (pendingTimestamp != null) {
            isHidden = false
        }

        messageService = ConversationPresenter().apply {
                    setView(WeakReference(this@ConversationFragment))
                }

        engine.messagingService.registerMessageListener(messageService)
        registerListeners()
        conversationScreen?.checkUserBackground(conversation)
        // Conversations marked read show the contacts fragment in place of the input sheet.
        if (conversation?.isMarkedRead == true) {
            showContactsFragment()
            bottomSheet.visibility = View.GONE
        } else {
            removeContactsFragment()
        }
        loadMessages()
        setupMessageInput()

        conversationScreen?.setOnKeyListener(keyListener)
        selectionListener?.fragmentRef = WeakReference(this)
        // This runs last so the bottom sheet views exist. Menu items that are not created yet are
        // skipped by the safe calls.
        updateOutgoingButtons()
        return conversationScreen
    }

    private var hideCallActions = false

    /**
     * INVISIBLE keeps the buttons' layout space. Disabling them as well stops clicks while they
     * are hidden.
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
        addContactMenuItem?.setVisible(!hideCallActions)
        searchMenuItem2?.setVisible(!hideCallActions)
        bottomSheet.setOutgoingSMS(hideCallActions)
    }

    /**
     * While connected, both buttons are dimmed to 0.4 regardless of the flag. When disconnected
     * with the flag set, they return to full opacity, and the adapter is refreshed only if they
     * were dimmed. When disconnected with the flag clear, nothing changes.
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


}
