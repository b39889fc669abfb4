package com.zalrebex.zangi.screens.phone

import android.view.View
import com.zalrebex.zangi.core.events.CallEventReason

/** Page of a call that could not be made; the reason (e.g. user not found), call again or close. */
class ErrorCallFragment : CallScreen() {

    private var reason: CallEventReason? = null

    fun setReason(reason: CallEventReason?) {
        this.reason = reason
        statusText?.setText(reasonText(reason))
    }

    override fun setupPage() {
        statusText?.setText(reasonText(reason))
        callAgainButton?.visibility = View.VISIBLE
        closeButton?.visibility = View.VISIBLE
    }
}
