/*
 * Keeps two kinds of device-wide data that share no state: a country table read from the
 * countries.txt asset, and account registration records in their own SQLite database. The asset is
 * parsed once, when getInstance first builds the singleton, into one map by ISO code (kept in file
 * order) and one map from calling code to every country sharing it. The database helper is made on
 * the first record read or write, so the database file is opened or created only then. Records are
 * read and written by user id, one row each.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.registration.RegistrationInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The storage shared by every user of the device: the countries (the asset countries.txt:
 * "ISO;name;calling code" lines) and the registration records of the accounts signed in here
 * (database zangi_common.db, table registration_info, one row per user id).
 */
public class CommonStorageService {

    private static final String TAG = "CommonStorageService";
    static final String COUNTRIES_ASSET = "countries.txt";
    private static final String TABLE = "registration_info";

    private static CommonStorageService instance;

    private final Map<String, Country> countriesByIso = new LinkedHashMap<>();
    private final Map<Integer, List<Country>> countriesByCode = new HashMap<>();
    private Helper helper;

    private CommonStorageService() {
    }

    /**
     * Synchronized so that two threads asking first at the same moment cannot each build an
     * instance and parse the asset twice; the countries are loaded before the instance is handed
     * out.
     */
    public static synchronized CommonStorageService getInstance() {
        if (instance == null) {
            instance = new CommonStorageService();
            instance.loadCountries(ZangiApplication.getContext());
        }
        return instance;
    }

    /**
     * Reads lines "ISO;name;code"; for example "am; Armenia ;374" becomes Country("AM", "Armenia",
     * 374), stored under "AM" and appended to the list for 374. Blank lines, lines starting with
     * "#" and lines with fewer than three fields are skipped, and fields after the third are
     * ignored.
     */
    private void loadCountries(Context context) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(COUNTRIES_ASSET), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split(";");
                if (parts.length < 3) {
                    continue;
                }
                // Integer.parseInt throws NumberFormatException on a code that is not a number;
                // the catch sits outside the loop, so loading stops at that line and only the
                // countries read before it are kept.
                Country country = new Country(parts[0].trim().toUpperCase(Locale.US), parts[1].trim(), Integer.parseInt(parts[2].trim()));
                countriesByIso.put(country.getIso(), country);
                List<Country> sameCode = countriesByCode.get(country.getCode());
                if (sameCode == null) {
                    sameCode = new ArrayList<>();
                    countriesByCode.put(country.getCode(), sameCode);
                }
                sameCode.add(country);
            }
        } catch (IOException | NumberFormatException e) {
            Logger.e(TAG, "countries: " + e.getMessage());
        }
    }

    // ---- countries

    /** The country of the ISO region code ("AM"), or null. */
    public Country getCountryByIso(String iso) {
        // Trims and upper-cases the same way loading did, so " am" finds the entry stored under
        // "AM".
        return iso == null ? null : countriesByIso.get(iso.trim().toUpperCase(Locale.US));
    }

    /** The countries with the calling code, the one owning it first (1: United States, Canada, ...). */
    public List<Country> getCountriesByCode(int code) {
        // Each list keeps asset line order; the returned view is read-only but backed by the
        // stored list, and an unknown code gives an empty list rather than null.
        List<Country> countries = countriesByCode.get(code);
        return countries == null ? Collections.<Country>emptyList() : Collections.unmodifiableList(countries);
    }

    // ---- registration records

    private synchronized SQLiteDatabase db() {
        // Synchronized together with the lazy creation, so only one helper, and with it one
        // database connection, is ever made.
        if (helper == null) {
            helper = new Helper(ZangiApplication.getContext());
        }
        return helper.getWritableDatabase();
    }

    /** Keeps the account's record under its user id (replacing an earlier one). */
    public void saveRegistrationInfo(RegistrationInfo info) {
        // user_id is the table's primary key, so a record without one is not stored.
        if (info == null || info.getUserId() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("user_id", info.getUserId());
        values.put("email", info.getEmail());
        values.put("password", info.getPassword());
        values.put("generated_password", info.getGeneratedPassword());
        // CONFLICT_REPLACE deletes the existing row with the same user_id and inserts this one, so
        // saving the same account twice leaves a single row with the latest values.
        db().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The record of the user id (calling code and number, or the e-mail user id), or null. */
    public RegistrationInfo getRegistrationInfo(String userId) {
        if (userId == null) {
            return null;
        }
        try (Cursor cursor = db().query(TABLE, null, "user_id = ?", new String[]{userId}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            RegistrationInfo info = new RegistrationInfo();
            info.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
            info.setEmail(cursor.getString(cursor.getColumnIndex("email")));
            info.setPassword(cursor.getString(cursor.getColumnIndex("password")));
            // generated_password is an INT column, so it is read back with getInt.
            info.setGeneratedPassword(cursor.getInt(cursor.getColumnIndex("generated_password")));
            return info;
        }
    }

    /** The signed-in account's record (the same as getRegistrationInfo). */
    public RegistrationInfo getUserInfo(String userId) {
        return getRegistrationInfo(userId);
    }

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // Database version 1; raising it would call onUpgrade, which changes nothing.
            super(context, "zangi_common.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (user_id TEXT PRIMARY KEY, email TEXT, password TEXT, generated_password INT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // version 1 is the only one
        }
    }
}
