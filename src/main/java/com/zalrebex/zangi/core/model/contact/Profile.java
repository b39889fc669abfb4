package com.zalrebex.zangi.core.model.contact;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

/**
 * The public profile of an app user, keyed by number (a user_profile row): names, avatar image id
 * (null when there is no picture, however given) and sync state.
 */
public class Profile implements Serializable {

    private String key;
    private String firstName;
    private String lastName;
    private String img;
    private int state;

    public Profile(String key) {
        this.key = key;
    }

    /** Reads the user_profile columns of the cursor's current row. */
    public Profile(Cursor cursor) {
        key = cursor.getString(cursor.getColumnIndex("id"));
        firstName = cursor.getString(cursor.getColumnIndex("first_name"));
        lastName = cursor.getString(cursor.getColumnIndex("last_name"));
        setImg(cursor.getString(cursor.getColumnIndex("photo_hash")));
        state = cursor.getInt(cursor.getColumnIndex("profile_state"));
    }

    /** The user_profile columns; the key goes to the id column. */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", key);
        values.put("first_name", firstName);
        values.put("last_name", lastName);
        values.put("photo_hash", img);
        values.put("profile_state", state);
        return values;
    }

    public String getKey() {
        return key;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img == null || img.isEmpty() ? null : img;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** "First Last" without surrounding blanks; empty when the profile has no name. */
    public String getDisplayName() {
        StringBuilder sb = new StringBuilder();
        if (firstName != null) {
            sb.append(firstName.trim());
        }
        if (lastName != null && !lastName.trim().isEmpty()) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(lastName.trim());
        }
        return sb.toString();
    }
}
