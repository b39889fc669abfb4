/*
 * Carries whether the network is connected, as a Parcelable intent payload with a single field.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A network connectivity change; broadcast with ACTION_NETWORK_CHANGED.
 */
public class ZangiNetworkChangeEventArgs extends ZangiEventArgs {

    public static final String ACTION_NETWORK_CHANGED = "com.x2one.flow.ACTION_NETWORK_CHANGED";

    private final boolean connected;

    public ZangiNetworkChangeEventArgs(boolean connected) {
        this.connected = connected;
    }

    protected ZangiNetworkChangeEventArgs(Parcel in) {
        // Any nonzero int reads back as connected, which matches the 1/0 written by writeToParcel.
        this.connected = in.readInt() != 0;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(connected ? 1 : 0);
    }

    /**
     * Parcelable uses this static CREATOR to rebuild the event from the single int written above.
     */
    public static final Parcelable.Creator<ZangiNetworkChangeEventArgs> CREATOR = new Parcelable.Creator<ZangiNetworkChangeEventArgs>() {
        @Override
        public ZangiNetworkChangeEventArgs createFromParcel(Parcel in) {
            return new ZangiNetworkChangeEventArgs(in);
        }

        @Override
        public ZangiNetworkChangeEventArgs[] newArray(int size) {
            return new ZangiNetworkChangeEventArgs[size];
        }
    };
}
