/*
 * Keeps per-conversation mute settings in mute_items through a single shared instance.
 * muteConversation writes a Mute row built from the current time and the type's duration, or
 * deletes the row for NOT_MUTED, and then posts MUTE_CHANGED through EventCenter. getMute deletes
 * NOT_MUTED rows and timed rows that have expired, and treats them as absent. This means
 * getMuteType, getMuteState and getSettings only ever see a mute that is still in force. Each call
 * opens the database through DatabaseProvider.
 */
package com.zalrebex.zangi.core.services;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.common.EventCenter;
import com.zalrebex.zangi.core.conversation.storage.DatabaseProvider;
import com.zalrebex.zangi.core.model.mute.Mute;
import com.zalrebex.zangi.core.model.sms.SmsConversation;

/**
 * Conversation mutes (table mute_items, keyed by the conversation jid). A mute whose time is over
 * counts as not muted and is removed when read.
 */
public class MuteService {

    static final String TABLE = "mute_items";

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static final MuteService instance = new MuteService();

    private MuteService() {
    }

    public static MuteService getInstance() {
        return instance;
    }

    /** How long each mute type lasts (ms); 0 for MUTED_FOREVER. */
    static long duration(Mute.MuteType type) {
        // Switching on a null type throws, so callers must check for null first, as
        // muteConversation does. For example, MUTED_8_HRS gives 8*60*60*1000 = 28,800,000 ms; the
        // L suffix makes the product a long.
        switch (type) {
            case MUTED_15_MIN:
                return 15 * 60 * 1000L;
            case MUTED_60_MIN:
                return 60 * 60 * 1000L;
            case MUTED_8_HRS:
                return 8 * 60 * 60 * 1000L;
            case MUTED_24_HRS:
                return 24 * 60 * 60 * 1000L;
            default:
                return 0;
        }
    }

    /** The conversation's mute while it lasts, else null. */
    public Mute getMute(String jid) {
        SQLiteDatabase db = DatabaseProvider.getReadableDatabase(ZangiApplication.getContext());
        if (jid == null || db == null) {
            return null;
        }
        Mute mute;
        // try-with-resources closes the cursor before unmute writes, and only the first matching
        // row is read.
        try (Cursor cursor = db.query(TABLE, null, "mute_item_strid = ?", new String[]{jid}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            mute = new Mute(cursor);
        }
        // && binds tighter than ||, so the row is dropped when it is NOT_MUTED, or when it is a
        // timed mute whose tillWhen is at or before now. MUTED_FOREVER rows never expire here.
        if (mute.getMuteType() == Mute.MuteType.NOT_MUTED
                || mute.getMuteType() != Mute.MuteType.MUTED_FOREVER && mute.getTillWhen() <= System.currentTimeMillis()) {
            // Deleting the stale row means later reads find nothing; no MUTE_CHANGED event is
            // posted on this path.
            unmute(jid);
            return null;
        }
        return mute;
    }

    public Mute getMute(SmsConversation conversation) {
        return conversation == null ? null : getMute(conversation.getConversationJid());
    }

    public Mute.MuteType getMuteType(SmsConversation conversation) {
        Mute mute = getMute(conversation);
        return mute == null ? Mute.MuteType.NOT_MUTED : mute.getMuteType();
    }

    public Mute.MuteType getMuteState(String jid) {
        Mute mute = getMute(jid);
        return mute == null ? Mute.MuteType.NOT_MUTED : mute.getMuteType();
    }

    public void muteConversation(SmsConversation conversation, Mute.MuteType type) {
        if (conversation == null) {
            return;
        }
        String jid = conversation.getConversationJid();
        // A null type or NOT_MUTED removes the row and still posts an event, with tillWhen 0.
        if (type == null || type == Mute.MuteType.NOT_MUTED) {
            unmute(jid);
            changed(conversation, Mute.MuteType.NOT_MUTED, 0);
            return;
        }
        SQLiteDatabase db = DatabaseProvider.getWritableDatabase(ZangiApplication.getContext());
        // jid is checked only here because unmute checks for null itself.
        if (jid == null || db == null) {
            return;
        }
        Mute mute = new Mute(jid, type, System.currentTimeMillis(), duration(type));
        // CONFLICT_REPLACE means that if the insert hits a constraint conflict, the old row is
        // replaced instead of the insert failing.
        db.insertWithOnConflict(TABLE, null, mute.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
        changed(conversation, type, mute.getTillWhen());
    }

    /** Tells the screens that show the conversation's mute (the chats list, contact and group info). */
    private static void changed(SmsConversation conversation, Mute.MuteType type, long tillWhen) {
        // The event carries the conversation id, not its jid, along with the enum type and the end
        // time.
        EventCenter.post(EventCenter.EventName.MUTE_CHANGED, new Intent()
                .putExtra("com.x2one.flow.MUTE_CHANGED_CONVID", conversation.getId())
                .putExtra("com.x2one.flow.MUTE_CHANGED_TYPE", type)
                .putExtra("com.x2one.flow.MUTE_CHANGED_TILL_WHEN", tillWhen));
    }

    private void unmute(String jid) {
        SQLiteDatabase db = DatabaseProvider.getWritableDatabase(ZangiApplication.getContext());
        if (jid != null && db != null) {
            db.delete(TABLE, "mute_item_strid = ?", new String[]{jid});
        }
    }

    /** The conversation's notification settings as the message notifier asks for them. */
    public ConversationSettings getSettings(String jid) {
        // Any mute still in force, MUTED_FOREVER included, counts as muted.
        return new ConversationSettings(getMute(jid) != null);
    }

    public static final class ConversationSettings {
        private final boolean muted;

        ConversationSettings(boolean muted) {
            this.muted = muted;
        }

        public Boolean isMuted() {
            return muted;
        }
    }
}
