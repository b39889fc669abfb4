// Stands in for Anko's sdk15 listener helpers (org.jetbrains.anko.sdk15.coroutines, not served by Maven Central): onClick, onEditorAction, textChangedListener, run directly on the UI thread.
package org.jetbrains.anko.sdk15.coroutines

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.TextView

fun View.onClick(handler: (v: View?) -> Unit) {
    setOnClickListener { v -> handler(v) }
}

/** The listener answers [returnValue] (whether it handled the action) after [handler] ran. */
fun TextView.onEditorAction(returnValue: Boolean = false, handler: (v: TextView?, actionId: Int, event: KeyEvent?) -> Unit) {
    setOnEditorActionListener { v, actionId, event ->
        handler(v, actionId, event)
        returnValue
    }
}

/** Adds a TextWatcher whose handlers are set in [init]. */
fun TextView.textChangedListener(init: TextChangeHandlers.() -> Unit) {
    addTextChangedListener(TextChangeHandlers().apply(init))
}

/** TextWatcher that forwards text changes to the handler given to [onTextChanged]. */
class TextChangeHandlers : TextWatcher {
    private var textChanged: ((CharSequence?, Int, Int, Int) -> Unit)? = null

    fun onTextChanged(listener: (text: CharSequence?, start: Int, before: Int, count: Int) -> Unit) {
        textChanged = listener
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        textChanged?.invoke(s, start, before, count)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(s: Editable?) {}
}
