/*
 * Answers every broadcast it receives by sending two heartbeat broadcasts two seconds later.
 */
package com.zalrebex.zangi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.zalrebex.zangi.core.common.Logger;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = NetworkChangeReceiver.class.getCanonicalName();
	@Override
	public void onReceive(final Context context,final Intent intent) {
        // The Handler uses the looper of the thread running onReceive, normally the main thread,
        // and posts the sends after a 2000 ms delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
        		context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
                Logger.d(TAG, "GCM HeartBeat sent");
            }
        }, 2000);
	}
	
}
