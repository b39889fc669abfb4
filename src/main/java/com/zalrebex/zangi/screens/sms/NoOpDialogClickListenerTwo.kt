/*
 * Second stateless OnClickListener object that ignores every dialog click it receives.
 */
package com.zalrebex.zangi.screens.sms

import android.content.DialogInterface

internal object NoOpDialogClickListenerTwo : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
}
