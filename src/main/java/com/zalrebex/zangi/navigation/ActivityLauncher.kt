package com.zalrebex.zangi.navigation

import android.app.Activity
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.signal.SignalState
import com.zalrebex.zangi.screens.sms.ConversationFragment
import com.zalrebex.zangi.launcher.ActivityLauncher as CallScreenLauncher

/**
 * Starts calls from the contact screens through the app's call-screen launcher. A blocked number
 * gets the unblock dialog first; the callback hears true once the user unblocked it.
 */
object ActivityLauncher {
    private var videoCall = false

    fun setVideoCall(video: Boolean) {
        videoCall = video
    }

    /**
     * False while another call is running; otherwise the next call is a video call when asked.
     */
    fun canStartCall(video: Boolean): Boolean {
        if (SignalState.isCallActive()) {
            return false
        }
        videoCall = video
        return true
    }

    fun call(activity: Activity?, number: String?, email: String?) {
        CallScreenLauncher.startCallActivity(activity, number, email, "com.x2one.flow.MAKE_CALL_RECIVER", "com.x2one.flow.VIDEO_CALL", videoCall)
    }

    fun call(activity: Activity?, number: String?, email: String?, callback: ConversationFragment.BooleanCallback?) {
        if (isBlocked(number)) {
            CallScreenLauncher.showUnblockDialog(activity, number, callback)
        } else {
            call(activity, number, email)
        }
    }

    fun call(activity: Activity?, number: String?, callback: ConversationFragment.BooleanCallback?) {
        call(activity, number, null, callback)
    }

    /**
     * Audio call to an app user.
     */
    fun startCall(activity: Activity?, number: String?, name: String?) {
        videoCall = false
        call(activity, number, null as String?)
    }

    /**
     * Paid call to a phone number outside the app.
     */
    fun startOutCall(activity: Activity?, number: String?, name: String?) {
        CallScreenLauncher.startCallOutActivity(activity, number, null)
    }

    /**
     * Call to an app user's number; normalizedNumber is the form the call is placed to.
     */
    fun startZangiCall(activity: Activity?, number: String?, normalizedNumber: String?, name: String?, zangiUser: Boolean) {
        call(activity, normalizedNumber ?: number, null as String?)
    }

    fun startCallOut(activity: Activity?, number: String?, email: String?, callback: ConversationFragment.BooleanCallback?) {
        if (isBlocked(number)) {
            CallScreenLauncher.showUnblockDialog(activity, number, callback)
        } else {
            CallScreenLauncher.startCallOutActivity(activity, number, email)
        }
    }

    private fun isBlocked(number: String?): Boolean {
        return number != null && Engine.getInstance().blockContactService.getBlockedNumber(number) != null
    }
}
