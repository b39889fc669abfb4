/*
 * Each subclass only fills in setupPage. onCreateView binds the shared layout, wires every button
 * to its action, hides all buttons and optional lines, shows the other party, and only then calls
 * setupPage, so a page makes visible just what it needs. The session is fetched through getSession
 * at each use rather than held, so buttons act on whatever session the shared arguments name at
 * that moment. refreshToggles redraws mute, speaker and hold after resume, after each invite event
 * and after mute and speaker taps. The companion records the page on screen and whether a chat was
 * opened over it.
 */
package com.zalrebex.zangi.screens.phone

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.x2one.flow.R
import com.zalrebex.zangi.MainZangiActivity
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.events.CallEventReason
import com.zalrebex.zangi.core.events.UIEventType
import com.zalrebex.zangi.core.events.ZangiUIEventArgs
import com.zalrebex.zangi.core.services.impl.ProfileNames
import com.zalrebex.zangi.core.signal.SignalState
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI
import com.zalrebex.zangi.launcher.ActivityLauncher
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.phone.interfaces.CallUIProcessor
import com.zalrebex.zangi.screens.phone.interfaces.ChatScreenListener
import com.zalrebex.zangi.utils.DateFormatter

/**
 * One page of the calling screen (CallingFragmentActivity swaps them as the call moves on): the
 * other party's avatar, name and number, the call's status line, its duration, the connection
 * line, and the buttons of the page. Each page says which buttons it shows; the buttons act on the
 * call session named by the shared call arguments.
 */
abstract class CallScreen : BaseScreenFragment(), CallUIProcessor {

    /**
     * Set through setSessionUI; it supplies the number when getSession gives none, and subclasses
     * read the call duration from it.
     */
    @JvmField
    protected var sessionUI: ZangiAVSessionUI? = null
    /**
     * Last fallback for the other party's number.
     */
    @JvmField
    protected var callInfo: String? = null

    protected var statusText: TextView? = null
    protected var nameText: TextView? = null
    protected var numberText: TextView? = null
    protected var durationText: TextView? = null
    protected var connectionText: TextView? = null
    protected var avatarView: AvatarImageView? = null
    protected var videoArea: View? = null
    protected var localPreview: View? = null
    protected var answerButton: Button? = null
    protected var declineButton: Button? = null
    protected var endButton: Button? = null
    protected var muteButton: Button? = null
    protected var speakerButton: Button? = null
    protected var holdButton: Button? = null
    protected var chatButton: Button? = null
    protected var videoButton: Button? = null
    protected var callAgainButton: Button? = null
    protected var closeButton: Button? = null

    /**
     * Bound to the main looper, so the tick updates views on the main thread.
     */
    private val durationHandler = Handler(Looper.getMainLooper())
    /**
     * Runs once a second from startDurationTimer until onDestroyView removes it; it keeps
     * reposting before the call is accepted and only shows text once the session is accepted.
     */
    private val durationTick = object : Runnable {
        override fun run() {
            val session = getSession()
            if (session != null && session.isAccepted()) {
                durationText?.text = DateFormatter.formatDuration(session.getCallDuration())
                durationText?.visibility = View.VISIBLE
            }
            durationHandler.postDelayed(this, 1000)
        }
    }

    fun setSessionUI(sessionUI: ZangiAVSessionUI?) {
        this.sessionUI = sessionUI
    }

    fun setCallInfo(callInfo: String?) {
        this.callInfo = callInfo
    }

    /** The call this page is about: the session of the shared call arguments. */
    protected fun getSession(): SignalState? = SignalState.getSessionFromArguments(MainZangiActivity.getArguments())

