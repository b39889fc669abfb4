package com.zalrebex.zangi.core.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.signal.SignalState;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;

/**
 * A call event for the call screen. ConversationManager puts it under EXTRA_ARGS; the call screen
 * reads it under INTENT_EXTRA_KEY, the same key. The phrase is the invite event's extra.
 */
public class ZangiUIEventArgs extends ZangiEventArgs {

    public static final String INTENT_EXTRA_KEY = EXTRA_ARGS;

    private final String sessionId;
    private final UIEventType eventType;
    private final String remoteNumber;
    private final String phrase;
    private final String callId;

    public ZangiUIEventArgs(String sessionId, UIEventType eventType, String remoteNumber, String phrase, String callId) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.remoteNumber = remoteNumber;
        this.phrase = phrase;
        this.callId = callId;
    }

    protected ZangiUIEventArgs(Parcel in) {
        this.sessionId = in.readString();
        this.eventType = UIEventType.values()[in.readInt()];
        this.remoteNumber = in.readString();
        this.phrase = in.readString();
        this.callId = in.readString();
    }

    public String getSessionId() {
        return sessionId;
    }

    public UIEventType getEventType() {
        return eventType;
    }

    public String getRemoteNumber() {
        return remoteNumber;
    }

    public String getPhrase() {
        return phrase;
    }

    public String getCallId() {
        return callId;
    }

    /** The screen-side view of this event's session (its last view once the session is released), or null for an unknown session. */
    public ZangiAVSessionUI getSessionUI() {
        return SignalState.getSessionUI(sessionId);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        dest.writeInt(eventType.ordinal());
        dest.writeString(remoteNumber);
        dest.writeString(phrase);
        dest.writeString(callId);
    }

    public static final Parcelable.Creator<ZangiUIEventArgs> CREATOR = new Parcelable.Creator<ZangiUIEventArgs>() {
        @Override
        public ZangiUIEventArgs createFromParcel(Parcel in) {
            return new ZangiUIEventArgs(in);
        }

        @Override
        public ZangiUIEventArgs[] newArray(int size) {
            return new ZangiUIEventArgs[size];
        }
    };
}
