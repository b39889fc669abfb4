package com.zalrebex.zangi.screens

import android.app.Activity
import android.os.Bundle
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.launcher.ActivityLauncher

/**
 * Target of the "call" action of a message or missed-call notification: calls the sender (extra
 * callNumberAction), clears that notification, and closes; it shows nothing itself.
 */
class CallActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val number = intent?.getStringExtra(AppConstants.callNumberAction)
        if (intent?.getBooleanExtra(AppConstants.fromMessageNotificationAction, false) == true) {
            (NotificationEngine.getInstance() as NotificationEngine).cancelMessageNotification()
        }
        if (intent?.getBooleanExtra(AppConstants.hideMsgNotificationFromMissedAction, false) == true) {
            (NotificationEngine.getInstance() as NotificationEngine).cancelMissedCallNotification()
        }
        if (!number.isNullOrEmpty()) {
            ActivityLauncher.startCallActivity(this, number, null, null, null, false)
        }
        finish()
    }
}
