/*
 * Carries one call-session event (session id, signal event, media type and an extra string)
 * between components as a Parcelable. writeToParcel and the Parcel constructor must mirror each
 * other field by field, and the enums travel as their ordinals.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.media.MediaType;

/**
 * A call session event; broadcast with ACTION_INVITE_EVENT.
 */
public class ZangiInviteEventArgs extends ZangiEventArgs {

    public static final String ACTION_INVITE_EVENT = "com.x2one.flow.ACTION_INVITE_EVENT";

    private final String sessionId;
    private final SignalEvent eventType;
    private final MediaType mediaType;
    private final String extra;

    public ZangiInviteEventArgs(String sessionId, SignalEvent eventType, MediaType mediaType, String extra) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.mediaType = mediaType;
        this.extra = extra;
    }

    protected ZangiInviteEventArgs(Parcel in) {
        this.sessionId = in.readString();
        // The ordinal indexes values(), so sender and receiver need the same SignalEvent and
        // MediaType order. An index outside the array throws ArrayIndexOutOfBoundsException.
        this.eventType = SignalEvent.values()[in.readInt()];
        this.mediaType = MediaType.values()[in.readInt()];
        this.extra = in.readString();
    }

    public String getSessionId() {
        return sessionId;
    }

    public SignalEvent getEventType() {
        return eventType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        // eventType and mediaType must be non-null here because ordinal() is called on them. The
        // two strings may be null.
        dest.writeInt(eventType.ordinal());
        dest.writeInt(mediaType.ordinal());
        dest.writeString(extra);
    }

    /**
     * Parcelable uses this static CREATOR to rebuild the event on the receiving side.
     */
    public static final Parcelable.Creator<ZangiInviteEventArgs> CREATOR = new Parcelable.Creator<ZangiInviteEventArgs>() {
        @Override
        public ZangiInviteEventArgs createFromParcel(Parcel in) {
            return new ZangiInviteEventArgs(in);
        }

        @Override
        public ZangiInviteEventArgs[] newArray(int size) {
            return new ZangiInviteEventArgs[size];
        }
    };
}
