package com.zalrebex.zangi.core.model.contact;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zalrebex.zangi.core.common.GalleryItem;
import com.zalrebex.zangi.core.enums.ConversationType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An address-book contact (a contacts row) with its numbers. extId is the phone-book contact id;
 * ppUriSuffix is the key of the app-user profile whose avatar the contact shows. Contacts sort by
 * display name, ignoring case.
 */
public class ZangiContact implements GalleryItem, Serializable, Comparable<ZangiContact> {

    private Long extId;
    private String name;
    private String firstName;
    private String lastName;
    private String displayNumber;
    private String ppUriSuffix;
    private String photoLocalUri;
    private boolean zangi;
    private boolean favorite;
    private boolean addGroup;

    public List<ZangiNumber> numbers = new ArrayList<ZangiNumber>();

    public ZangiContact() {
    }

    /** Reads the contacts columns of the cursor's current row; the numbers are loaded apart. */
    public ZangiContact(Cursor cursor) {
        extId = cursor.getLong(cursor.getColumnIndex("extId"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        firstName = cursor.getString(cursor.getColumnIndex("firstName"));
        lastName = cursor.getString(cursor.getColumnIndex("lastName"));
        // zangi, contact_pp_uri and favorite came with versions 12, 18 and 50: an older database being upgraded lacks them.
        int pp = cursor.getColumnIndex("contact_pp_uri"), z = cursor.getColumnIndex("zangi"), f = cursor.getColumnIndex("favorite");
        ppUriSuffix = pp < 0 ? null : cursor.getString(pp);
        zangi = z >= 0 && cursor.getInt(z) != 0;
        favorite = f >= 0 && cursor.getInt(f) != 0;
    }

    /** The contacts columns this model holds. */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("extId", extId);
        values.put("name", name);
        values.put("firstName", firstName);
        values.put("lastName", lastName);
        values.put("contact_pp_uri", ppUriSuffix);
        values.put("zangi", zangi ? 1 : 0);
        values.put("favorite", favorite ? 1 : 0);
        return values;
    }

    @Override
    @JsonIgnore
    public ConversationType getType() {
        return ConversationType.ZANGI_CONTACT;
    }

    public Long getExtId() {
        return extId;
    }

    public void setExtId(Long extId) {
        this.extId = extId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    /** The number shown for the contact: the one set, else the first number (or email). */
    public String getDisplayNumber() {
        if (!TextUtils.isEmpty(displayNumber)) {
            return displayNumber;
        }
        if (numbers != null) {
            for (ZangiNumber number : numbers) {
                if (!TextUtils.isEmpty(number.getNumber())) {
                    return number.getNumber();
                }
                if (number.isHaveEmail()) {
                    return number.getEmail();
                }
            }
        }
        return displayNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    /** The name, else first and last name, else the display number; never null. */
    public String getDisplayNameWithoutNumber() {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        String full = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
        if (!full.isEmpty()) {
            return full;
        }
        String number = getDisplayNumber();
        return number != null ? number : "";
    }

    public String getDisplayName() {
        return getDisplayNameWithoutNumber();
    }

    public String getPpUriSuffix() {
        return ppUriSuffix;
    }

    public void setPpUriSuffix(String ppUriSuffix) {
        this.ppUriSuffix = ppUriSuffix;
    }

    public String getPhotoLocalUri() {
        return photoLocalUri;
    }

    public void setPhotoLocalUri(String photoLocalUri) {
        this.photoLocalUri = photoLocalUri;
    }

    /** An app user: flagged so, or having an app-user number. */
    public boolean isZangi() {
        if (zangi) {
            return true;
        }
        if (numbers != null) {
            for (ZangiNumber number : numbers) {
                if (number.isZangi()) {
                    return true;
                }
            }
        }
        return false;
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

    /** Selected for a new group in the contact picker. */
    public boolean isAddGroup() {
        return addGroup;
    }

    public void setAddGroup(boolean addGroup) {
        this.addGroup = addGroup;
    }

    public List<ZangiNumber> getNumbers() {
        return numbers;
    }

    public void setNumbers(List<ZangiNumber> numbers) {
        this.numbers = numbers;
    }

    /** The app-user numbers, in order; empty when there are none. */
    public List<ZangiNumber> getOnlyZangiNumbersList() {
        List<ZangiNumber> result = new ArrayList<ZangiNumber>();
        if (numbers != null) {
            for (ZangiNumber number : numbers) {
                if (number.isZangi()) {
                    result.add(number);
                }
            }
        }
        return result;
    }

    /** True when some number of the contact is not a favourite. */
    public boolean isAnyNotFavoriteNumber() {
        if (numbers != null) {
            for (ZangiNumber number : numbers) {
                if (!number.isFavorite()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int compareTo(ZangiContact other) {
        return getDisplayNameWithoutNumber().compareToIgnoreCase(other.getDisplayNameWithoutNumber());
    }
}
