/*
 * Holds one contact number as it is read from and written to the numbers table, and carries it
 * between components as a Parcelable or Serializable. Only the stored columns go through the
 * cursor constructor and toContentValues. Full number, name, number type, presence, validity and
 * user name exist only in memory and in parcels. Equality goes by the number itself, not by
 * contact, label or flags.
 */
package com.zalrebex.zangi.core.model.contact;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

/**
 * One phone number (or email) of a contact (a numbers row): how it is shown, its E.164 form,
 * label, whether it belongs to an app user, favourite flag, and the owner's presence (status 0
 * offline with lastActivity seconds ago or -1, 1 online). Server lookups also fill valid and the
 * app user name.
 */
public class ZangiNumber implements Parcelable, Serializable {

    private long id;
    private String number;
    private String fullNumber;
    private String e164Number;
    private String email;
    private String label;
    private String name;
    private String numberType;
    private boolean zangi;
    private boolean favorite;
    private Long contactExtId;
    /**
     * Starts at -1 before any presence update, so it is neither the 0 offline value nor the 1
     * online value.
     */
    private int status = -1;
    private long lastActivity = -1;
    private boolean valid;
    private String zangiUserName;

    public ZangiNumber() {
    }

    /** Reads the numbers columns of the cursor's current row. */
    public ZangiNumber(Cursor cursor) {
        // Every column except display_email is read without checking that it exists, so the cursor
        // must come from a query that selects all of them.
        id = cursor.getLong(cursor.getColumnIndex("id"));
        number = cursor.getString(cursor.getColumnIndex("display_number"));
        int emailIdx = cursor.getColumnIndex("display_email"); // came with version 44
        email = emailIdx < 0 ? null : cursor.getString(emailIdx);
        e164Number = cursor.getString(cursor.getColumnIndex("e164number"));
        label = cursor.getString(cursor.getColumnIndex("label"));
        contactExtId = cursor.getLong(cursor.getColumnIndex("contact_id"));
        // The flags are stored as 0/1 integers; any nonzero value reads as true.
        zangi = cursor.getInt(cursor.getColumnIndex("is_zangi")) != 0;
        favorite = cursor.getInt(cursor.getColumnIndex("is_favorite")) != 0;
    }

    /** The numbers columns without the row id. */
    public ContentValues toContentValues() {
        // fullNumber, name, numberType, status, lastActivity, valid and zangiUserName are not
        // written, so they are lost on a database round trip.
        ContentValues values = new ContentValues();
        values.put("display_number", number);
        values.put("display_email", email);
        values.put("e164number", e164Number);
        values.put("label", label);
        values.put("contact_id", contactExtId);
        values.put("is_zangi", zangi ? 1 : 0);
        values.put("is_favorite", favorite ? 1 : 0);
        return values;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** The number in full international form, digits only (a jid's form); the E.164 digits when none was set. */
    public String getFullNumber() {
        // An empty value counts as unset. Example: with no full number and e164Number
        // "+37491234567", the result is "37491234567". Only the plus is removed; any other
        // characters stay.
        if (TextUtils.isEmpty(fullNumber)) {
            return e164Number == null ? null : e164Number.replace("+", "");
        }
        return fullNumber;
    }

    public void setFullNumber(String fullNumber) {
        this.fullNumber = fullNumber;
    }

    public String getE164Number() {
        return e164Number;
    }

    public void setE164Number(String e164Number) {
        this.e164Number = e164Number;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * An empty string counts as no email. ZangiContact.getDisplayNumber uses this to choose
     * between the number and the email.
     */
    public boolean isHaveEmail() {
        return !TextUtils.isEmpty(email);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumberType() {
        return numberType;
    }

    public void setNumberType(String numberType) {
        this.numberType = numberType;
    }

    public boolean isZangi() {
        return zangi;
    }

    public void setZangi(boolean zangi) {
        this.zangi = zangi;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public Long getContactExtId() {
        return contactExtId;
    }

    public void setContactExtId(Long contactExtId) {
        this.contactExtId = contactExtId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getZangiUserName() {
        return zangiUserName;
    }

    public void setZangiUserName(String zangiUserName) {
        this.zangiUserName = zangiUserName;
    }

    /** Two numbers are equal when they are the same number (the digits of the full number), an e-mail entry by its e-mail. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A null key makes this object equal only to itself. Label, contact, favourite and
        // presence never take part in the comparison.
        String key = sameNumberKey();
        return key != null && o instanceof ZangiNumber && key.equals(((ZangiNumber) o).sameNumberKey());
    }

    @Override
    public int hashCode() {
        // Uses the same key as equals, so equal numbers hash alike. The key depends on number,
        // fullNumber, e164Number and email, so changing these fields while the object sits in a
        // hash set or map loses it.
        String key = sameNumberKey();
        return key == null ? 0 : key.hashCode();
    }

    private String sameNumberKey() {
        // Prefers the full number, then the shown number. Example: number "+1 (555) 010-2030" with
        // no full or E.164 number gives "15550102030", which equals an entry whose e164Number is
        // "+15550102030".
        String full = TextUtils.isEmpty(getFullNumber()) ? number : getFullNumber();
        String digits = full == null ? "" : full.replaceAll("[^0-9]", "");
        // Without any digits, the e-mail is the key. With no e-mail either, the text itself is the
        // key, so an entry whose number and full number are both null has a null key.
        return !digits.isEmpty() ? digits : email != null ? email : full;
    }

    protected ZangiNumber(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them, so adding or moving a
        // field means changing both methods together.
        id = in.readLong();
        number = in.readString();
        fullNumber = in.readString();
        e164Number = in.readString();
        email = in.readString();
        label = in.readString();
        name = in.readString();
        numberType = in.readString();
        zangi = in.readInt() != 0;
        favorite = in.readInt() != 0;
        // readValue and writeValue keep a null contact id null instead of turning it into 0.
        contactExtId = (Long) in.readValue(Long.class.getClassLoader());
        status = in.readInt();
        lastActivity = in.readLong();
        valid = in.readInt() != 0;
        zangiUserName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(number);
        dest.writeString(fullNumber);
        dest.writeString(e164Number);
        dest.writeString(email);
        dest.writeString(label);
        dest.writeString(name);
        dest.writeString(numberType);
        dest.writeInt(zangi ? 1 : 0);
        dest.writeInt(favorite ? 1 : 0);
        dest.writeValue(contactExtId);
        dest.writeInt(status);
        dest.writeLong(lastActivity);
        dest.writeInt(valid ? 1 : 0);
        dest.writeString(zangiUserName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ZangiNumber> CREATOR = new Parcelable.Creator<ZangiNumber>() {
        @Override
        public ZangiNumber createFromParcel(Parcel in) {
            return new ZangiNumber(in);
        }

        @Override
        public ZangiNumber[] newArray(int size) {
            return new ZangiNumber[size];
        }
    };
}
