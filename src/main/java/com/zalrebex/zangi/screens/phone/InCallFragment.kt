package com.zalrebex.zangi.screens.phone

import android.view.View
import com.x2one.flow.R

/** Page of an answered voice call: its duration; mute, speaker, hold, chat and end. */
class InCallFragment : CallScreen() {

    override fun setupPage() {
        statusText?.setText(if (getSession()?.isLocalHeld() == true) R.string.call_status_on_hold else R.string.call_status_in_call)
        endButton?.visibility = View.VISIBLE
        muteButton?.visibility = View.VISIBLE
        speakerButton?.visibility = View.VISIBLE
        holdButton?.visibility = View.VISIBLE
        chatButton?.visibility = View.VISIBLE
        startDurationTimer()
    }
}
