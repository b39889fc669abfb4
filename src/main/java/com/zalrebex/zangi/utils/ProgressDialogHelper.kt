package com.zalrebex.zangi.utils

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context

/**
 * The one progress dialog of the registration screens.
 */
object ProgressDialogHelper {

    private var dialog: ProgressDialog? = null

    @JvmStatic
    fun show(context: Context?, title: String?, message: String?, cancelable: Boolean) {
        if (context == null || (context is Activity && context.isFinishing)) {
            return
        }
        dismiss()
        dialog = ProgressDialog.show(context, title, message, true, cancelable)
    }

    @JvmStatic
    fun dismiss() {
        val current = dialog
        dialog = null
        try {
            if (current != null && current.isShowing) {
                current.dismiss()
            }
        } catch (e: IllegalArgumentException) {
            // the window of a closed screen is already gone
        }
    }
}
