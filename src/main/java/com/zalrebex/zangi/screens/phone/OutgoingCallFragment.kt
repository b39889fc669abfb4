package com.zalrebex.zangi.screens.phone

import android.view.View
import com.x2one.flow.R

/** Page of a call being placed: calling, ringing; end, speaker and mute. */
class OutgoingCallFragment : CallScreen() {

    override fun setupPage() {
        statusText?.setText(R.string.call_status_calling)
        endButton?.visibility = View.VISIBLE
        muteButton?.visibility = View.VISIBLE
        speakerButton?.visibility = View.VISIBLE
    }
}
