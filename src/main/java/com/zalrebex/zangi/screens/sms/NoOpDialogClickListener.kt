/*
 * Stateless OnClickListener object whose onClick ignores every dialog and button.
 */
package com.zalrebex.zangi.screens.sms

import android.content.DialogInterface

internal object NoOpDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
}
