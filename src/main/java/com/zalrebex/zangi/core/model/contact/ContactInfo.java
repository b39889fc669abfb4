package com.zalrebex.zangi.core.model.contact;

import android.database.Cursor;

import com.zalrebex.zangi.core.model.mute.Mute;

import java.io.Serializable;

/**
 * Mute state of a conversation (also named MuteInfo), e.g. read from the mute_items columns of a
 * conversation row joined with mute_items (SmsConversation.getExtraInfo()). A row without a mute
 * item is NOT_MUTED.
 */
public class ContactInfo implements Serializable {

    private Mute.MuteType muteState = Mute.MuteType.NOT_MUTED;
    private long tillWhen;

    public ContactInfo(Mute.MuteType muteState, long tillWhen) {
        this.muteState = muteState;
        this.tillWhen = tillWhen;
    }

    public ContactInfo(Cursor cursor) {
        int typeIdx = cursor.getColumnIndex("mute_type");
        if (typeIdx >= 0 && !cursor.isNull(typeIdx)) {
            muteState = Mute.MuteType.fromValue(cursor.getInt(typeIdx));
            int timeIdx = cursor.getColumnIndex("mute_time");
            int deltaIdx = cursor.getColumnIndex("mute_delta");
            long time = timeIdx >= 0 ? cursor.getLong(timeIdx) : 0L;
            long delta = deltaIdx >= 0 ? cursor.getLong(deltaIdx) : 0L;
            tillWhen = time + delta;
        }
    }

    public Mute.MuteType getMuteState() {
        return muteState;
    }

    /** When the mute ends (ms). */
    public long getTillWhen() {
        return tillWhen;
    }
}
