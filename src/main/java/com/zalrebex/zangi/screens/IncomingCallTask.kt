/*
 * Starts the incoming-call alert. It takes the power lock, starts a foreground service with a
 * fixed numeric id, the call icon and the incoming-call text, and then plays the ringtone and
 * starts vibration.
 */
package com.zalrebex.zangi.screens

import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiMainApplication
import com.x2one.flow.R

internal object IncomingCallTask : Runnable {
    override fun run() {
        ZangiMainApplication.acquirePowerLock()
        val callstr = ZangiApplication.getContext().getString(R.string.string_call_incoming)
        ConversationManager.startForegroundService(19833892, R.drawable.call_notification_icon, callstr)
        // Both tones are stopped first, so any tone already playing is replaced by this ringtone.
        Engine.getInstance().zangiMediaRoutingService.stopRingtone()
        Engine.getInstance().zangiMediaRoutingService.stopRingback()
        Engine.getInstance().zangiMediaRoutingService.playRingtone(R.raw.rington)
        Engine.getInstance().zangiMediaRoutingService.startVibrate()
    }
}
