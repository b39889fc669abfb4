/*
 * Reads the phone's address book through ContentResolver queries and turns its rows into
 * ZangiContact and ZangiNumber objects. getNativeContact reads the display name for an id, then
 * hands the new contact to loadContactNumbers, which appends one ZangiNumber per phone row. Each
 * lookup closes its cursor and treats a null cursor as no rows. Each lookup also logs and swallows
 * any RuntimeException from the provider, so callers get -1, an empty list, an unchanged contact
 * or null rather than an exception.
 */
package com.zalrebex.zangi.core.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.ArrayList;

/**
 * Lookups in the phone's address book (ContactsContract).
 */
public class ContactUtils {

    /** The address-book id of the contact having the number, or -1. */
    public static long getContactIdByNumber(ContentResolver resolver, String number) {
        // A missing resolver or an empty number returns before any query is built.
        if (resolver == null || TextUtils.isEmpty(number)) {
            return -1;
        }
        // Uri.encode escapes characters such as '+' or '#', so the number stays one path segment
        // of the PhoneLookup filter uri.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = resolver.query(uri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row counts. When several contacts share the number, the id is
                // whichever one the provider returns first.
                return cursor.getLong(0);
            }
        } catch (RuntimeException e) {
            // Without the contacts permission the query throws a SecurityException, which lands
            // here, so the lookup ends as -1.
            Logger.e("ContactUtils", "getContactIdByNumber " + e.getMessage());
        }
        return -1;
    }

    /** The ids of the address-book contacts shown under exactly this name. */
    public static ArrayList<Integer> inDatabase(Context context, String name) {
        ArrayList<Integer> ids = new ArrayList<>();
        if (context == null || name == null) {
            return ids;
        }
        // The name is bound as a selection argument, so quotes or other SQL characters in it
        // cannot change the query.
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID}, ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[]{name}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                ids.add((int) cursor.getLong(0));
            }
        } catch (RuntimeException e) {
            Logger.e("ContactUtils", "inDatabase " + e.getMessage());
        }
        return ids;
    }

    /** The contact's phone numbers read from the address book into it. */
    public static ZangiContact loadContactNumbers(Context context, ZangiContact contact) {
        if (context == null || contact == null || contact.getExtId() == null) {
            return contact;
        }
        // The region is read once and used to normalize every number of this contact.
        String region = PhoneNumberUtils.getCountryCode();
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(contact.getExtId())}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String raw = cursor.getString(0);
                // Rows with an empty number are skipped instead of becoming a blank ZangiNumber.
                if (TextUtils.isEmpty(raw)) {
                    continue;
                }
                ZangiNumber number = new ZangiNumber();
                number.setNumber(raw);
                String e164 = PhoneNumberUtils.normalizeNumber(raw, region, true);
                number.setE164Number(e164);
                // Without a normalized form, the full number keeps only the digits, so "(555)
                // 123-4567" becomes "5551234567". Otherwise it is the normalized number without
                // its first character.
                number.setFullNumber(e164 == null ? raw.replaceAll("[^0-9]", "") : e164.substring(1));
                // The label holds the provider's numeric Phone.TYPE code written as decimal text.
                number.setLabel(String.valueOf(cursor.getInt(1)));
                number.setContactExtId(contact.getExtId());
                contact.getNumbers().add(number);
            }
        } catch (RuntimeException e) {
            Logger.e("ContactUtils", "loadContactNumbers " + e.getMessage());
        }
        return contact;
    }

    /** The address-book contact with the id (name and numbers), or null. */
    public static ZangiContact getNativeContact(Context context, Long extId) {
        if (context == null || extId == null) {
            return null;
        }
        ZangiContact contact = null;
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, ContactsContract.Contacts._ID + " = ?",
                new String[]{String.valueOf(extId)}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                contact = new ZangiContact();
                contact.setExtId(extId);
                String name = cursor.getString(0);
                contact.setName(name);
                if (name != null) {
                    // Splitting at most once puts the first word in the first name and the rest in
                    // the last name. "Ana Maria Lopez" gives "Ana" and "Maria Lopez", and a single
                    // word gives an empty last name.
                    String[] parts = name.trim().split("\\s+", 2);
                    contact.setFirstName(parts[0]);
                    contact.setLastName(parts.length > 1 ? parts[1] : "");
                }
            }
        } catch (RuntimeException e) {
            Logger.e("ContactUtils", "getNativeContact " + e.getMessage());
        }
        // Numbers are loaded only when a row matched the id. An id with no contact returns null
        // without running the second query.
        return contact == null ? null : loadContactNumbers(context, contact);
    }
}
