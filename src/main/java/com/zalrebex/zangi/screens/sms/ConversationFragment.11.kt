package com.zalrebex.zangi.screens.sms

import android.animation.ObjectAnimator
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.helpers.ActivityLauncher
import com.zalrebex.zangi.interfaces.ConversationEventListener
import com.zalrebex.zangi.interfaces.ConversationListener
import com.zalrebex.zangi.interfaces.MessageCallback
import com.zalrebex.zangi.mediabrowser.MediaBrowser
import com.zalrebex.zangi.record.impl.CacheImpl
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.ConversationMenuState
import com.zalrebex.zangi.screens.MessageScreenListener
import com.zalrebex.zangi.screens.contacts.ContactsFragment
import com.zalrebex.zangi.screens.gifs.GifsFragment
import com.zalrebex.zangi.screens.sms.gallery.GalleryFragment
import com.zalrebex.zangi.screens.widget.SearchToolbarView
import com.zalrebex.zangi.selection.SelectionListener
import com.zalrebex.zangi.utils.DimensionUtils
import com.x2one.flow.R

class ConversationFragment : BaseScreenFragment(),
        FilterableContactsAdapter.ItemSelectionListener,
        ConversationListener,
        ConversationEventListener,
        SelectionListener.Listener,
        MediaBrowser.ThumbProvider,
        ConversationBottomSheet.BottomSheetListener,
        ConversationScreen.ConversationScreenDelegate,
        ConversationToolBar.ToolBarListener,
        ExtendedBar.BarDelegate,
        ContactsFragment.ConversationToolbarListener,
        GifsFragment.OnDestroyListener,
        MessageScreenListener,
        GalleryFragment.GalleryListener,
        VoiceRecordFragment.VoiceRecordListener,
        SearchToolbarView.SearchListener {

    private var toolBar: ConversationToolBar? = null
    private var menu: Menu? = null
    private var isPaused: Boolean = false
    private var hasPendingAction: Boolean = false
    private val density: Float
    private var messageCallback: MessageCallback? = null
    private var recordState: ConversationMenuState.MenuState? = null
    private var rootView: ConversationScreen? = null
    private var conversation: SmsConversation? = null
    private lateinit var bottomSheet: ConversationBottomSheet
    private var animator: ObjectAnimator? = null
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener
    private val keyListener: View.OnKeyListener

    interface BooleanCallback {
        fun callback(p0: Boolean)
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

    /**
     * Codes do not follow the declaration order, so callers must use action, not ordinal.
     */
    enum class MessageAction(private val code: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5);

        val action: Int
            get() = this.code
    }

    /**
     * animate bottom panel
     * @param panel bottom panel
     * @param action bottom panel action
     */
    private fun animatePanel(panel: View?, action: BottomSheetAction) {
        // NONE and DO_NOTHING both leave the panel untouched; DO_NOTHING reaches the else branch
        // below.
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
            ConversationFragment.BottomSheetAction.SHOW -> {
                // SHOW slides the panel up from its own height to 0 over 200 ms. For example, a
                // 600 px panel starts 600 px below its final spot.
                startOffset = panel.height.toLong()
                // The window stops resizing before the keyboard is hidden, so the layout does not
                // jump while the panel takes the keyboard's place.
                activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                hideKeyboard(bottomSheet.getMessageInput())
                panel.visibility = View.VISIBLE
                endOffset = 0L
                duration = 200
            }
            ConversationFragment.BottomSheetAction.HIDE -> {
                startOffset = 0L
                endOffset = panel.height.toLong()
                // HIDE makes the panel GONE at once, so the 100 ms slide-down plays on a view that
                // is already gone.
                panel.visibility = View.GONE
                duration = 100
            }
            // OPEN_KEYBOARD keeps the panel visible during its 500 ms slide-down and only makes it
            // GONE in onAnimationEnd.
            ConversationFragment.BottomSheetAction.OPEN_KEYBOARD -> {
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

            // Every animation ends by restoring ADJUST_RESIZE and re-enabling the emoji button and
            // the input that the panel flow had turned off.
            override fun onAnimationEnd(animation: Animation) {
                if (action == BottomSheetAction.OPEN_KEYBOARD) {
                    panel.visibility = View.GONE
                }
                activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

                bottomSheet.getEmotionsButton()?.isEnabled = true
                bottomSheet.getMessageInput()?.isEnabled = true
                bottomSheet.getMessageInput()?.setOnTouchListener(messageInputTouchListener)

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
        if (attachmentType == null) {
            return
        }

        when (attachmentType) {
            // While recording is active, the mic background is removed by passing resource 0, and
            // the active icon is shown.
            ConversationFragment.AttachmentType.VOICE_RECORD -> if (isActive) {
                bottomSheet.getSendVoiceLayout()!!.setBackgroundResource(0)
                bottomSheet.getSendImageVoice()!!.setImageResource(R.drawable.mic_icon_active)
            } else {
                bottomSheet.getSendVoiceLayout()!!.setBackgroundResource(R.drawable.mic_icon_background)
                bottomSheet.getSendImageVoice()!!.setImageResource(R.drawable.mic_icon)
            }
            ConversationFragment.AttachmentType.EMOTIONS -> if (isActive) {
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
        rootView?.viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)
    }

    /**
     * clear keyboard listener to content screen
     */
    private fun removeKeyboardListener() {
        // Before Jelly Bean only the older method name exists; both remove the same listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootView?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        } else {
            rootView?.viewTreeObserver?.removeGlobalOnLayoutListener(layoutListener)
        }
        // The open-keyboard flag is cleared here because, once the listener is removed, no layout
        // pass will report the keyboard closing.
        bottomSheet.setKeyboardIsOpen(false)
    }

    /**
     * update bottom container height
     *
     */
    private fun setBottomContainerHeight(height: Int) {
        // The container's params are replaced with LinearLayout params, so its parent must be a
        // LinearLayout.
        rootView?.bottomViewContainer?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        rootView?.bottomViewContainer?.requestLayout()
        rootView?.bottomViewContainer?.invalidate()
        rootView?.bottomViewContainer?.refreshDrawableState()
    }

    override fun getContentWidth(): Int {
        return computeContentWidth()
    }

    private fun computeContentWidth(): Int {
        val displayMetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        // This is the display width minus 50 dp. For example, 1080 px at density 3 gives 1080 −
        // 150 = 930 px.
        return displayMetrics.widthPixels - DimensionUtils.dpToPx(50)
    }

    override fun onScreenShown() {
        if (!isAttachmentBlocked()) {
            openAttachmentPanel(rootView?.bottomViewContainer, AttachmentType.GALLERY)
        }
    }

    override fun onHide() {
        // With no conversation loaded, hiding does nothing.
        if (conversation == null) {
            return
        }
        if (isGroupMember(conversation?.getConversationJid())) {
            sendSelectedGalleryItems()
            if (hasPendingAction) {
                // A pending action also toggles the bottom panel once the selected gallery items
                // have been sent.
                toggleBottomPanel()
            }
        }
    }

    override fun onSelectionCleared() {
        val oldRecordState = recordState
        if (getRecordService().getPlayState() === CacheImpl.PlayState.IN_PLAY) {
            getRecordService().stopPlayback()
        }

        if (recordState == ConversationMenuState.MenuState.LOCK || recordState == ConversationMenuState.MenuState.PROCESS) {
            updateRecordState(ConversationMenuState.MenuState.NONE)
            resetRecordingUi()
            setInputEnabled(true)
            bottomSheet.getFantasticGroup().scaleDownMicLayout()
            bottomSheet.hideVoicePlayView()
            bottomSheet.showMenuBottomView()
            bottomSheet.getSendImageVoice()!!.setImageResource(R.drawable.mic_icon)
            // A voice message is sent only when a recording file name exists.
            if (getRecordService().outPutFileName != null && !getRecordService().outPutFileName.isEmpty()) {
                if (hasPendingAction) {
                    bottomSheet.getMenuBtnContainer().visibility = View.VISIBLE
                }
                // The completion runnable is cleared before finishing, so the recorder's own
                // completion path does not act on this recording as well.
                getRecordService().setCompletionRunnable(null)
                finishRecording()
                val duration = getRecordService().getDuration(getRecordService().outPutFileName)
                val toInt = DimensionUtils.durationToSeconds(duration)
                // Recordings shorter than one second are dropped rather than sent, and the send
                // buttons stay as they are.
                if (toInt < 1) {
                    return
                }
                val msgView = DimensionUtils.durationToSeconds(duration)
                val filePath = getRecordService().outPutFileName
                sendVoiceMessage(filePath, msgView, null)
                bottomSheet.sendAndVoiceButtonsVisibility(false)
            }
        }
    }

    override fun onConnectionLost() {
        // Requires a loaded conversation; unlike the other handlers, this one does not tolerate a
        // null conversation.
        if (isGroupMember(conversation!!.getConversationJid())) {
            openAttachmentPanel(rootView?.bottomViewContainer, AttachmentType.FILE_TRANSFER)
        }
    }

    private fun isGroupMember(contact: String?): Boolean {
        // A null JID, or one of at most one character, skips the group lookup and counts as
        // allowed.
        if (contact == null || contact.length <= 1) {
            return true
        }

        val ngm = NotificationEngine.getInstance().getGroupManager()
        val gm = ngm.getGroup(contact)
        // When a group exists for this JID, an alert is shown and the caller must not open the
        // panel.
        if (gm != null) {
            ActivityLauncher.showGroupAlert(activity, contact, null)
            return false
        }

        return true
    }

    override fun openCamera() {
        val memoryInfo = getMemoryInfo()
        if (memoryInfo.lowMemory) {
            val builder = com.zalrebex.zangi.utils.DialogUtils.createAlertDialogBuilder(context)
            builder.setMessage(getString(R.string.memory_is_full_message))
            builder.setCancelable(true)
            builder.setPositiveButton(getString(R.string.ok)) { _, _ -> onLowMemoryConfirmed() }
            val dialog = builder.create()
            dialog.show()
        } else if (isGroupMember(conversation?.getConversationJid())) {
            openAttachmentPanel(rootView?.bottomViewContainer, AttachmentType.CAMERA)
        }

        // This runs whether or not the low-memory dialog was shown.
        setKeyboardMode(true)
    }

    // Only multi-line input changes the height of the text container
    private fun setKeyboardMode(isCamera: Boolean) {
        // With one line of input the container keeps its current height. With more lines, camera
        // mode wraps the content and other modes fix it at 36 dp.
        if (bottomSheet.getMessageInput()!!.getLineCount() > 1) {
            val sendTextContainer = bottomSheet.getSendTextContainer()!!
            val paramsKeyboard = sendTextContainer.layoutParams
            if (isCamera) {
                paramsKeyboard.height = RelativeLayout.LayoutParams.WRAP_CONTENT
            } else {
                paramsKeyboard.height = DimensionUtils.dpToPx(36)
            }
            bottomSheet.getSendTextContainer()!!.layoutParams = paramsKeyboard
        }
    }

    private fun getMemoryInfo(): ActivityManager.MemoryInfo {
        // Needs an attached context; with a null context the cast to ActivityManager fails.
        val activityManager = context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        return memoryInfo
    }

    override fun openLocationPanel() {
        if (isGroupMember(conversation?.getConversationJid())) {
            openAttachmentPanel(rootView?.bottomViewContainer, AttachmentType.LOCATION)
        }
    }

    override fun openContactPanel() {
        if (isGroupMember(conversation?.getConversationJid())) {
            // Any pending reply view is removed before the contact panel opens.
            bottomSheet.deleteReplyView()
            openAttachmentPanel(rootView?.bottomViewContainer, AttachmentType.CONTACT)
        }
    }
}
