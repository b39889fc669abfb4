/*
 * Passes each network-change broadcast unchanged to every listener the messaging service holds, in
 * the order of that service's list.
 */
package com.zalrebex.zangi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.core.services.impl.ServiceEventListener;

/**
 * Hands network changes (ZangiNetworkChangeEventArgs.ACTION_NETWORK_CHANGED) to the engine's listeners.
 */
public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ZangiNetworkChangeEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_ARGS);
        // A broadcast without its args reaches no listener.
        if (args == null) {
            return;
        }
        // The listener list is read at each delivery, so a listener added later hears only later
        // changes.
        for (ServiceEventListener listener : MessagingService.getInstance().getListeners()) {
            listener.onNetworkChanged(args);
        }
    }
}
