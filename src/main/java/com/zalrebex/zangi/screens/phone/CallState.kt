package com.zalrebex.zangi.screens.phone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.view.View
import com.x2one.flow.R
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.signal.SignalState
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.phone.interfaces.ChatScreenListener
import com.zalrebex.zangi.screens.phone.interfaces.VideoCallProcessor

/**
 * Page of a video call: the other side's video over the whole page, this device's preview in a
 * corner, the connection line for a poor connection; mute, speaker, chat and end. A chat asked
 * for during the video call (broadcast showChatInVideoCallAction) opens over the page.
 */
class CallState : CallScreen(), VideoCallProcessor {

    private val chatReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val jid = intent?.getStringExtra("com.x2one.flow.c_jid")
            if (intent?.getBooleanExtra("show", false) == true && !jid.isNullOrEmpty()) {
                val host = activity ?: return
                CallScreen.isChatShownInCall = true
                (host as? ChatScreenListener)?.setOpenChat(true)
                ConversationManager.openConversationForJid(jid, host, false, null, null, R.id.main_layout_general)
            }
        }
    }

    override fun setupPage() {
        isVideoScreenShown = true
        isVideoCall = true
        statusText?.setText(R.string.call_status_video)
        videoArea?.visibility = View.VISIBLE
        localPreview?.visibility = if (getSession()?.isLocalVideoEnabled() == true) View.VISIBLE else View.GONE
        endButton?.visibility = View.VISIBLE
        muteButton?.visibility = View.VISIBLE
        speakerButton?.visibility = View.VISIBLE
        chatButton?.visibility = View.VISIBLE
        startDurationTimer()
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter(AppConstants.showChatInVideoCallAction)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity?.registerReceiver(chatReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity?.registerReceiver(chatReceiver, filter)
        }
    }

    override fun onStop() {
        activity?.unregisterReceiver(chatReceiver)
        super.onStop()
    }

    override fun onDestroyView() {
        isVideoScreenShown = false
        isVideoCall = false
        super.onDestroyView()
    }

    /** "true": the other side's video is on; anything else: it went off. */
    override fun processVideoCall(phrase: String?) {
        val on = "true".equals(phrase, ignoreCase = true)
        videoArea?.visibility = if (on) View.VISIBLE else View.GONE
        statusText?.setText(if (on) R.string.call_status_video else R.string.call_status_in_call)
    }

    /** "true": the connection is too poor for video. */
    override fun processVideoCallConnection(phrase: String?) {
        val text = connectionText ?: return
        if ("true".equals(phrase, ignoreCase = true)) {
            text.setText(R.string.call_poor_connection)
            text.visibility = View.VISIBLE
        } else {
            text.visibility = View.GONE
        }
    }

    companion object {
        /** True while the video page is on screen. */
        @JvmField
        var isVideoScreenShown = false

        /** True while the call on screen is a video call. */
        @JvmField
        var isVideoCall = false

        /** True while a call page is on screen. */
        val isActive: Boolean
            get() = CallScreen.instance != null

        /** True while a call is answered and not ended. */
        val isCallActive: Boolean
            get() = SignalState.isCallActive()

        /** Screens opened during a call (its chat) stay in portrait. */
        val isPortraitLocked: Boolean
            get() = CallingFragmentActivity.getInstance() != null && SignalState.hasActiveCall()
    }
}
