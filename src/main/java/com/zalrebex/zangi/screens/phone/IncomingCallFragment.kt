/*
 * Fills the shared call screen for a call ringing on this device: the incoming status, and the
 * answer and decline buttons.
 */
package com.zalrebex.zangi.screens.phone

import com.x2one.flow.R
import com.zalrebex.zangi.core.events.UIEventType
import com.zalrebex.zangi.core.events.ZangiUIEventArgs

/** Page of a call that rings here: answer or decline. */
class IncomingCallFragment : CallScreen() {

    override fun setupPage() {
        statusText?.setText(R.string.call_status_incoming)
        answerButton?.visibility = android.view.View.VISIBLE
        declineButton?.visibility = android.view.View.VISIBLE
    }

    /**
     * Only an INCOMING event resets the status and refreshes the avatar; every event still reaches
     * the base handling afterwards.
     */
    override fun processInviteEvent(args: ZangiUIEventArgs) {
        if (args.getEventType() == UIEventType.INCOMING) {
            statusText?.setText(R.string.call_status_incoming)
            refreshAvatar()
        }
        super.processInviteEvent(args)
    }
}
