package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.conversation.storage.DatabaseProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Message lifetimes. A message with a live duration has a message_live_duration row holding the
 * time (ms) at which it expires; checkLiveDurationTimes removes the expired ones. KeepMediaEnums
 * are the choices of the "keep media" storage setting (LIVE_DURATION_SETTINGS), in ms.
 */
public class LiveDuration {

    public enum KeepMediaEnums {
        THREE_DAY(3L * 24 * 60 * 60 * 1000),
        ONE_WEEK(7L * 24 * 60 * 60 * 1000),
        ONE_MONTH(30L * 24 * 60 * 60 * 1000),
        FOREVER(-1L);

        private final Long value;

        KeepMediaEnums(Long value) {
            this.value = value;
        }

        public Long getValue() {
            return value;
        }
    }

    /**
     * Deletes every message whose expiry time has passed, with its message_live_duration row.
     * Rows with time 0 never expire.
     */
    public static void checkLiveDurationTimes() {
        SQLiteDatabase db = DatabaseProvider.getWritableDatabase(ZangiApplication.getContext());
        if (db == null) {
            return;
        }
        String now = String.valueOf(System.currentTimeMillis());
        String where = "message_live_duration_time > 0 AND message_live_duration_time <= ?";
        List<String> expired = new ArrayList<String>();
        Cursor cursor = db.query("message_live_duration", new String[]{"message_live_duration_msg_id"}, where, new String[]{now}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                expired.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        for (String msgId : expired) {
            db.delete("message", "msgId = ?", new String[]{msgId});
        }
        db.delete("message_live_duration", where, new String[]{now});
    }
}
