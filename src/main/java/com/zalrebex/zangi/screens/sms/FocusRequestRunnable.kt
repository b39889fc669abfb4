/*
 * Runnable that requests focus on its PasteEditText each time it runs.
 */
package com.zalrebex.zangi.screens.sms

import com.zalrebex.zangi.screens.widget.PasteEditText

internal class FocusRequestRunnable(private val editText: PasteEditText) : Runnable {
    override fun run() {
        editText.requestFocus()
    }
}
