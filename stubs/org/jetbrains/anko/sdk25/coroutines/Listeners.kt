// Stands in for Anko's sdk25 listener helpers (org.jetbrains.anko.sdk25.coroutines, not served by Maven Central): onClick and onTouch, run directly on the UI thread.
package org.jetbrains.anko.sdk25.coroutines

import android.view.MotionEvent
import android.view.View

fun View.onClick(handler: (v: View?) -> Unit) {
    setOnClickListener { v -> handler(v) }
}

/** The listener answers [returnValue] (whether it consumed the event) after [handler] ran. */
fun View.onTouch(returnValue: Boolean = false, handler: (v: View, event: MotionEvent) -> Unit) {
    setOnTouchListener { v, event ->
        handler(v, event)
        returnValue
    }
}
