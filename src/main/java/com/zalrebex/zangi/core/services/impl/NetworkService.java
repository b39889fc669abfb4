/*
 * Tracks device connectivity. isConnected queries ConnectivityManager afresh on each call. start
 * registers a receiver for CONNECTIVITY_ACTION that calls onConnectivityChanged, and stop
 * unregisters it. onConnectivityChanged notifies the native engine and then broadcasts
 * ACTION_NETWORK_CHANGED, but only when the state differs from the last one it recorded. start and
 * stop are synchronized and guard on the receiver field, so repeated calls do nothing.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

/**
 * The device's network: whether it is connected, and, once started, a broadcast of
 * ACTION_NETWORK_CHANGED on every connectivity change.
 */
public class NetworkService {

    private static final NetworkService instance = new NetworkService();

    private BroadcastReceiver receiver;
    /**
     * Null means no state has been recorded yet; only onConnectivityChanged sets it, and stop
     * leaves it as it is.
     */
    private Boolean lastConnected;

    private NetworkService() {
    }

    public static NetworkService getInstance() {
        return instance;
    }

    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) ZangiApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and no active network both count as disconnected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public synchronized void start() {
        // Already registered; registering again would deliver each change twice.
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onConnectivityChanged();
            }
        };
        ZangiApplication.getContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public synchronized void stop() {
        if (receiver != null) {
            ZangiApplication.getContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    void onConnectivityChanged() {
        boolean connected = isConnected();
        // With lastConnected null the change always goes through; with true recorded and true read
        // again, the call returns and nothing is sent.
        if (lastConnected != null && lastConnected == connected) {
            return;
        }
        lastConnected = connected;
        // The engine is told before the app-wide broadcast goes out.
        ZangiWrapper.onNetChange(connected);
        Context context = ZangiApplication.getContext();
        Intent intent = new Intent(ZangiNetworkChangeEventArgs.ACTION_NETWORK_CHANGED);
        intent.setPackage(context.getPackageName());
        intent.putExtra(ZangiEventArgs.EXTRA_ARGS, new ZangiNetworkChangeEventArgs(connected));
        context.sendBroadcast(intent);
    }
}
