package com.zalrebex.zangi.core.model.block.number;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A blocked number (a blocked_numbers row); ext_field holds the blocked contact's email, if any.
 */
public class ZangiBlockNumber {

    private String number;
    private String extField;

    public ZangiBlockNumber(String number, String extField) {
        this.number = number;
        this.extField = extField;
    }

    /** Reads the blocked_numbers columns of the cursor's current row. */
    public ZangiBlockNumber(Cursor cursor) {
        number = cursor.getString(cursor.getColumnIndex("number"));
        extField = cursor.getString(cursor.getColumnIndex("ext_field"));
    }

    /** The blocked_numbers columns without the row id. */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("ext_field", extField);
        return values;
    }

    public String getNumber() {
        return number;
    }
}
