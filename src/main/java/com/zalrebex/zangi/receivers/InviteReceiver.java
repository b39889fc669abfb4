package com.zalrebex.zangi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangi.core.signal.SignalState;

/**
 * Hands the engine's call events (ACTION_INVITE_EVENT) to the call service, which tells its
 * listeners, then moves the call session on to the event's state.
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
        // The session is looked up first: a listener may release it while handling the event.
        SignalState session = SignalState.getSession(args.getSessionId());
        ZangiEngine.getInstance().getCallService().dispatchInviteEvent(args, 0);
        if (session != null) {
            session.onEvent(args.getEventType());
        }
    }
}
