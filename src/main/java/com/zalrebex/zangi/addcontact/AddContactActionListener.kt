package com.zalrebex.zangi.addcontact

import android.view.View

/**
 * Taps inside the number and e-mail rows of the add contact screen.
 */
interface AddContactActionListener {
    /**
     * A tap on a row's label or delete button; the view's id tells which.
     */
    fun onClick(position: Int, view: View)

    fun openKeyPad(view: View)
}