    /** The other party's number (from the session, or what the page was handed once the session is gone). */
    protected fun getCallNumber(): String? = getSession()?.getRemoteNumber() ?: sessionUI?.getNumber() ?: callInfo

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.call_screen_fragment, container, false)
        statusText = view.findViewById(R.id.call_status_text)
        nameText = view.findViewById(R.id.call_name_text)
        numberText = view.findViewById(R.id.call_number_text)
        durationText = view.findViewById(R.id.call_duration_text)
        connectionText = view.findViewById(R.id.call_connection_text)
        videoArea = view.findViewById(R.id.call_video_area)
        localPreview = view.findViewById(R.id.call_local_preview)
        answerButton = view.findViewById(R.id.call_answer_button)
        declineButton = view.findViewById(R.id.call_decline_button)
        endButton = view.findViewById(R.id.call_end_button)
        muteButton = view.findViewById(R.id.call_mute_button)
        speakerButton = view.findViewById(R.id.call_speaker_button)
        holdButton = view.findViewById(R.id.call_hold_button)
        chatButton = view.findViewById(R.id.call_chat_button)
        videoButton = view.findViewById(R.id.call_video_button)
        callAgainButton = view.findViewById(R.id.call_again_button)
        closeButton = view.findViewById(R.id.call_close_button)

        val avatar = AvatarImageView(inflater.context)
        avatar.avatarSizeType = AvatarImageView.Companion.AvatarSizeType.BIG
        // The avatar container must exist in the layout; a missing one throws here, while every
        // other view looked up above is used null-safely.
        view.findViewById<FrameLayout>(R.id.call_avatar_container)!!.addView(avatar,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        avatarView = avatar

        answerButton?.setOnClickListener { answer() }
        declineButton?.setOnClickListener { endCall() }
        endButton?.setOnClickListener { endCall() }
        muteButton?.setOnClickListener { toggleMute() }
        speakerButton?.setOnClickListener { toggleSpeaker() }
        holdButton?.setOnClickListener { toggleHold() }
        chatButton?.setOnClickListener { openChat() }
        callAgainButton?.setOnClickListener { callAgain() }
        closeButton?.setOnClickListener { closeScreen() }

        // Everything optional starts hidden; setupPage runs after this and turns on only its own
        // buttons, so this order must stay.
        for (button in listOf(answerButton, declineButton, endButton, muteButton, speakerButton, holdButton,
                chatButton, videoButton, callAgainButton, closeButton)) {
            button?.visibility = View.GONE
        }
        videoArea?.visibility = View.GONE
        connectionText?.visibility = View.GONE
        durationText?.visibility = View.GONE
        showCallParty()
        setupPage()
        return view
    }

    /** Shows the buttons and status of this page. */
    protected abstract fun setupPage()

    override fun onResume() {
        super.onResume()
        // Set on every resume so the companion exposes the page in front; the chat flag is cleared
        // because the page is back in front.
        instance = this
        isChatShownInCall = false
        refreshToggles()
    }

    override fun onDestroyView() {
        durationHandler.removeCallbacks(durationTick)
        // Cleared only by the page that set it, so a newer page that already resumed is not unset.
        if (instance === this) instance = null
        super.onDestroyView()
    }

    protected fun startDurationTimer() {
        // Removing first keeps a single tick chain when this is called twice.
        durationHandler.removeCallbacks(durationTick)
        durationHandler.post(durationTick)
    }

    private fun showCallParty() {
        val number = getCallNumber()
        val name = displayName(number)
        nameText?.text = name
        // Example: "+12345" and "12345" both show as "+12345"; the number line is hidden when it
        // equals the name, which is the case when no contact or profile name is found.
        val shownNumber = if (number.isNullOrEmpty()) "" else "+" + number.replace("+", "")
        numberText?.text = shownNumber
        numberText?.visibility = if (shownNumber == name) View.GONE else View.VISIBLE
        avatarView?.loadAvatar(number, false)
    }

    /** Reloads the other party's avatar (its profile picture changed). */
    fun refreshAvatar() {
        val number = getCallNumber()
        nameText?.text = displayName(number)
        avatarView?.loadAvatar(number, false)
    }

    /**
     * The argument is ignored; the number is read again through getCallNumber.
     */
    fun refreshAvatar(number: String?) = refreshAvatar()

    /** Shows whether the app is connected while the call is set up. */
    fun updateConnectionStatus(isConnected: Boolean, isNameService: Boolean) {
        // Does nothing before the view exists; isNameService only picks which of the two waiting
        // texts is shown.
        val text = connectionText ?: return
        if (isConnected) {
            text.visibility = View.GONE
        } else {
            text.setText(if (isNameService) R.string.call_waiting_network else R.string.call_connecting)
            text.visibility = View.VISIBLE
        }
    }

    override fun processInviteEvent(args: ZangiUIEventArgs) {
        // Events can arrive while no view exists; then nothing is drawn.
        if (view == null) return
        when (args.getEventType()) {
            UIEventType.OUTGOING -> statusText?.setText(R.string.call_status_calling)
            UIEventType.RINGING -> statusText?.setText(R.string.call_status_ringing)
            // A call result counts as connected and hides the connection line.
            UIEventType.RESULT_CALL -> updateConnectionStatus(true, true)
            UIEventType.LOCAL_HOLD_OK -> statusText?.setText(R.string.call_status_on_hold)
            UIEventType.REMOTE_HOLD -> statusText?.setText(R.string.call_status_remote_hold)
            UIEventType.LOCAL_RESUME_OK, UIEventType.REMOTE_RESUME -> statusText?.setText(R.string.call_status_in_call)
            else -> {
            }
        }
        refreshToggles()
    }

    // ---- the buttons

    private fun answer() {
        // Ringing is stopped first in every case; without a session there is nothing to answer and
        // the screen closes.
        val engine = ZangiEngine.getInstance()
        if (engine.getMediaService().isRinging()) engine.getMediaService().stopRinging()
        val session = getSession()
        if (session == null) {
            closeScreen()
            return
        }
        // Disabled so a second tap cannot answer twice; it is not enabled again in this code.
        answerButton?.isEnabled = false
        statusText?.setText(R.string.call_status_connecting)
        session.answer()
    }

    /** Declines or ends the call; a call never sent (no session, or a fake call) closes the screen at once. */
    private fun endCall() {
        val engine = ZangiEngine.getInstance()
        if (engine.getMediaService().isRinging()) engine.getMediaService().stopRinging()
        val session = getSession()
        // A fake call is hung up too, but the screen closes at once; for a real call the buttons
        // are disabled and the screen stays open.
        if (session == null || session.isFakeCall()) {
            session?.hangUp()
            closeScreen()
            return
        }
        endButton?.isEnabled = false
        declineButton?.isEnabled = false
        session.hangUp()
    }

    /** Through the engine, which keeps the mute for the call (applied at connect, dropped when the call ends). */
    private fun toggleMute() {
        val engine = ZangiEngine.getInstance()
        engine.setMuted(!engine.isMuted())
        refreshToggles()
    }

    private fun toggleSpeaker() {
        // The media service switches the speaker first; the session is then told the audio
        // manager's resulting state, so both agree.
        ZangiEngine.getInstance().getMediaService().toggleSpeaker()
        getSession()?.setSpeakerOn(ZangiApplication.getAudioManager().isSpeakerphoneOn)
        refreshToggles()
    }

    private fun toggleHold() {
        val session = getSession() ?: return
        // Asks for the opposite of the current local hold; with no session nothing happens, and
        // the button is redrawn when processInviteEvent gets the next event.
        session.hold(!session.isLocalHeld())
    }

    /** Opens the chat with the other party over the call page; Back stays in the chat (it closes only a media browser), its toolbar's Up returns to the call. */
    private fun openChat() {
        // Needs both a number and an attached activity; the chat flag is set before the chat is
        // opened.
        val number = getCallNumber() ?: return
        val host = activity ?: return
        isChatShownInCall = true
        (host as? ChatScreenListener)?.setOpenChat(true)
        ConversationManager.openConversationForJid(number, host, false, null, null, R.id.main_layout_general)
    }

    /** Calls the same number again from a busy or failed page. */
    private fun callAgain() {
        val number = getCallNumber()
        // The activity is taken before closing because the new call is started from it afterwards.
        val host = activity
        closeScreen()
        // An empty or missing number only closes the screen.
        if (host != null && !number.isNullOrEmpty()) {
            ActivityLauncher.startCallActivity(host, number, null, null, null, false)
        }
    }

    /** Ends what is left of the call and closes the calling screen. */
    override fun closeScreen() {
        val host = activity
        // Inside the calling activity closeCall handles the rest of the call; any other host is
        // just finished.
        if (host is CallingFragmentActivity) {
            host.closeCall()
        } else {
            host?.finish()
        }
    }

    private fun refreshToggles() {
        val audioManager = ZangiApplication.getAudioManager()
        muteButton?.isActivated = ZangiEngine.getInstance().isMuted()
        speakerButton?.isActivated = audioManager.isSpeakerphoneOn
        // No session counts as not held.
        holdButton?.isActivated = getSession()?.isLocalHeld() == true
    }

    /**
     * Order of lookup: the contact's name for the number without "+", then the profile's display
     * name, then "+" and the digits; an empty or null number gives an empty name.
     */
    private fun displayName(number: String?): String {
        if (number.isNullOrEmpty()) return ""
        val plain = number.replace("+", "")
        val contact = ZangiEngine.getInstance().getContactService().getContactByNumber(plain)
        val contactName = contact?.getName()
        if (!contactName.isNullOrEmpty()) return contactName
        val profileName = ProfileNames.getDisplayName(ProfileNames.getInstance().getProfile(plain), null)
        if (!profileName.isNullOrEmpty()) return profileName
        return "+$plain"
    }

    /**
     * Only NOT_FOUND has its own text; every other reason, and null, maps to the generic failure.
     */
    protected fun reasonText(reason: CallEventReason?): Int = when (reason) {
        CallEventReason.NOT_FOUND -> R.string.call_error_not_found
        else -> R.string.call_error_failed
    }

    /**
     * Static state shared by all pages, written in onResume, onDestroyView and openChat.
     */
    companion object {
        /** The call page on screen (null when none is). */
        @JvmField
        var instance: CallScreen? = null

        /** True while a chat opened from the call page is shown over it. */
        @JvmField
        var isChatShownInCall = false
    }
}
