/*
 * Registers one receiver for two contact-list actions and turns each broadcast into an array of
 * long ids for the listener's contactChanged. The listener is held weakly, so the receiver does
 * not keep the screen alive. The caller unregisters it using the returned receiver.
 */
package com.zalrebex.zangi.screens.contacts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.zalrebex.zangi.screens.listeners.ContactsListener
import java.lang.ref.WeakReference

/**
 * Tells a contact screen which stored contacts changed, from the contact list broadcasts.
 */
class ContactReceiver(private val listener: WeakReference<ContactsListener>) {

    fun registerReceiver(context: Context?): BroadcastReceiver? {
        // Without a context nothing is registered and null is returned.
        if (context == null) return null
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Once the listener has been collected, broadcasts are ignored.
                val target = listener.get() ?: return
                val ids = intent.getIntegerArrayListExtra("com.x2one.flow.updateContactListUI_EXTID")
                val changed = intent.getLongExtra("com.x2one.flow.updatedcontactextid", -1L)
                val extIds = when {
                    // A non-empty int list wins and is widened, so [5, 9] becomes [5, 9] as longs.
                    // Otherwise the single long extra is used, which is -1 when absent.
                    ids != null && ids.isNotEmpty() -> LongArray(ids.size) { ids[it].toLong() }
                    else -> longArrayOf(changed)
                }
                target.contactChanged(extIds)
            }
        }
        val filter = IntentFilter()
        filter.addAction("com.x2one.flow.updateContactListUI")
        filter.addAction("com.x2one.flow.updateContactList")
        context.registerReceiver(receiver, filter)
        return receiver
    }
}
