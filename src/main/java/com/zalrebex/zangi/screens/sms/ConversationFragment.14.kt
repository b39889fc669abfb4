package com.zalrebex.zangi.screens.sms

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.AsyncTask
import android.os.CountDownTimer
import android.view.Menu
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Toast
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.core.common.GalleryItem
import com.zalrebex.zangi.core.common.ZangiEngineUtils
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ZangiHTTPServices
import com.zalrebex.zangi.events.SelectionListener
import com.zalrebex.zangi.interfaces.AudioSourceState
import com.zalrebex.zangi.interfaces.ConversationListenerA
import com.zalrebex.zangi.interfaces.ConversationListenerB
import com.zalrebex.zangi.mediabrowser.GalleryBrowserFragment
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationMenuState
import com.zalrebex.zangi.screens.ConversationMenuState.ButtonsState
import com.zalrebex.zangi.screens.ConversationMenuState.MenuState
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.MessageScreenListener
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.gifs.GiphyPreviewFragment
import com.zalrebex.zangi.screens.sms.gallery.GalleryFragment
import com.zalrebex.zangi.screens.widget.SearchToolbarView
import com.zalrebex.zangi.utils.DateFormatter
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.DimensionUtils
import com.zalrebex.zangi.utils.HtmlSpanUtils
import com.x2one.flow.R

class ConversationFragment : BaseScreenFragment(), FilterableContactsAdapter.ItemSelectionListener, ConversationListenerA, ConversationListenerB, SelectionListener.Listener, GalleryBrowserFragment.ThumbProvider, ConversationBottomSheet.Listener, ConversationScreen.ConversationScreenDelegate, ConversationToolBar.Listener, ExtendedBar.BarDelegate, ContactsTabFragment.ConversationToolbarListener, GiphyPreviewFragment.OnDestroyListener, MessageScreenListener, GalleryFragment.Listener, VoiceRecordFragment.Listener, SearchToolbarView.SearchListener {
    fun interface BooleanCallback {
        fun callback(value: Boolean)
    }

    enum class KeyboardAction {
        OPEN_KEYBOARD,
        OPEN_EMOTIONS,
        CLOSE;

    }

    internal enum class AttachmentType {
        EMOTIONS,
        GALLERY,
        CAMERA,
        LOCATION,
        CONTACT,
        FILE_TRANSFER,
        VOICE_RECORD,
        KEYBOARD,
        HIDE_ALL;

    }

    internal enum class BottomSheetAction {
        NONE,
        SHOW,
        HIDE,
        DO_NOTHING,
        OPEN_KEYBOARD;

    }

    private val handler: LooperHandler

    private var optionsMenu: Menu? = null
    private var isSearchMode = false
    private var isContactFilterShown = false
    private var mediaBrowser: GalleryBrowserFragment? = null
    private var countDownTimer: CountDownTimer? = null
    private var micPulseAnimator: ObjectAnimator? = null
    private var recordState: MenuState? = null
    private var recordTrigger: ButtonsState? = null
    private lateinit var bottomSheet: ConversationBottomSheet
    private var hasPendingAction = false
    private lateinit var conversationAdapter: ConversationAdapter
    private var contentView: View? = null
    private var conversationMenuState: ConversationMenuState? = null
    private var audioSourceState: AudioSourceState? = null
    private var stateFlag = false
    private var conversationScreen: ConversationScreen? = null
    private val scaleValue: Float

