package com.zalrebex.zangi.screens.phone

import android.view.View
import com.x2one.flow.R
import com.zalrebex.zangi.utils.DateFormatter

/** Page of a call that was closed after it was answered: its length, and close. */
class AnsweringCallFragment : CallScreen() {

    override fun setupPage() {
        statusText?.setText(R.string.call_status_ended)
        val duration = sessionUI?.getCallDuration() ?: 0L
        if (duration > 0) {
            durationText?.text = DateFormatter.formatDuration(duration)
            durationText?.visibility = View.VISIBLE
        }
        closeButton?.visibility = View.VISIBLE
    }
}
