package com.zalrebex.zangi.helpers

import android.app.Activity
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import com.x2one.flow.R

/**
 * Dialogs the conversation screen opens before leaving for another screen.
 */
object ActivityLauncher {

    /**
     * Tells the user that nothing can be attached to this group conversation; the listener, when
     * given, hears the OK button.
     */
    @JvmStatic
    fun showGroupAlert(activity: Activity?, jid: String?, listener: DialogInterface.OnClickListener?) {
        if (activity == null || activity.isFinishing) return
        AlertDialog.Builder(activity)
                .setTitle(jid)
                .setMessage(R.string.group_alert_message)
                .setPositiveButton(R.string.ok, listener)
                .show()
    }
}
