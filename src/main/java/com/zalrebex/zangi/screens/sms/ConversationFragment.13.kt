package com.zalrebex.zangi.screens.sms

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.Context
import android.os.PowerManager
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator

import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.enums.InputState
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.signal.SignalState
import com.zalrebex.zangi.events.ItemEvents
import com.zalrebex.zangi.listeners.AudioSource
import com.zalrebex.zangi.listeners.ConversationListenerA
import com.zalrebex.zangi.listeners.ConversationListenerB
import com.zalrebex.zangi.mediabrowser.ThumbLoader
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationBottomSheet.GifState
import com.zalrebex.zangi.screens.ConversationMenuState.ButtonsState
import com.zalrebex.zangi.screens.ConversationMenuState.MenuState
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.MessageScreenListener
import com.zalrebex.zangi.screens.contacts.ContactsToolbar
import com.zalrebex.zangi.screens.gifs.GifsFragment
import com.zalrebex.zangi.screens.sms.gallery.GalleryFragment
import com.zalrebex.zangi.screens.widget.SearchToolbarView
import com.zalrebex.zangi.services.impl.CacheImpl
import com.zalrebex.zangi.utils.DimensionUtils
import com.zalrebex.zangi.utils.HtmlSpanUtils
import com.x2one.flow.R

class ConversationFragment : BaseScreen(), FilterableContactsAdapter.ItemSelectionListener, ConversationListenerA, ConversationListenerB, ItemEvents.ItemListener, ThumbLoader.ThumbProvider, ConversationBottomSheet.BottomSheetListener, ConversationScreen.ConversationScreenDelegate, ConversationToolBar.ToolBarListener, ExtendedBar.BarDelegate, ContactsToolbar.ConversationToolbarListener, GifsFragment.OnDestroyListener, MessageScreenListener, GalleryFragment.GalleryListener, VoiceRecordFragment.VoiceRecordListener, SearchToolbarView.SearchListener {

    private var audioRouteMenu: MenuItem? = null
    private var isHidden = false
    private var wakeLock: PowerManager.WakeLock? = null
    private var visualizerAnimator: ObjectAnimator? = null
    private lateinit var bottomSheet: ConversationBottomSheet
    private var keyboardState: KeyboardAction? = null
    private var anchorView: View? = null
    private var isMultiSelectMode = false
    private var lastMessageId: Long? = null
    private var audioSource: AudioSource? = null
    private var isRtl: Boolean = false
    private var isGroupChat: Boolean = false
    var conversationScreen: ConversationScreen? = null
    private var conversation: SmsConversation? = null
    private val logTag: String
    private val WITHOUT_MSG_ID: String
    private var recordState: MenuState? = null
    private var gifPanelOpen = false
    private var inputMode: InputState? = null
    private var isPaused = false
    private val dateSetListener: DatePickerDialog.OnDateSetListener
    var recordTrigger: ButtonsState? = null
    private val bottomViewBigSize: Float

    /**
     * Codes do not follow declaration order (INFO_BUTTON is 2, FORWARD_BUTTON is 3), so use
     * getCode() rather than ordinal wherever a code is stored or compared.
     */
    enum class MessageAction(private val code: Int) {

        COPY_BUTTON(1), FORWARD_BUTTON(3), INFO_BUTTON(2), DELETE_BUTTON(4), REPLY_BUTTON(5);

        fun getCode(): Int {
            return code
        }
    }

    enum class KeyboardAction {
        OPEN_KEYBOARD, OPEN_EMOTIONS, CLOSE
    }

    private enum class AttachmentType {
        EMOTIONS, GALLERY, CAMERA, LOCATION, CONTACT, FILE_TRANSFER, VOICE_RECORD, KEYBOARD, HIDE_ALL
    }

    private enum class PanelAction {
        NONE, SHOW, HIDE, DO_NOTHING, OPEN_KEYBOARD
    }

