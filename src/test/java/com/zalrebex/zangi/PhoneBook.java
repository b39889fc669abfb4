package com.zalrebex.zangi;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.services.impl.ContactService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's address book (ContactsContract) for tests: contacts by id with their names, and phone rows of
 * contact id, number, type. Raw contact ids are the contact ids. Answers the queries the app makes (phones,
 * contacts, raw contacts, phone lookup; a selection "column = ?" filters) and the inserts of a new contact.
 */
public class PhoneBook extends ContentProvider {
    public static final Map<Long, String> names = new LinkedHashMap<>();
    /** Rows of {contact id, number, phone type}. */
    public static final List<Object[]> phones = new ArrayList<>();

    /** Serves the address book to the app (empty), with the contacts permissions granted. */
    public static void install() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        names.clear();
        phones.clear();
    }

    /** Waits until the app's reading of the address book (in the background, one at a time) has ended. */
    public static void awaitReading() throws Exception {
        Field syncing = ContactService.class.getDeclaredField("syncing");
        syncing.setAccessible(true);
        for (int i = 0; i < 1000 && syncing.getBoolean(ContactService.getInstance()); i++) {
            Thread.sleep(10);
        }
    }

    /** Empties the book once the app's reading has ended, so that the reading does not reach into the next test. */
    public static void uninstall() throws Exception {
        awaitReading();
        names.clear();
        phones.clear();
    }

    /** A contact the app already keeps as an app user (as its contact sync stores one); returns its number. */
    public static ZangiNumber storeAppUser(long id, String name, String number) {
        ZangiContact contact = new ZangiContact();
        contact.setExtId(id);
        contact.setName(name);
        contact.setZangi(true);
        ZangiNumber n = new ZangiNumber();
        n.setNumber(number);
        n.setE164Number(number.replace(" ", ""));
        n.setZangi(true);
        contact.getNumbers().add(n);
        ZangiEngine.getInstance().getStorageService().updateContact(contact, true);
        return n;
    }

    public static void add(long id, String name, String number) {
        names.put(id, name);
        phones.add(new Object[]{id, number, Phone.TYPE_MOBILE});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        boolean byPhone = uri.toString().startsWith(Phone.CONTENT_URI.toString())
                || uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString());
        String lookup = uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString())
                ? digits(uri.getLastPathSegment()) : null;
        MatrixCursor cursor = new MatrixCursor(projection);
        List<Object[]> rows = new ArrayList<>();
        if (byPhone) {
            rows.addAll(phones);
        } else {
            for (Long id : names.keySet()) {
                rows.add(new Object[]{id, null, null});
            }
        }
        for (Object[] row : rows) {
            if (lookup != null && !digits((String) row[1]).endsWith(lookup) && !lookup.endsWith(digits((String) row[1]))) {
                continue;
            }
            if (selection != null && !String.valueOf(value(row, selection.split("=")[0].trim())).equals(args[0])) {
                continue;
            }
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = value(row, projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static Object value(Object[] row, String column) {
        switch (column) {
            case Phone.CONTACT_ID:
            case Phone._ID:
                return row[0];
            case Phone.DISPLAY_NAME:
                return names.get((Long) row[0]);
            case Phone.NUMBER:
                return row[1];
            default:
                return row[2];
        }
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
            long id = 1;
            for (Long known : names.keySet()) {
                id = Math.max(id, known + 1);
            }
            names.put(id, null);
            return ContentUris.withAppendedId(uri, id);
        }
        long id = values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
        String type = values.getAsString(ContactsContract.Data.MIMETYPE);
        if (StructuredName.CONTENT_ITEM_TYPE.equals(type)) {
            names.put(id, values.getAsString(StructuredName.DISPLAY_NAME));
        } else if (Phone.CONTENT_ITEM_TYPE.equals(type)) {
            phones.add(new Object[]{id, values.getAsString(Phone.NUMBER), values.getAsInteger(Phone.TYPE)});
        }
        return ContentUris.withAppendedId(uri, phones.size());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
