/*
 * Models one call-log record and maps it to and from the recents table: the cursor constructor
 * reads a stored row, toContentValues writes every column except id back, and the getters serve
 * the call-log screens. Status is kept as a CallStatus ordinal both ways, so the enum's order is
 * part of the stored format.
 */
package com.zalrebex.zangi.core.model.recent;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

/**
 * One call of the call log (a recents row). Times are ms; duration is end minus start (0 for a call
 * that never connected).
 */
public class RecentEntry implements Serializable {

    /**
     * Set only by the cursor constructor; an entry built with the other constructor keeps 0 until
     * it is read back from storage.
     */
    private long id;
    private CallStatus status = CallStatus.OUTGOING;
    private long startTime;
    private long endTime;
    private String e164Number;
    private String number;
    private String email;
    /**
     * -1 marks an entry not read from storage; this value is also what toContentValues inserts for
     * such an entry.
     */
    private int callTraffic = -1;
    private String callId;

    public RecentEntry(CallStatus status, String number, String e164Number, String email, long startTime, long endTime, String callId) {
        this.status = status;
        this.number = number;
        this.e164Number = e164Number;
        this.email = email;
        this.startTime = startTime;
        this.endTime = endTime;
        this.callId = callId;
    }

    /** Reads the recents columns of the cursor's current row. */
    public RecentEntry(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("id"));
        int statusValue = cursor.getInt(cursor.getColumnIndex("status"));
        // An out-of-range ordinal falls back to OUTGOING instead of throwing; with six constants
        // (0 to 5), a stored 6 or -1 reads as OUTGOING.
        status = (statusValue >= 0 && statusValue < CallStatus.values().length) ? CallStatus.values()[statusValue] : CallStatus.OUTGOING;
        startTime = cursor.getLong(cursor.getColumnIndex("startTime"));
        endTime = cursor.getLong(cursor.getColumnIndex("endTime"));
        e164Number = cursor.getString(cursor.getColumnIndex("e164number"));
        number = cursor.getString(cursor.getColumnIndex("number"));
        email = cursor.getString(cursor.getColumnIndex("email"));
        callTraffic = cursor.getInt(cursor.getColumnIndex("call_traffic"));
        callId = cursor.getString(cursor.getColumnIndex("call_id"));
    }

    /** The recents columns without the row id. */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // The ordinal is written, so reordering or inserting CallStatus constants changes what
        // existing rows mean.
        values.put("status", status.ordinal());
        values.put("startTime", startTime);
        values.put("endTime", endTime);
        values.put("e164number", e164Number);
        values.put("number", number);
        values.put("email", email);
        values.put("call_traffic", callTraffic);
        values.put("call_id", callId);
        return values;
    }

    public long getId() {
        return id;
    }

    public CallStatus getStatus() {
        return status;
    }

    public void setStatus(CallStatus status) {
        this.status = status;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        // Clamped at zero: a call with startTime 5000 and endTime still 0 gives -5000, which
        // becomes 0.
        return Math.max(0L, endTime - startTime);
    }

    public String getE164Number() {
        return e164Number;
    }

    public String getNumber() {
        return number;
    }

    public String getEmail() {
        return email;
    }
}
