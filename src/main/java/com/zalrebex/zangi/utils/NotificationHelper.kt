package com.zalrebex.zangi.utils

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.ZangiApplication

/**
 * The app's notifications as the chat screens clear them.
 */
object NotificationHelper {

    /** Removes the message notifications (channel APP_NOTIFICATION and the shared message one). */
    @JvmStatic
    fun clearNotifications() {
        val manager = ZangiApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (active in manager.activeNotifications) {
                if (active.notification.channelId == "APP_NOTIFICATION") {
                    manager.cancel(active.tag, active.id)
                }
            }
        }
        (NotificationEngine.getInstance() as NotificationEngine).cancelMessageNotification()
    }
}
