/*
 * Registers a receiver for ACTION_BLOCK_LIST_CHANGED that tells the contact info screen its
 * contact changed. The caller keeps the returned receiver so it can unregister it.
 */
package com.zalrebex.zangi.screens.contacts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Reloads the contact info screen when the block list changes, so its block row reads right.
 */
class BlockListener(private val screen: ContactInfoScreen) {

    fun registerReceiver(context: Context?): BroadcastReceiver? {
        // Without a context nothing is registered and null is returned.
        if (context == null) return null
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The screen is updated only while its fragment is added. It is passed the single
                // id -1.
                if (screen.isAdded) screen.contactChanged(longArrayOf(-1L))
            }
        }
        context.registerReceiver(receiver, IntentFilter(ACTION_BLOCK_LIST_CHANGED))
        return receiver
    }

    companion object {
        const val ACTION_BLOCK_LIST_CHANGED = "com.x2one.flow.BLOCK_LIST_CHANGED"
    }
}
