package com.zalrebex.zangi.launcher

import android.app.Activity
import android.content.Intent
import android.support.v7.app.AlertDialog
import com.x2one.flow.R
import com.zalrebex.zangi.MainZangiActivity
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.signal.SignalState
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.sms.ConversationFragment

/**
 * Opens the call screen for a new outgoing call, a chat with a number, and the unblock question
 * for a blocked number. While a call screen is being opened or shown ([setActive]), no second
 * one is started.
 */
object ActivityLauncher {
    private const val SESSION_EXTRA = "com.x2one.flow.AV_SESSION_ID"
    private const val CALL_OUT_ACTION = "CALL_OUT_ACTION"

    @Volatile
    private var active = false

    /** The call screen's flag: true while one is being opened; it resets it when it is set up or closed. */
    @JvmStatic
    fun setActive(value: Boolean) {
        active = value
    }

    /**
     * Call to [number] ([email] for users known by e-mail): a new outgoing session, handed to the
     * call screen in the shared arguments and in the intent ([action], and [videoExtra] = [isVideo]).
     */
    @JvmStatic
    fun startCallActivity(activity: Activity?, number: String?, email: String?, action: String?, videoExtra: String?, isVideo: Boolean) {
        activity ?: return
        val callee = if (!number.isNullOrEmpty()) number else email
        // The flag blocks only while a call is live: a call screen that was closed without
        // closing its call (Back) leaves it set after the call has ended.
        if (callee.isNullOrEmpty() || (active && SignalState.hasActiveCall()) || SignalState.isCallActive()) return
        active = true
        val session = SignalState.createOutgoingSession(callee, isVideo)
        val arguments = MainZangiActivity.getArguments()
        arguments.putString(SESSION_EXTRA, session.sessionId)
        arguments.putInt(AppConstants.callScreenAction, CallingFragmentActivity.STATE_OUTGOING)
        arguments.putBoolean(AppConstants.turnOnLocalVideoAction, isVideo)

        val intent = Intent(activity, CallingFragmentActivity::class.java)
        if (action != null) intent.action = action
        intent.putExtra(SESSION_EXTRA, session.sessionId)
        if (videoExtra != null) intent.putExtra(videoExtra, isVideo)
        activity.startActivity(intent)
    }

    /** Paid call to a phone number outside the app; the call screen clears the flag when it closes. */
    @JvmStatic
    fun startCallOutActivity(activity: Activity?, number: String?, email: String?) {
        activity ?: return
        if (number.isNullOrEmpty() && email.isNullOrEmpty()) return
        ZangiEngine.getInstance().getPreferenceService().putBoolean(CALL_OUT_ACTION, true)
        startCallActivity(activity, number, email, "com.x2one.flow.MAKE_CALL_RECIVER", "com.x2one.flow.VIDEO_CALL", false)
    }

    /** The chat with [number]: over the home screen when it is the caller, else as its own screen. */
    @JvmStatic
    fun startMessageActivity(activity: Activity?, number: String?) {
        if (number.isNullOrEmpty()) return
        ConversationManager.openConversationForJid(number, activity as? HomeActivity)
    }

    /**
     * Asks whether to unblock [number]; yes removes it from the block lists (the device's and the server's) and [callback] hears
     * true, no makes it hear false.
     */
    @JvmStatic
    fun showUnblockDialog(activity: Activity?, number: String?, callback: ConversationFragment.BooleanCallback?) {
        if (activity == null || activity.isFinishing || number == null) return
        val message = activity.getString(R.string.unblock_number_block).replace("%@", number)
        AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel_button) { _, _ -> callback?.callback(false) }
                .setPositiveButton(R.string.unblock_block_button) { _, _ ->
                    val blockList = ZangiEngine.getInstance().getBlockContactService()
                    blockList.deleteFromCloudBlackList(number, false, null)
                    blockList.removeFromBlockList(number)
                    callback?.callback(true)
                }
                .show()
    }
}
