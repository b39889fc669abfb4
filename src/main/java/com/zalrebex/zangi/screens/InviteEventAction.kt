/*
 * Passes the invite event args to ConversationManager.handleInviteEvent, then cancels the
 * incoming-call notification. invoke only delegates to runWithContext, so both entry points behave
 * the same.
 */
package com.zalrebex.zangi.screens

import android.content.Context

import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs

class InviteEventAction(private val args: ZangiInviteEventArgs?) : (Context) -> Unit {

    override fun invoke(context: Context) {
        runWithContext(context)
    }

    fun runWithContext(context: Context) {
        ConversationManager.handleInviteEvent(args)
        Engine.getInstance().getDataStore().cancelIncomingCallNotification()
    }
}
