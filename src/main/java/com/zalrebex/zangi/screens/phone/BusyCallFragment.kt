package com.zalrebex.zangi.screens.phone

import android.view.View
import com.x2one.flow.R

/** Page of a call the other side did not take (busy, failed, incomplete number): call again or close. */
class BusyCallFragment : CallScreen() {

    override fun setupPage() {
        statusText?.setText(R.string.call_status_busy)
        callAgainButton?.visibility = View.VISIBLE
        closeButton?.visibility = View.VISIBLE
    }
}
