package com.zalrebex.zangi.call

import android.app.Activity
import com.zalrebex.zangi.launcher.ActivityLauncher
import com.zalrebex.zangi.screens.CallingFragmentActivity

/**
 * Starts a call from the chat screen: startCallScreen chooses voice or video for the call screen,
 * startCall opens it with a new outgoing call to the number (or e-mail user).
 */
object CallHelper {

    @Volatile
    private var videoCall = false

    /**
     * Also readies the call screen for the new call: a call screen that was just finished no longer
     * blocks it, and the launch intent of an earlier call notification no longer replaces the new
     * call's intent (which carries the session id).
     */
    @JvmStatic
    fun startCallScreen(video: Boolean) {
        videoCall = video
        CallingFragmentActivity.intent = null
        ActivityLauncher.setActive(false)
    }

    @JvmStatic
    fun startCall(activity: Activity?, number: String?, email: String?) {
        ActivityLauncher.startCallActivity(activity, number, email, null, null, videoCall)
    }
}
