package com.zalrebex.zangi.core.conversation.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.core.model.mute.Mute;

/**
 * The mute settings of conversations (table mute_items).
 */
public class ItemDao {

    private static final String TAG = "ItemDao";

    private final Context context;

    public ItemDao(Context context) {
        this.context = context;
    }

    /** The mute item of the conversation jid, or null when it is not muted. */
    public Mute getMuteItemByJid(String jid) {
        SQLiteDatabase database = DatabaseProvider.getReadableDatabase(context);
        if (jid == null || database == null) {
            return null;
        }
        try (Cursor cursor = database.query("mute_items", null, "mute_item_strid = ?", new String[]{jid}, null, null, null)) {
            return cursor.moveToFirst() ? new Mute(cursor) : null;
        } catch (RuntimeException e) {
            Logger.error(TAG, e.getMessage());
            return null;
        }
    }
}