    /**
     * The codes do not follow declaration order (INFO is 2, FORWARD is 3), so match on code, not
     * ordinal.
     */
    enum class MessageAction(val code: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5)
    }

    @Synchronized
    private fun startRecordTimer() {
        // Cancelling any earlier timer first keeps a single timer driving the record text and the
        // waveform.
        stopRecordTimer()
        conversationScreen ?: return
        // Two hours in milliseconds (7,200,000) is the longest span the timer runs. It ticks every
        // 100 ms and does nothing when it finishes.
        val maxDuration = 2 * 60 * 60 * 1000L
        val interval = 100L
        countDownTimer = object : CountDownTimer(maxDuration, interval) {
            override fun onTick(millisUntilFinished: Long) {
                // The timer counts down from its maximum, so elapsed time is the part already
                // used. For example, 7,200,000 minus 7,195,000 remaining gives 5,000 ms shown as
                // five seconds.
                val elapsed = maxDuration - millisUntilFinished
                val text = DateFormatter.formatDuration(elapsed)
                if (bottomSheet.recordTimerText == null) return
                try {
                    // The text is only set when the formatted value changes, since most 100 ms
                    // ticks fall within the same displayed second.
                    if (text != bottomSheet.recordTimerText!!.text.toString()) {
                        bottomSheet.recordTimerText!!.text = text
                    }
                } catch (_: Exception) {
                    bottomSheet.recordTimerText!!.text = text
                }
                // Drive the waveform to match real mic amplitude
                var maxAmplitude = 0
                // The amplitude stays 0 when there is no recorder, so the waveform still gets a
                // value on every tick.
                try {
                    if (getRecordService().mediaRecorder != null) {
                        maxAmplitude = getRecordService().mediaRecorder.maxAmplitude
                    }
                } catch (_: NullPointerException) {}
                getConversationScreen()?.visualizerView?.update(maxAmplitude)
            }

            override fun onFinish() = Unit
        }.also {
            it.start()
            // Hiding the search panel is posted to the handler instead of run inside this
            // synchronized call.
            handler.post { hideSearchPanel() }
        }
    }

    @Synchronized
    private fun stopRecordTimer() {
        if (countDownTimer != null) {
            countDownTimer?.cancel()
            countDownTimer = null
        }
        if (bottomSheet.recordTimerText != null) {
            bottomSheet.recordTimerText!!.post {
                val text = DateFormatter.formatDuration(0)
                // The view is checked again inside the posted block because it may have been
                // cleared before the block runs.
                if (bottomSheet.recordTimerText != null) {
                    bottomSheet.recordTimerText!!.text = text
                }
                resetInput()
            }
        }
    }

    private fun resetRecordingUi() {
        if (countDownTimer != null) {
            countDownTimer?.cancel()
            countDownTimer = null
        }
        // The stop callback is cleared and the wake lock released before the UI is reset.
        getRecordService().setStopCallback(null)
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
        // Any running pulse is cancelled first so two animators never fade the same icon.
        if (micPulseAnimator != null) stopMicPulse()
        micPulseAnimator = HtmlSpanUtils.createFadeAnimator(bottomSheet.recordMicIcon, 1.0f, 0.0f, 500L)
        micPulseAnimator?.apply {
            // Reversing with infinite repeats makes the icon blink between opaque and clear every
            // 500 ms until stopped.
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

    override fun sendVoiceMessage(path: String?, sr: Long) {
        conversationAdapter.updatePlayItems()
        // A null or empty path only refreshes the play items. Otherwise the file goes through
        // state 2, and the current time in milliseconds becomes the message id.
        if (!path.isNullOrEmpty()) {
            handleSheetAction(
                2, null, path,
                sr.toInt(), System.currentTimeMillis().toString() + "", "", 0.0, 0.0
            )
        }
    }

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

    fun setDragEnabled(flag: Boolean) {
        // The lock animation is hidden and rewound to frame 0 whatever the flag is.
        getLockAnimationView()?.visibility = View.GONE
        getLockAnimationView()?.cancelAnimation()
        getLockAnimationView()?.setFrame(0)
        bottomSheet.fantasticGroup?.setCanDrag(flag)
    }

    fun hideVisualizer() {
        countDownTimer?.cancel()
        countDownTimer = null
        // The visualizer slides 100 dp down over 100 ms. It is set to GONE and recreated only when
        // the slide ends.
        conversationScreen?.getVisualizerBackground()?.animate()
            ?.setDuration(100L)
            ?.translationY(DimensionUtils.dpToPx(100))
            ?.setInterpolator(AccelerateDecelerateInterpolator())
            ?.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    getConversationScreen()?.getVisualizerBackground()?.visibility = View.GONE
                    getConversationScreen()?.getVisualizerView()?.recreate()
                }
            })
            ?.start()
    }

    private fun setMenuState(state: MenuState?) {
        when (state) {
            MenuState.LOCK -> {
                recordState = MenuState.LOCK
            }

            MenuState.PROCESS -> {
                recordState = MenuState.PROCESS
            }

            // Only NONE unlocks orientation and re-enables the input. A null state changes
            // nothing.
            MenuState.NONE -> {
                recordState = MenuState.NONE
                activity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                bottomSheet.messageInput?.setEnabled(true)
            }

            else -> {}
        }
    }

    fun handleSheetAction(state: Int, _zangiMessage: ZangiMessage?, filePath: String,
                          time: Int, msgId: String, key: String, lat: Double, lon: Double) {
        // The send button stays disabled for the whole dispatch and is enabled again when it ends.
        disableSendButton()
        // State codes are 0 for typed or edited text, 1 for a message state, 2 for a file, 3 for a
        // draft key, 4 for a location and -1 for the non-Zangi prompt. Other codes change nothing
        // except toggling the send button.
        when (state) {
            0 -> {
                // Typed text over 15,000 characters is not sent or edited; only a toast is shown.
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
            4 -> sendLocation(lat, lon)
            -1 -> {
                // Only this branch reads the message, and it requires a non-null one.
                val number = ZangiEngineUtils.getNumberFromJid(_zangiMessage!!.to)
                val text = _zangiMessage.msg
                val msgId = _zangiMessage.msgId
                showNonZangiDialog(number, text, msgId)
            }
        }
        enableSendButton()
    }

    private fun showNonZangiDialog(number: String, text: String, msgId: String) {
        val cancel = DialogInterface.OnClickListener { _, _ -> }

        // "Send" sends the text as SMS over HTTP. "Invite" puts the number into the draft, and
        // cancel does nothing.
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

            /**
             * No parameters are passed; the recipient and text come from the enclosing call.
             */
            override fun doInBackground(vararg params: String): ServiceResult<String> {
                return sendInBackground(*params)
            }

            protected fun handleResult(httpServiceResult: ServiceResult<String>?) {
                super.onPostExecute(httpServiceResult)
                // A null result, a body other than "OK", and a missing body with any other message
                // all show the generic error. Only "OK" broadcasts delivery.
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
                // The keyboard is closed whatever the result was.
                closeKeyboard()
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService(), *arrayOf<String>())
    }

    private fun disableSendButton() {
        bottomSheet.sendButton?.isEnabled = false
    }

    private fun enableSendButton() {
        bottomSheet.sendButton?.isEnabled = true
    }

    fun closeBottomSheet() {
        // The pending action is cleared before the sheet closes.
        hasPendingAction = false
        bottomSheet.closeWithNoAnim()
    }

    override fun onContactsLoaded(contacts: List<GalleryItem>?) {
        // Send button shows when there are items or the input holds text
        val hasContacts = contacts!!.isNotEmpty() || bottomSheet.messageInput!!.text.isNotEmpty()
        bottomSheet.sendAndVoiceButtonsVisibility(hasContacts)
    }
}
