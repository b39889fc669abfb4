package com.zalrebex.zangi.screens.phone

import android.view.View
import com.x2one.flow.R
import com.zalrebex.zangi.core.signal.SignalTypes

/** Page of a call being placed: calling, ringing; end, speaker and mute. */
class OutgoingCallFragment : CallScreen() {

    override fun setupPage() {
        statusText?.setText(if (getSession()?.getState() == SignalTypes.ContactLabelType.RINGING) R.string.call_status_ringing else R.string.call_status_calling)
        endButton?.visibility = View.VISIBLE
        muteButton?.visibility = View.VISIBLE
        speakerButton?.visibility = View.VISIBLE
    }
}
