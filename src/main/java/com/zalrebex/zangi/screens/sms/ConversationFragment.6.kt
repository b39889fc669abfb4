package com.zalrebex.zangi.screens.sms

import android.animation.ObjectAnimator
import android.app.DatePickerDialog
import android.content.Intent
import android.content.res.Resources
import android.os.AsyncTask
import android.os.SystemClock
import android.text.Spannable
import android.text.TextUtils
import android.view.View

import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.ContactInfoHolder
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiMainApplication
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.call.CallHelper
import com.zalrebex.zangi.callbacks.AudioSource
import com.zalrebex.zangi.callbacks.ConversationListener
import com.zalrebex.zangi.callbacks.MessageListener
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.common.AppState
import com.zalrebex.zangi.core.common.NumberUtils
import com.zalrebex.zangi.core.common.PermissionHelper
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.enums.InputMode
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.signal.CallingSignal
import com.zalrebex.zangi.screens.BaseFragmentActivitySingle
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationMenuState
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.GroupMembersActivity
import com.zalrebex.zangi.screens.MessageScreenListener
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.gifs.GiphyPreviewFragment
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.sms.gallery.GalleryFragment
import com.zalrebex.zangi.screens.widget.SearchToolbarView
import com.zalrebex.zangi.utils.DimensionUtils
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.model.recent.RecentGroup
import com.zalrebex.zangi.mediabrowser.GalleryBrowserFragment
import com.zalrebex.zangi.recorder.audio.AudioRecorder
import com.zalrebex.zangi.selection.SelectionListener
import com.x2one.flow.R
import java.io.Serializable
import java.util.Timer

