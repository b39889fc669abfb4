package com.zalrebex.zangi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.MainZangiActivity;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.events.SignalEvent;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangi.core.signal.SignalState;
import com.zalrebex.zangi.screens.CallingFragmentActivity;

/**
 * Moves the call session on to the state of the engine's call events (ACTION_INVITE_EVENT), then
 * hands them to the call service, which tells its listeners.
 */
public class InviteReceiver extends BroadcastReceiver {

    private final Context context;

    public InviteReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handleInviteEvent(intent, context != null ? context : this.context);
    }

    public void handleInviteEvent(Intent intent, Context context) {
        ZangiInviteEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_ARGS);
        if (args == null) {
            return;
        }
        // The session records the event before the listeners read it (a listener may release it).
        SignalState session = SignalState.getSession(args.getSessionId());
        if (session != null) {
            session.onEvent(args.getEventType());
            // The other side's video while no call screen is open: only this keeps it, so the call comes back as the video page.
            if (args.getEventType() == SignalEvent.MEDIA_UPDATED && CallingFragmentActivity.getInstance() == null
                    && !session.isLocalHeld() && "true".equalsIgnoreCase(args.getExtra())) {
                MainZangiActivity.getArguments().putInt(AppConstants.callScreenAction, CallingFragmentActivity.STATE_VIDEOCALL);
            }
        }
        ZangiEngine.getInstance().getCallService().dispatchInviteEvent(args, 0);
    }
}
