/*
 * Reports the device's connection type by asking the ConnectivityManager for the active network on
 * each call to getCurrentState. Nothing is cached, so every call reflects the network at that
 * moment. One shared instance is exposed through getInstance.
 */
package com.zalrebex.zangi.core.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalrebex.zangi.ZangiApplication;

/**
 * The device's current network, as the engine is told about it.
 */
public class NetworkState {

    public enum State {
        NONE,
        WIFI,
        MOBILE,
        OTHER
    }

    private static final NetworkState instance = new NetworkState();

    public static NetworkState getInstance() {
        return instance;
    }

    public State getCurrentState() {
        ConnectivityManager manager = (ConnectivityManager) ZangiApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and an absent active network both fall through to NONE, as
        // does a network that is known but not yet connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return State.NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return State.WIFI;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return State.MOBILE;
        }
        // Any connected type other than Wi-Fi or mobile, such as Ethernet, ends up here.
        return State.OTHER;
    }
}
