package com.zalrebex.zangi.core.services.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.common.PhoneNumberUtils;
import com.zalrebex.zangi.core.conversation.storage.DatabaseProvider;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.services.ServiceCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The block list (table blocked_numbers: number, ext_field), and the favourite marks the contact
 * screens set through the same service.
 */
public class BlockListService {

    static final String TABLE = "blocked_numbers";

    private static final BlockListService instance = new BlockListService();

    private BlockListService() {
    }

    public static BlockListService getInstance() {
        return instance;
    }

    /** The number's E.164 digits, so that each written form of a number finds the same entry. */
    private static String key(String number) {
        String normalized = PhoneNumberUtils.normalizeNumber(number, PhoneNumberUtils.getCountryCode(), false);
        return normalized != null ? normalized : number == null ? null : number.replace("+", "").trim();
    }

    /** The block entry of the number, or null when it is not blocked. */
    public ZangiBlockNumber getBlockedNumber(String number) {
        String key = key(number);
        SQLiteDatabase db = DatabaseProvider.getReadableDatabase(ZangiApplication.getContext());
        if (key == null || db == null) {
            return null;
        }
        try (Cursor cursor = db.query(TABLE, null, "number = ?", new String[]{key}, null, null, null)) {
            return cursor.moveToFirst() ? new ZangiBlockNumber(cursor) : null;
        }
    }

    public ZangiBlockNumber getBlockNumber(String number) {
        return getBlockedNumber(number);
    }

    public ZangiBlockNumber findBlockNumber(String number) {
        return getBlockedNumber(number);
    }

    public boolean isBlocked(String number) {
        return getBlockedNumber(number) != null;
    }

    public List<String> getBlockedNumbers() {
        List<String> numbers = new ArrayList<>();
        SQLiteDatabase db = DatabaseProvider.getReadableDatabase(ZangiApplication.getContext());
        if (db == null) {
            return numbers;
        }
        try (Cursor cursor = db.query(TABLE, new String[]{"number"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                numbers.add(cursor.getString(0));
            }
        }
        return numbers;
    }

    public void addToBlockList(String number) {
        String key = key(number);
        SQLiteDatabase db = DatabaseProvider.getWritableDatabase(ZangiApplication.getContext());
        if (key == null || key.isEmpty() || db == null || getBlockedNumber(key) != null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("number", key);
        values.put("ext_field", number);
        db.insert(TABLE, null, values);
    }

    public void removeFromBlockList(String number) {
        String key = key(number);
        SQLiteDatabase db = DatabaseProvider.getWritableDatabase(ZangiApplication.getContext());
        if (key != null && db != null) {
            db.delete(TABLE, "number = ?", new String[]{key});
        }
    }

    /** Blocks every number of the list (numbers already formatted with the zip code). */
    public void blockNumbers(List<String> numbers, String zipCode) {
        if (numbers == null) {
            return;
        }
        for (String number : numbers) {
            addToBlockList(number);
        }
    }

    /** The server keeps no block list here: the number goes on the local list, then the callback hears the key. */
    public void addToCloudBlackList(String number, boolean isZangiUser, ServiceCallback callback) {
        addToBlockList(number);
        if (callback != null) {
            callback.onResult(key(number));
        }
    }

    public void deleteFromCloudBlackList(String number, boolean isZangiUser, ServiceCallback callback) {
        removeFromBlockList(number);
        if (callback != null) {
            callback.onResult(key(number));
        }
    }

    /** Marks the contact a favourite (favourite id 1) locally and, off the main thread, on the server. */
    public void setFavorite(final ZangiContact contact, int favoriteId) {
        if (contact == null) {
            return;
        }
        contact.setFavorite(favoriteId > 0);
        ZangiEngine.getInstance().getStorageService().addFavorite(contact, favoriteId);
        ZangiApplication.getMainExecutor().execute(() -> {
            try {
                ZangiHTTPServices.getInstance().setFavorite(contact, favoriteId > 0);
            } catch (java.io.IOException e) {
                com.zalrebex.zangi.core.common.Logger.e("BlockListService", "setFavorite " + e.getMessage());
            }
        });
    }
}
