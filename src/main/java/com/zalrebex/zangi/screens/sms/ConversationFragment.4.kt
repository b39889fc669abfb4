package com.zalrebex.zangi.screens.sms

import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.AsyncTask
import android.os.CountDownTimer
import android.support.v4.app.FragmentActivity
import android.view.View
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.conversations.SelectionListener
import com.zalrebex.zangi.core.common.EventCenter
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.enums.InputState
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.ConversationMember
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.services.ServiceCallback
import com.zalrebex.zangi.core.services.impl.MessageService
import com.zalrebex.zangi.core.services.impl.ProfileNames
import com.zalrebex.zangi.interfaces.AudioSource
import com.zalrebex.zangi.interfaces.ConversationListenerA
import com.zalrebex.zangi.interfaces.ConversationListenerB
import com.zalrebex.zangi.mediabrowser.GalleryBrowserFragment
import com.zalrebex.zangi.record.impl.CacheImpl
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.ConversationMenuState
import com.zalrebex.zangi.screens.MessageScreenListener
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.gifs.GiphyPreviewFragment
import com.zalrebex.zangi.screens.sms.gallery.GalleryCache
import com.zalrebex.zangi.screens.sms.gallery.GalleryScreen
import com.zalrebex.zangi.screens.widget.SearchToolbarView
import com.zalrebex.zangi.screens.phone.CallState
import com.x2one.flow.R
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.Timer

