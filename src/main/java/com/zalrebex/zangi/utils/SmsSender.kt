package com.zalrebex.zangi.utils

/**
 * SMS sending (invitations to numbers outside the app).
 */
object SmsSender {

    /** Told whether the SMS went out. */
    interface SmsSendListener {
        fun onSmsSendEvent(sent: Boolean)
    }
}
