package com.zalrebex.zangi.screens.widget

import android.content.ClipboardManager
import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.util.AttributeSet

/**
 * The message input: pasting inserts the clipboard as plain text, so styled text from other apps
 * does not carry its spans into a message.
 */
class PasteEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {

    /** An edit text always holds an Editable once built; callers read its text without a null check. */
    override fun getText(): Editable {
        return super.getText() ?: Editable.Factory.getInstance().newEditable("")
    }

    override fun onTextContextMenuItem(id: Int): Boolean {
        if (id == android.R.id.paste) {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            val clip = clipboard?.primaryClip
            if (clip != null && clip.itemCount > 0) {
                val pasted = clip.getItemAt(0).coerceToText(context).toString()
                val editable = text
                val start = Math.max(0, Math.min(selectionStart, selectionEnd))
                val end = Math.max(0, Math.max(selectionStart, selectionEnd))
                editable.replace(start, end, pasted)
                return true
            }
        }
        return super.onTextContextMenuItem(id)
    }
}