class ConversationFragment : BaseScreenFragment(), FilterableContactsAdapter.ItemSelectionListener,
    MessageListener, ConversationListener, SelectionListener.Callback,
    GalleryBrowserFragment.ThumbProvider,
    ConversationBottomSheet.BottomSheetListener, ConversationScreen.ConversationScreenDelegate,
    ExtendedBar.BarDelegate, ContactsTabFragment.ConversationToolbarListener,
    GiphyPreviewFragment.OnDestroyListener, MessageScreenListener,
    GalleryFragment.GalleryListener, ConversationToolBar.ToolBarListener,
    VoiceRecordFragment.VoiceRecordListener,
    SearchToolbarView.SearchListener {


    private var toolBar: ConversationToolBar? = null

    private var mediaBrowser: GalleryBrowserFragment? = null
    private var visualizerAnimator: ObjectAnimator? = null


    private lateinit var bottomSheet: ConversationBottomSheet

    private var hasPendingAction = false
    private var keyboardState = KeyboardAction.CLOSE

    private var isKeyboardOpen = false

    private var dragOffset = 0f

    private var isGroupLoading = false

    private var refreshTimer: Timer? = null
    private var bottomSheetShown = false
    private var pendingMode: Int = 0

    private var extendedBar: ExtendedBar? = null

    private var arrowNavigator: ArrowNavigator? = null

    private var isBlocked = false

    private var lastMessageId: Long? = null
    private var micState: ConversationMenuState? = null
    private var audioSource: AudioSource? = null

    private var isRtl = false
    private var isPaused = false

    private var conversationScreen: ConversationScreen? = null

    private var conversation: SmsConversation? = null
    private var lastClickTime = 0L

    private var inputMode: InputMode? = null

    private var lastHighlight: Spannable? = null

    private val dateSetListener = DatePickerDialog.OnDateSetListener { _, _, _, _ -> }
    /**
     * Taken from the system Resources, not from the fragment's context.
     */
    private val density: Float = Resources.getSystem().displayMetrics.density

    private val maxMessageLength: Int

    enum class KeyboardAction { OPEN_KEYBOARD, OPEN_EMOTIONS, CLOSE }

    enum class MenuId {
        CALL_MENU_ID, ADD_CONTACT_MENU_ID, SEARCH_MENU_ID, SHARED_MEDIA_MENU_ID, ARROW_UP_MENU_ID, ARROW_DOWN_MENU_ID
    }

    fun setupFantasticGroupListener() {
        bottomSheet?.fantasticGroup?.setOnEventListener(object :
            CustomViewGroup.EventListener {
            // While dragging, further drags are disabled, the menu is locked and text input is
            // turned off. onDragEnd restores all of this.
            override fun onDragStart() {
                bottomSheet?.fantasticGroup?.setCanDrag(false)
                setMenuState(ConversationMenuState.MenuState.LOCK)
                loadMessages()
                if (bottomSheet?.sendImageVoice != null
                    && menuState != ConversationMenuState.MenuState.NONE
                ) {
                    bottomSheet?.sendImageVoice!!.setImageResource(R.drawable.send)
                }
                resetRecordingUi()
                resetBottomPanel()
                bottomSheet?.messageInput!!.isEnabled = false
            }

            override fun onDragEnd() {
                restoreState()
                bottomSheet?.fantasticGroup?.setCanDrag(true)
                bottomSheet?.fantasticGroup?.scaleDownMicLayout()
            }

            override fun onRecordStart() {
                // In the restricted app state, recording never starts and only the
                // permission-denied message is shown.
                if (AppState.isRestricted()) {
                    showRecordPermissionDenied()
                } else {
                    isVoiceRecording = isNumberValid(getCurrentConversation()!!.e164Number)
                    if (isGroupChat()) {
                        // Guards run in order: active call, audio permission, recorder already
                        // RECORDING, then PROCESS menu state. Each failure returns before any UI
                        // change.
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

                        // Prevents a second recording from starting while one is still running.
                        if (BaseScreenFragment.getRecordService().getState() == AudioRecorder.State.RECORDING) return

                        if (menuState == ConversationMenuState.MenuState.PROCESS) {
                            bottomSheet?.fantasticGroup?.setCanDrag(false)
                            return
                        }

                        getConversationScreen()?.scrollButton?.visibility = View.GONE
                        if (bottomSheet?.fantasticGroup?.canDrag() == true) {
                            bottomSheet?.fantasticGroup?.scaleUpMicLayout()
                        }

                        // A recording starts only from the NONE menu state. In any other state the
                        // mic group is only brought to the front.
                        if (menuState == ConversationMenuState.MenuState.NONE) {
                            animateVisualizerBackground()
                            resetRecordingUi()
                            bottomSheet?.showRecordBottomView()
                            showVisualizer()
                            buttonsState = ConversationMenuState.ButtonsState.CLICK

                            BaseScreenFragment.getRecordService()
                            // The recorder is started off the main thread. refreshPlayItems is
                            // posted back through handler so it runs on the handler's thread.
                            AsyncTask.THREAD_POOL_EXECUTOR.execute {
                                BaseScreenFragment.getRecordService().start()
                                startRecording()
                                handler.post { refreshPlayItems() }
                            }
                        }

                        bottomSheet?.fantasticGroup?.bringToFront()
                    }
                }
            }

            override fun onRecordEnd() {
                if (isGroupChat() && menuState == ConversationMenuState.MenuState.NONE) {
                    if (CallingSignal.isInCall()) return
                    // If the permission check fails, drag is re-enabled and the recording is not
                    // stopped or sent.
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

                    loadMessages()
                    // Stopping and sending run in the background. A file message is sent only when
                    // the recorder reports an output file name, with its duration converted by
                    // toSeconds.
                    AsyncTask.THREAD_POOL_EXECUTOR.execute {
                        BaseScreenFragment.getRecordService().stop(null)
                        stopRecordingPlayback()
                        if (BaseScreenFragment.getRecordService().getOutPutFileName() != null) {
                            val duration =
                                DimensionUtils.toSeconds(BaseScreenFragment.getRecordService().getDuration(BaseScreenFragment.getRecordService().getOutPutFileName())
                                    .toLong())
                            sendFileMessage(BaseScreenFragment.getRecordService().getOutPutFileName(), duration, null)
                        }
                    }
                    // The UI is reset at once, without waiting for the background stop to finish.
                    setDragEnabled(true)
                    hideVisualizer()
                    bottomSheet.showMenuBottomView()

                    if (isScrollButtonNeeded) {
                        getConversationScreen()?.scrollButton?.visibility = View.VISIBLE
                    }
                }
            }

            override fun onLocked(lockView: LottieAnimationView) {
                showMenuBottomSheet()
            }

        })
    }

    private fun callContact() {

        // Any active call blocks a new one, whichever conversation it belongs to.
        if (CallingSignal.getCallCount() > 0) {
            showErrorMessage(R.string.is_on_anoter_call)
            return
        }

        // An existing calling screen is finished before the new call screen starts, so only one
        // calling activity is open.
        if (CallingFragmentActivity.getInstance() != null) {
            CallingFragmentActivity.getInstance().finish()
        }
        CallHelper.startCallScreen(false)

        // Removes every '+' and adds exactly one at the front: "37499123456" and "+37499123456"
        // both become "+37499123456". A null or empty number gives "".
        val num = if (!TextUtils.isEmpty(conversation?.e164Number)) "+" + conversation?.e164Number!!.replace("+", "") else ""
        CallHelper.startCall(activity, num, conversation?.displayEmail)
        // Stores the dialed number, in the same normalized form passed to startCall, under this
        // key.
        notificationService.putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", num)
    }

    fun resetBottomPanel() {
        if (bottomSheet.keyboardIsOpen) {
            switchBottomPanel(conversationScreen?.bottomViewContainer, ConversationFragment.AttachmentType.HIDE_ALL)
        }
        // The gif panel is reverted only when the input has no unsent text.
        if (bottomSheet.unsendedText.toString().isEmpty()) {
            if (bottomSheet.gifState != ConversationBottomSheet.GifState.NONE) {
                bottomSheet.revertGifPanel()
            }
        }
        if (isBottomViewVisible) {
            hideBottomPanel()
        }
    }

    /**
     * Returns whether the panel was visible before this call. It also returns true when nothing
     * was hidden but closeMenu is set and both search flags are expanded.
     */
    fun closeBottomPanel(closeMenu: Boolean): Boolean {
        var result = isBottomViewVisible
        if (bottomSheet.keyboardIsOpen) {
            switchBottomPanel(conversationScreen?.bottomViewContainer, ConversationFragment.AttachmentType.HIDE_ALL)
        } else if (result && !isKeyboardOpen) {
            hideBottomPanel()
        } else if (closeMenu && isSearchMenuExpanded && isSearchExpanded) {
            result = true
        }
        return result
    }

    fun focusMessageInput() {
        clearView(bottomSheet.messageInput)
    }

    val isBottomViewVisible: Boolean
        get() {
            // Counts as visible only if the container is VISIBLE and taller than 12 px, so a
            // container that is shown but collapsed to 12 px or less is treated as hidden.
            return conversationScreen!!.bottomViewContainer!!.visibility == View.VISIBLE && conversationScreen!!.bottomViewContainer!!.height > 12
        }

    fun hideBottomPanel() {

        if (isBottomViewVisible) {
            // With a pending action, the panel is closed through toggleBottomPanel with
            // keyboardState set to CLOSE, so the toggle hides it instead of opening the keyboard.
            if (hasPendingAction) {
                keyboardState = KeyboardAction.CLOSE
                toggleBottomPanel()
            } else {
                switchBottomPanel(conversationScreen?.bottomViewContainer, ConversationFragment.AttachmentType.HIDE_ALL)
            }
        }
    }


    override fun openConversationInfo() {
        val now = SystemClock.elapsedRealtime()
        // Taps less than 1000 ms apart are ignored. elapsedRealtime is monotonic, so changing the
        // wall clock cannot open or block this window.
        if (now - lastClickTime < 1000) {
            return
        }

        val conversationTitle = toolBar?.conversationTitle
        // Conversation info is not opened while the toolbar title equals the new-chat string.
        if (conversationTitle?.equals(getString(R.string.new_chat))!!) {
            return
        }

        // The click time is recorded only after the title check, so a tap while the title is the
        // new-chat string does not start the 1000 ms window.
        lastClickTime = SystemClock.elapsedRealtime()
        if (conversation != null) {
            if (!conversation!!.isLoaded) {
                // Conversations with group info open the member list. The other paths need a
                // non-null extId.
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
                        // For the user's own number, only shared media is opened and the gif panel
                        // is left as is.
                        if (userPh == PhoneNumberUtils.toE164(PhoneNumberUtils.getUserNumber())) {
                            val intent = Intent(activity, SharedMediaActivity::class.java)
                            intent.putExtra(AppConstants.userPhoneNumberForMediaKey, arrayOf(conversation!!.conversationJid))
                            startActivity(intent)
                            return
                        } else {
                            var contact: ZangiContact? = chatService.getContactByNumber(userPh)
                            val intent = Intent(
                                ZangiMainApplication.getContext(),
                                BaseFragmentActivitySingle::class.java
                            )
                            intent.putExtra("com.x2one.flow.selectedcontactextid", extId)
                            intent.putExtra("com.x2one.flow.CURRENT_CONVERSATION", conversation!!.conversationJid)
                            if (contact == null)  {
                                // The fallback lookup uses the number without '+'.
                                contact = ContactInfoHolder.findContactByNumber(userPh.replace("+", ""))
                            }
                            if (contact == null) {
                                // A special number with no matching contact opens nothing.
                                if (NumberUtils.isSpecialNumber(userPh)) {
                                    return
                                }
                                // The first recent entry with this number is reused. Otherwise one
                                // is built with the conversation's display email and the current
                                // time.
                                var recentGroup: RecentGroup? = null
                                val groups = messageService.getRecents(false)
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

                                ContactInfoHolder.setRecentContact(recentGroup)
                                ContactInfoHolder.setSelectedContact(chatService.getContact(recentGroup.getNumber()))
                            } else {
                                // The avatar update is requested only when the contact has an
                                // extId. The recent contact is cleared when a known contact is
                                // selected.
                                if (contact.extId != null) {
                                    ContactInfoHolder.sendSingleContactAvatarUpdate(contact.extId)
                                }
                                ContactInfoHolder.setSelectedContact(contact)
                                ContactInfoHolder.setRecentContact(null)
                            }
                            ContactInfoHolder.currentSms = conversation
                            AbstractZangiActivity.startContactInfoACtivity(activity, false)
                        }
                    }
                }
                // Reached only when no early return was taken. The own-number and special-number
                // paths skip this revert.
                bottomSheet?.revertGifPanel()
            }
        }
    }


    private enum class BottomSheetAction {
        NONE, SHOW, HIDE, DO_NOTHING, OPEN_KEYBOARD
    }

    interface BooleanCallback {
        fun callback(b: Boolean)
    }

    private enum class AttachmentType {
        EMOTIONS, GALLERY, CAMERA, LOCATION, CONTACT, FILE_TRANSFER, VOICE_RECORD, KEYBOARD, HIDE_ALL
    }

    /**
     * The codes do not follow declaration order (INFO_BUTTON is 2, FORWARD_BUTTON is 3). Use
     * getCode, not ordinal, wherever a numeric value is stored or compared.
     */
    enum class MessageAction(private val code: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5);

        fun getCode(): Int {
            return this.code
        }
    }
}
