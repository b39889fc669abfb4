package com.zalrebex.zangi.core.conversation.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.core.common.PhoneNumberUtils;
import com.zalrebex.zangi.core.db.DatabaseHelper;

/**
 * The user's database for the DAOs and services. The helper is opened again when the signed-in
 * user (and so the database name) changed; while the helper creates or upgrades the database, the
 * code it calls on that thread gets the database being opened. Null when it cannot be opened.
 */
public class DatabaseProvider {

    private static final String TAG = "DatabaseProvider";

    private static synchronized DatabaseHelper helper(Context context) {
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        String expected = PhoneNumberUtils.getUserSpecificName("zangi") + ".db";
        if (helper != null && !expected.equals(helper.getDatabaseName())) {
            helper.close();
            helper = DatabaseHelper.getInstance(context);
        }
        return helper;
    }

    public static SQLiteDatabase getReadableDatabase(Context context) {
        return getWritableDatabase(context);
    }

    public static SQLiteDatabase getWritableDatabase(Context context) {
        SQLiteDatabase opening = DatabaseHelper.getOpeningDatabase();
        if (opening != null) {
            return opening;
        }
        if (context == null) {
            return null;
        }
        try {
            DatabaseHelper helper = helper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
            return helper == null ? null : helper.getWritableDatabase();
        } catch (SQLiteException e) {
            Logger.e(TAG, "open database: " + e.getMessage());
            return null;
        }
    }
}
