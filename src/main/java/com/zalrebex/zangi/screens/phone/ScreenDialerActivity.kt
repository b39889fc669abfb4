/*
 * Builds a phone keypad. Each key inserts its character at the cursor of the number field, and
 * backspace removes the character before the cursor. The call button starts a call to the typed
 * number once its spaces are removed. A weak static reference to the running instance is set in
 * onCreate and dropped in onDestroy, so other code can reach the keypad without keeping it alive.
 */
package com.zalrebex.zangi.screens.phone

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.EditText
import com.x2one.flow.R
import com.zalrebex.zangi.launcher.ActivityLauncher
import java.lang.ref.WeakReference

/**
 * The keypad (FAB of the recent tab): digits, *, # and + (long press on 0) typed into the number
 * field, backspace (long press clears), and the call button, which calls the number typed.
 */
class ScreenDialerActivity : AppCompatActivity() {

    private lateinit var numberField: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screen_dialer)
        // Replaces any earlier instance, so the newest keypad is the one reachable through
        // sInstance.
        sInstance = WeakReference(this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.dialer_title)
        numberField = findViewById<EditText>(R.id.dialer_number)!!
        // The system keyboard stays hidden when the field gets focus, so input comes from the
        // on-screen keys while the cursor still works.
        numberField.showSoftInputOnFocus = false

        val keys = mapOf(R.id.dialer_key_0 to "0", R.id.dialer_key_1 to "1", R.id.dialer_key_2 to "2",
                R.id.dialer_key_3 to "3", R.id.dialer_key_4 to "4", R.id.dialer_key_5 to "5",
                R.id.dialer_key_6 to "6", R.id.dialer_key_7 to "7", R.id.dialer_key_8 to "8",
                R.id.dialer_key_9 to "9", R.id.dialer_key_star to "*", R.id.dialer_key_hash to "#")
        for ((id, digit) in keys) {
            findViewById<View>(id)!!.setOnClickListener { type(digit) }
        }
        // A long press on 0 types + instead. Returning true consumes the press, so the click
        // listener does not type a 0 as well.
        findViewById<View>(R.id.dialer_key_0)!!.setOnLongClickListener {
            type("+")
            true
        }
        val backspace = findViewById<View>(R.id.dialer_backspace)!!
        backspace.setOnClickListener {
            val start = numberField.selectionStart
            // Deletes the single character before the cursor. A cursor at 0, or no cursor
            // (selectionStart -1), deletes nothing.
            if (start > 0) numberField.text.delete(start - 1, start)
        }
        backspace.setOnLongClickListener {
            numberField.text.clear()
            true
        }
        findViewById<View>(R.id.dialer_call_button)!!.setOnClickListener { call() }
    }

    private fun type(text: String) {
        // selectionStart is -1 when the field has no cursor; clamping it to 0 then inserts at the
        // front.
        val start = Math.max(numberField.selectionStart, 0)
        numberField.text.insert(start, text)
    }

    private fun call() {
        // Spaces are stripped, so "12 34" is dialled as "1234". A field holding only spaces counts
        // as empty and starts no call.
        val number = numberField.text.toString().replace(" ", "")
        if (number.isEmpty()) return
        ActivityLauncher.startCallActivity(this, number, null, null, null, false)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        // The reference is cleared only if it still points here, so a newer keypad created before
        // this one is destroyed stays registered.
        if (sInstance?.get() === this) sInstance = null
        super.onDestroy()
    }

    companion object {
        /** The keypad on screen, closed with the other screens when a notification opens a chat. */
        @JvmField
        var sInstance: WeakReference<ScreenDialerActivity>? = null
    }
}