    /**
     * When the GIF state is SHOW, this hides it and goes down the gallery path. Otherwise it flips
     * the GIF layout's visibility and opens the emotions panel.
     */
    private fun toggleGifPanel() {
        if (bottomSheet.gifState == GifState.SHOW) {
            bottomSheet.showGifPannel()
            bottomSheet.gifState = GifState.HIDE
            gifPanelOpen = false
            addKeyboardListener()
            onGalleryClick(bottomSheet.messageInput)
        } else {
            // The GIF state and layout visibility change before the membership check, so a
            // non-member still sees the layout toggle but gets no panel.
            bottomSheet.gifState = GifState.SHOW
            if (bottomSheet.gifsLinearLayout.visibility == View.VISIBLE) {
                bottomSheet.changeGifLayoutVisability(View.GONE)
            } else {
                bottomSheet.changeGifLayoutVisability(View.VISIBLE)
            }
            if (!isGroupMember(conversation?.e164Number)) {
                return
            }
            // OPEN_EMOTIONS is chosen only when the bottom view is already showing. In every other
            // case OPEN_KEYBOARD is chosen, whether or not the keyboard is open.
            if (isBottomViewVisible()) {
                keyboardState = KeyboardAction.OPEN_EMOTIONS
            } else if (bottomSheet.keyboardIsOpen) {
                keyboardState = KeyboardAction.OPEN_KEYBOARD
            } else {
                keyboardState = KeyboardAction.OPEN_KEYBOARD
            }
            // A multi-line input is shrunk back to one line before the emotions panel opens
            if (bottomSheet.messageInput != null && bottomSheet.messageInput!!.lineCount > 1) {
                // Stays null when there is no send container, so the safe-call assignment below
                // leaves the layout untouched.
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

    /**
     * This only acts while a recording is in PROCESS and the play button exists.
     */
    fun updatePlayVoiceState() {
        if (bottomSheet.playVoiceFile == null || recordState != MenuState.PROCESS) {
            return
        }
        // The preview counts as playing only when the record service is playing the entry keyed by
        // WITHOUT_MSG_ID and its state is IN_PLAY. Playback of any other message shows the play
        // icon here.
        if (BaseScreen.getRecordService().playingMsgId == WITHOUT_MSG_ID && BaseScreen.getRecordService().playRecordState === CacheImpl.PlayRecordState.IN_PLAY) {
            bottomSheet.audioWaveView!!.setWaveFisrtColor(resources.getColor(R.color.amplitude_light_blue_color))
            bottomSheet.playVoiceFile!!.setImageResource(R.drawable.pause_voice)
            bottomSheet.voiceTimeText!!.text = BaseScreen.getRecordService().currentPlayTime
        } else {
            // The wave is darkened only on STOPED_PLAY. Other non-playing states keep the current
            // wave colour but still reset the icon to play.
            if (BaseScreen.getRecordService().playRecordState === CacheImpl.PlayRecordState.STOPED_PLAY) {
                bottomSheet.audioWaveView!!.setWaveFisrtColor(resources.getColor(R.color.amplitude_dark_blue_color))
            }
            bottomSheet.playVoiceFile!!.setImageResource(R.drawable.play_voice)
        }
    }

    /**
     * The lock is acquired with no timeout, which is the lint warning suppressed here. It stays
     * held until releaseWakeLock() runs.
     */
    @SuppressLint("WakelockTimeout")
    private fun acquireWakeLock() {
        val pm = activity?.getSystemService(Context.POWER_SERVICE) as PowerManager?
        if (pm == null) return
        wakeLock = pm.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK, "by record")
        if (wakeLock != null && !wakeLock!!.isHeld) {
            wakeLock!!.acquire()
        }
    }

    fun showVisualizer() {
        lockAnimationView?.visibility = View.VISIBLE
        val animator = HtmlSpanUtils.slideAnimator(lockAnimationView,
                100.0f, 0.0f, 100)
        animator.start()
    }

    fun animateVisualizerBackground () {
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
        // Elvis binds tighter than '>', so a null input or null text reads as length 0 and returns
        // false.
        return bottomSheet.messageInput?.text?.length?:0 > 0
    }

    /**
     * A failed release is only logged. The exception never leaves this method.
     */
    private fun releaseWakeLock() {
        if (wakeLock != null && wakeLock!!.isHeld) {
            try {
                wakeLock!!.release()
            } catch (e: Exception) {
                Logger.log(logTag, "Can't release wakelock")
            }

        }
    }

    /**
     * Only RECORDING and STOP_RECORDING are handled; every other state is ignored. The timer runs
     * only for recordings started by a CLICK trigger.
     */
    fun onRecordStateChanged(state: CacheImpl.PlayRecordState) {
        when (state) {
            CacheImpl.PlayRecordState.RECORDING -> if (recordTrigger == ButtonsState.CLICK) {
                startRecordTimer()
            }
            CacheImpl.PlayRecordState.STOP_RECORDING -> {
                if (isHidden) {
                    conversationScreen?.scrollButton?.visibility = View.VISIBLE
                }
                if (recordTrigger == ButtonsState.CLICK) {
                    stopRecordTimer()
                    // The record UI is reset only while the signal state is active. Otherwise the
                    // recording UI stays as it is after the timer stops.
                    if (SignalState.isActive()) {
                        resetRecordUi()
                        resetVoiceRecordUi()
                    }
                }
            }
        }
    }

    private fun resetRecordUi() {
        hideVisualizer()
        setRecordState(MenuState.NONE)
        bottomSheet.showMenuBottomView()
        setDragEnabled(true)
        bottomSheet.sendImageVoice!!.setImageResource(R.drawable.mic_icon)
    }

    private fun updateCancelRecordText() {
        if (bottomSheet.recordCancelText == null) {
            return
        }
        // In LOCK the label becomes a clickable all-caps Cancel. Any other state shows the
        // slide-to-cancel hint with its click listener cleared.
        if (recordState == MenuState.LOCK) {
            bottomSheet.recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            bottomSheet.recordCancelText!!.setTextColor(resources.getColor(R.color.app_main_color))
            bottomSheet.recordCancelText!!.setText(R.string.cancel)
            bottomSheet.recordCancelText!!.isAllCaps = true
            bottomSheet.recordCancelText!!.setOnClickListener { v ->
                showSearchPanel(this@ConversationFragment)
            }
        } else {
            // The arrow side is mirrored: LTR one-to-one and RTL group chats put it on the left,
            // the other two cases on the right.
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

    /**
     * Dragging is re-enabled and the mic layout scaled down only after the bottom view and both
     * record UIs have been reset.
     */
    private fun resetFantasticGroup() {
        bottomSheet.showMenuBottomView()
        resetVoiceRecordUi()
        resetRecordingUi()
        bottomSheet.fantasticGroup.setCanDrag(true)
        bottomSheet.fantasticGroup.scaleDownMicLayout()
    }
}
