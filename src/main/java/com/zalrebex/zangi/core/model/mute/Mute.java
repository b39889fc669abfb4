package com.zalrebex.zangi.core.model.mute;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

/**
 * The mute setting of one conversation or number (a mute_items row): its type, when it was set
 * (mute_time, ms) and for how long (mute_delta, ms; 0 for "forever").
 */
public class Mute implements Serializable {

    /** The value is the type's position in R.array.mute_array and the stored mute_type. */
    public enum MuteType {
        NOT_MUTED(0),
        MUTED_15_MIN(1),
        MUTED_60_MIN(2),
        MUTED_8_HRS(3),
        MUTED_24_HRS(4),
        MUTED_FOREVER(5);

        private final int value;

        MuteType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** Unknown values give NOT_MUTED. */
        public static MuteType fromValue(int value) {
            for (MuteType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return NOT_MUTED;
        }
    }

    private String strId;
    private long convId;
    private long zNumId;
    private MuteType muteType = MuteType.NOT_MUTED;
    private long muteTime;
    private long muteDelta;

    public Mute(String strId, MuteType muteType, long muteTime, long muteDelta) {
        this.strId = strId;
        this.muteType = muteType;
        this.muteTime = muteTime;
        this.muteDelta = muteDelta;
    }

    /** Reads the mute_items columns of the cursor's current row. */
    public Mute(Cursor cursor) {
        strId = cursor.getString(cursor.getColumnIndex("mute_item_strid"));
        convId = cursor.getLong(cursor.getColumnIndex("mute_item_convid"));
        zNumId = cursor.getLong(cursor.getColumnIndex("mute_item_znumid"));
        muteType = MuteType.fromValue(cursor.getInt(cursor.getColumnIndex("mute_type")));
        muteTime = cursor.getLong(cursor.getColumnIndex("mute_time"));
        muteDelta = cursor.getLong(cursor.getColumnIndex("mute_delta"));
    }

    /** The mute_items columns without the row id. */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("mute_item_strid", strId);
        values.put("mute_item_convid", convId);
        values.put("mute_item_znumid", zNumId);
        values.put("mute_type", muteType.getValue());
        values.put("mute_time", muteTime);
        values.put("mute_delta", muteDelta);
        return values;
    }

    public MuteType getMuteType() {
        return muteType;
    }

    /** When the mute ends (ms); for MUTED_FOREVER the time it was set. */
    public Long getTillWhen() {
        return muteTime + muteDelta;
    }
}