class ConversationFragment : BaseScreenFragment(), FilterableContactsAdapter.ItemSelectionListener,
        ConversationListenerA,
        ConversationListenerB,
        SelectionListener.SearchListener,
        GalleryBrowserFragment.ThumbProvider,
        ConversationBottomSheet.BottomSheetListener,
        ConversationScreen.ConversationScreenDelegate,
        ConversationToolBar.ToolBarListener,
        ExtendedBar.BarDelegate,
        ContactsTabFragment.ConversationToolbarListener,
        GiphyPreviewFragment.OnDestroyListener,
        MessageScreenListener,
        GalleryScreen.GalleryListener,
        RecordScreen.RecordListener,
        SearchToolbarView.SearchListener {
    enum class MessageAction(val code: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5)
    }

    enum class MenuId {
        CALL_MENU_ID,
        ADD_CONTACT_MENU_ID,
        SEARCH_MENU_ID,
        SHARED_MEDIA_MENU_ID,
        ARROW_UP_MENU_ID,
        ARROW_DOWN_MENU_ID
    }


    enum class AttachmentType {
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

    enum class BottomSheetAction {
        NONE,
        SHOW,
        HIDE,
        DO_NOTHING,
        OPEN_KEYBOARD
    }

    enum class KeyboardAction {
        OPEN_KEYBOARD,
        OPEN_EMOTIONS,
        CLOSE
    }

    private var conversationList: SelectionListener? = null
    private var toolBar: ConversationToolBar? = null

    private var countDownTimer: CountDownTimer? = null
    private var animator: ObjectAnimator? = null

    private lateinit var bottomSheet: ConversationBottomSheet
    private var hasPendingAction: Boolean = false

    private lateinit var pendingRunnable: Runnable

    private var keyboardState: KeyboardAction? = null

    private var isKeyboardOpen: Boolean = false

    private lateinit var showListener: DialogInterface.OnShowListener

    private val fileRequestCode: Int = 0

    private var gifPanelOpen: Boolean = false

    private var keyboardHeight: Int = 0

    private lateinit var onTextChangeListener: ConversationFragment.OnKeyboardChangeListener

    private var refreshTimer: Timer? = null
    private var cachedValues: HashMap<*, *>? = null
    private var attachmentType: AttachmentType? = null

    private var bottomSheetShown: Boolean = false

    private var contactId: Long? = null

    interface BooleanCallback {
        fun callback(b: Boolean)
    }

    private var inputMode: InputState? = null

    private var searchWidget: SearchToolbarView? = null

    private var micState: ConversationMenuState? = null

    private var recordTrigger: ConversationMenuState.ButtonsState? = null

    private var audioSource: AudioSource? = null

    private var isRtl: Boolean = false

    private var isPaused: Boolean = false

    private var conversationScreen: ConversationScreen? = null

    private var conversation: SmsConversation? = null

    private var messageService: MessageService? = null

    private var isResumed: Boolean = false

    private var draftEnabled: Boolean = false

    private var hideCallActions: Boolean = false

    private var isGroupConversation: Boolean = false

    private val density: Float = 0.toFloat()

    fun showConversation(conversation: SmsConversation?, visibleBottomView: Boolean) {
        // Saves the text still in the input as the draft of the conversation being left. It must
        // run before setConversation, which replaces this.conversation.
        sendConversationText(this.conversation, bottomSheet.messageInput!!.text)
        setConversation(conversation)
        buildTitle(conversation)
        updateBackground()
        // false means a direct open, as from openContact, where the input bar only needs to be
        // visible. Otherwise the open keyboard panel, GIF panel and bottom panel are closed, and
        // the input is refocused and cleared.
        if (!visibleBottomView) {
            bottomSheet.visibility = View.VISIBLE
        } else {
            if (bottomSheet.keyboardIsOpen) {
                showPanel(conversationScreen?.getBottomViewContainer(), AttachmentType.HIDE_ALL)
            }
            if (bottomSheet.getGifState() != ConversationBottomSheet.GifState.NONE) {
                bottomSheet.revertGifPanel()
            }
            if (isBottomViewVisible) {
                hideBottomPanel()
            }
            showKeyboard(bottomSheet.messageInput)
            bottomSheet.clear()
        }
        // Reads the conversation passed in. Past setConversation the field should hold the same
        // one.
        if (conversation != null && conversation!!.isMarkedRead) {
            showContactsFragment()
        } else {
            removeContactsFragment()
        }

        setConversationJid(conversation?.e164Number)

        var toolBar = this.toolBar
        // Group subtitle is the active member count and the members label, e.g. 3 active members
        // gives "3 " followed by the label.
        if (this.conversation != null && this.conversation!!.hasGroupInfo()) {
            toolBar?.setOnlineStatus(ConversationToolBar.StatusType.GROUP, this.conversation?.groupInfo?.activeMembers?.size.toString() + " " + getString(R.string.members_lowercase_text))
        } else if (this.conversation != null && this.conversation!!.isLoaded) {
            toolBar?.setOnlineStatus(ConversationToolBar.StatusType.SYSTEM_MESSAGE, -1)
        } else {
            toolBar?.setOnlineStatus(ConversationToolBar.StatusType.TAB_FOR_INFO, -1)
        }

        // One-shot flag: when set, it is consumed here and the keyboard state is left as it is for
        // this switch.
        if (isKeyboardOpen) {
            isKeyboardOpen = false
        } else {
            updateKeyboardState()
        }

        // A portrait lock from the call state wins. Otherwise only a portrait request is undone,
        // and any other requested orientation is kept.
        if (CallState.isPortraitLocked) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else if (activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        // Runs only for one-to-one chats that are not with oneself and only while a refresh timer
        // exists. The timer is checked again on the UI thread because it may be cleared before the
        // posted block runs.
        if (this.conversation?.hasGroupInfo() != true) {
            if (this.conversation?.isSelfConversation != true && refreshTimer != null) {
                val normalizedNumber = PhoneNumberUtils.normalizeNumber(this.conversation?.lastMessageId, PhoneNumberUtils.getCountryCode(), false)
                if (Engine.getInstance().contactStore.findContact(normalizedNumber) == null) {
                    activity?.runOnUiThread {
                        if (getRefreshTimer() != null) {
                            setBottomSheetVisible(true)
                        }
                    }
                }
            }
        }

        // audioSource is unwrapped with !!, so it must be set before any conversation that is not
        // marked read is shown.
        if (conversation != null && !conversation.isMarkedRead) {
            prepareRecordView()
            micState?.attach(audioSource!!, this)
        }

        if (conversation != null && !conversation.isMarkedRead) {
            // hideKeyboard is queued on the thread pool, so it runs after this method returns and
            // after showKeyboard above.
            AsyncTask.THREAD_POOL_EXECUTOR.execute {
                hideKeyboard()
            }
        }

        updateInputState()

        // Hides the kick layout when the active members contain ownerJid with the GROUP_OWNER
        // role, and shows it otherwise. Chats without member data only hide it, and only if the
        // layout exists.
        if (this.conversation != null && this.conversation!!.groupInfo != null && this.conversation!!.groupInfo!!.activeMembers != null) {
            if (this.conversation!!.groupInfo!!.activeMembers!!
                    .contains(ConversationMember(ownerJid, ConversationMember.MemberRole.GROUP_OWNER))) {
                conversationScreen?.isVisibleKickBottomLayout(false)
            } else {
                conversationScreen?.isVisibleKickBottomLayout(true)
            }
        } else if (conversationScreen?._kickBottomLayout != null) {
            conversationScreen?.isVisibleKickBottomLayout(false)
        }

        refreshScreenState()

        // Rebuilds the options menu so its items follow the newly shown conversation.
        activity?.invalidateOptionsMenu()
    }

    /**
     * Returns false when number is null or getE164Number gives null. It returns true once a
     * conversation has been shown.
     */
    private fun openContact(number: String?, contact: ZangiContact?): Boolean {
        if (number == null) {
            return false
        }

        val phoneNumber = getE164Number(number)
        if (phoneNumber != null) {
            // Lookup uses the raw number, not the E.164 form. When nothing is found, a new empty
            // conversation is filled in.
            var conversation = messageService?.findConversation(number)

            if (conversation == null) {
                conversation = SmsConversation()
            }
            // Group conversations keep their own data. Only one-to-one chats take the contact, or
            // just the number when no contact is given.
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

    private fun registerListeners() {
        // Observers are registered with this fragment as owner. Each handler reads the current
        // conversation when the event arrives.
        EventCenter.EventBus.addObserver(this, EventCenter.EventName.CALL_CLOSED) {
            setSearchMode(true)
        }

        EventCenter.EventBus.addObserver(this, EventCenter.EventName.CONTACT_LIST_CHANGED) {
            refreshConversation(getConversation()?.e164Number)
        }

        EventCenter.EventBus.addObserver(this, EventCenter.EventName.GIF_OPENED) {
            // The payload must be an Intent, or the cast throws. A missing "stateGif" extra counts
            // as false and hides the GIF layout.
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

        EventCenter.EventBus.addObserver(this, EventCenter.EventName.GROUP_CHANGED) {
            if (getConversation() != null) {
                // Only group conversations are refreshed, keyed by groupId. A one-to-one
                // conversation ignores this event.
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

    fun resumeConversation() {
        if (conversation?.hasGroupInfo() != true) {
            if (conversation?.isSelfConversation != true && refreshTimer != null) {
                val normalizedNumber = PhoneNumberUtils.normalizeNumber(conversation?.lastMessageId, PhoneNumberUtils.getCountryCode(), false)
                if (Engine.getInstance().contactStore.findContact(normalizedNumber) == null) {
                    activity?.runOnUiThread {
                        if (getRefreshTimer() != null) {
                            setBottomSheetVisible(true)
                        }
                    }
                }
            }
        }

        // Same precondition as in showConversation: audioSource must not be null here.
        if (conversation != null && !conversation!!.isMarkedRead) {
            prepareRecordView()
            micState?.attach(audioSource!!, this)
        }

        Engine.getInstance().soundService.playSound(R.raw.open_panel)
        Engine.getInstance().soundService.playLoop(R.raw.chat_buttons)
        Engine.getInstance().soundService.playOnce(R.raw.close_panel)
        GalleryCache.getInstance().clear()

        activity?.runOnUiThread {
            applyConversation(getConversation())
            setConnected(true)
            Logger.d("ConversationToolBar", "connectionStatusChanged -> from on resume")
            toolBar?.let {
                it.connectionStatusChanged(ZangiEngine.getInstance().signallingService.connectionStatus)
            }
            updateOnlineStatus()
        }

        if (!isGroupConversation) {
            // Lookup runs only for one-to-one chats. Its result is discarded by the empty
            // callback.
            ProfileNames.NumberLookupTask(conversation?.e164Number, ServiceCallback { _ -> }).executeOnExecutor(ZangiApplication.getMainThreadExecutor())
        }

        if (conversation != null && conversation!!.hasGroupInfo()) {
            if (conversation?.groupInfo != null) {
                val members = conversation?.groupInfo?.activeMembers
                // A group with an empty active-member list is removed from the contacts service. A
                // null list is left alone.
                if (members != null && members.size == 0) {
                    ZangiEngine.getInstance().contactsService.removeGroup(conversation?.groupId)
                }
            }
        }
        refreshScreenState()
    }

    override fun onPause() {
        super.onPause()

        isResumed = false

        toolBar?.cancelAnimation()

        dismissPanels(true)

        // Touches the list view only while the conversation list fragment is resumed.
        if (conversationList?.isResumed == true) {
            val listView = conversationList?.listView
            listView?.clearDisappearingChildren()
        }

        if (conversation != null && !conversation!!.isMarkedRead && micState != null) {
            if (micState != null && !micState!!.isStopped()) {
                micState?.stop()
            }
            // A recording started by a click is still running after the mic was stopped. The menu
            // bottom sheet is shown in that case.
            if (getRecordService().recordState == CacheImpl.State.RECORDING &&
                    recordTrigger == ConversationMenuState.ButtonsState.CLICK) {
                showMenuBottomSheet()
            }
        }

        if (micState != null && !micState!!.isStopped()) {
            if (getRecordService().playState == CacheImpl.State.IN_PLAY) {
                getRecordService().stopPlaying()
            }
        }

        // The host activity is held weakly and may already be gone. In that case the orientation
        // reset is skipped.
        val weakReference: WeakReference<FragmentActivity>? = ConversationManager.getHostActivityRef()
        if (weakReference != null) {
            val activity = weakReference.get()
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }
}
