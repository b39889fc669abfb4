package com.zalrebex.zangi.core.model.sms.info;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

/**
 * Cached layout facts of one message (a message_info row): whether the text has smileys or a
 * link, and the measured widths. -1 means "not worked out yet".
 */
public class ZangiMessageInfo implements Serializable {

    private String msgId;
    private int hasSmile = -1;
    private int hasLink = -1;
    private float width = -1f;
    private float lWidth = -1f;

    public ZangiMessageInfo() {
    }

    /** Reads the message_info columns of the cursor's current row. */
    public ZangiMessageInfo(Cursor cursor) {
        msgId = cursor.getString(cursor.getColumnIndex("zangiMessage_id"));
        hasSmile = cursor.getInt(cursor.getColumnIndex("zangiMessageInfo_hasSmile"));
        hasLink = cursor.getInt(cursor.getColumnIndex("zangiMessageInfo_hasLink"));
        width = cursor.getFloat(cursor.getColumnIndex("zangiMessageInfo_width"));
        lWidth = cursor.getFloat(cursor.getColumnIndex("zangimessageInfo_lWidth"));
    }

    /** The message_info columns without the row id. */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("zangiMessage_id", msgId);
        values.put("zangiMessageInfo_hasSmile", hasSmile);
        values.put("zangiMessageInfo_hasLink", hasLink);
        values.put("zangiMessageInfo_width", width);
        values.put("zangimessageInfo_lWidth", lWidth);
        return values;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public int getHasSmile() {
        return hasSmile;
    }

    public void setHasSmile(int hasSmile) {
        this.hasSmile = hasSmile;
    }

    public int getHasLink() {
        return hasLink;
    }

    public void setHasLink(int hasLink) {
        this.hasLink = hasLink;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setlWidth(float lWidth) {
        this.lWidth = lWidth;
    }
}
