/*
 * Carries one registration state change as a Parcelable. The RegistrationEventType is sent as its
 * ordinal and rebuilt from values() when read.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A registration state change; broadcast with ACTION_REGISTRATION_CHANGED.
 */
public class ZangiRegistrationEventArgs extends ZangiEventArgs {

    public static final String ACTION_REGISTRATION_CHANGED = "com.x2one.flow.ACTION_REGISTRATION_CHANGED";

    private final RegistrationEventType eventType;

    public ZangiRegistrationEventArgs(RegistrationEventType eventType) {
        this.eventType = eventType;
    }

    protected ZangiRegistrationEventArgs(Parcel in) {
        // Sender and receiver must share the RegistrationEventType order. An index beyond values()
        // throws ArrayIndexOutOfBoundsException.
        this.eventType = RegistrationEventType.values()[in.readInt()];
    }

    public RegistrationEventType getEventType() {
        return eventType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // eventType must be non-null, since its ordinal is written.
        dest.writeInt(eventType.ordinal());
    }

    /**
     * Parcelable uses this static CREATOR to rebuild the event.
     */
    public static final Parcelable.Creator<ZangiRegistrationEventArgs> CREATOR = new Parcelable.Creator<ZangiRegistrationEventArgs>() {
        @Override
        public ZangiRegistrationEventArgs createFromParcel(Parcel in) {
            return new ZangiRegistrationEventArgs(in);
        }

        @Override
        public ZangiRegistrationEventArgs[] newArray(int size) {
            return new ZangiRegistrationEventArgs[size];
        }
    };
}
