/*
 * newInstance puts the title, message and indeterminate flag into the arguments, which survive
 * recreation, and sets the cancelable flag and cancel listener on the instance. onCreateDialog
 * builds the ProgressDialog from those arguments. show() adds the fragment under a fixed tag.
 */
package com.zalrebex.zangi.screens.contacts

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager

/**
 * Progress dialog shown as a fragment, so it survives rotation and can be dismissed after the
 * state is saved.
 */
class FramentProgressdialog : DialogFragment() {

    /**
     * Held only in this field and not in the arguments, so a fragment recreated by the system
     * forwards no cancel.
     */
    private var cancelListener: DialogInterface.OnCancelListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = ProgressDialog(activity)
        dialog.setTitle(arguments?.getString(KEY_TITLE))
        dialog.setMessage(arguments?.getString(KEY_MESSAGE))
        // Missing arguments default to an indeterminate dialog.
        dialog.isIndeterminate = arguments?.getBoolean(KEY_INDETERMINATE, true) ?: true
        return dialog
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Fires only on a cancel, such as back or a tap outside when cancelable, and not on a
        // plain dismiss.
        cancelListener?.onCancel(dialog)
    }

    fun show(fragmentManager: FragmentManager?) {
        // A null manager makes this a no-op. Committing with state loss lets it be shown after the
        // state was saved without throwing.
        fragmentManager?.beginTransaction()?.add(this, TAG)?.commitAllowingStateLoss()
    }

    companion object {
        private const val TAG = "FramentProgressdialog"
        private const val KEY_TITLE = "title"
        private const val KEY_MESSAGE = "message"
        private const val KEY_INDETERMINATE = "indeterminate"

        fun newInstance(context: Context?, title: String?, message: String, indeterminate: Boolean, cancelable: Boolean,
                        cancelListener: DialogInterface.OnCancelListener?): FramentProgressdialog {
            val fragment = FramentProgressdialog()
            val args = Bundle()
            args.putString(KEY_TITLE, title)
            args.putString(KEY_MESSAGE, message)
            args.putBoolean(KEY_INDETERMINATE, indeterminate)
            fragment.arguments = args
            fragment.isCancelable = cancelable
            fragment.cancelListener = cancelListener
            return fragment
        }
    }
}
