package com.zalrebex.zangi.core.events;

import android.os.Parcelable;

/**
 * Base of the engine event arguments. They travel as a Parcelable intent extra under EXTRA_ARGS.
 */
public abstract class ZangiEventArgs implements Parcelable {

    public static final String EXTRA_ARGS = "com.x2one.flow.EXTRA_ARGS";

    @Override
    public int describeContents() {
        return 0;
    }
}
