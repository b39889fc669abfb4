/*
 * Creates, opens and migrates one SQLite database whose file name is
 * PhoneNumberUtils.getUserSpecificName("zangi") plus ".db" and whose schema version is 52.
 * getInstance first renames a database left under the fixed name zangi.db to that file name, then
 * builds the shared helper; close drops the shared reference so a later getInstance builds a new
 * one. A brand-new file gets every table at its newest layout in onCreate. An existing file runs,
 * in onUpgrade, each block whose bound is above its stored version, in ascending order. Between
 * onConfigure and onOpen the handle sits in a thread-local, so storage-service calls made by the
 * migration on the same thread can reach it through getOpeningDatabase.
 */
package com.zalrebex.zangi.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.common.FileUtils;
import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.core.common.PhoneNumberUtils;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Built by getInstance on the first call and set back to null by close, so after a close the
     * next getInstance repeats the old-file rename check and creates a new helper.
     */
    private static DatabaseHelper instance;
    /** The database being created or upgraded, for the code onCreate/onUpgrade calls on that thread. */
    private static final ThreadLocal<SQLiteDatabase> openingDatabase = new ThreadLocal<>();
    private final static String TAG = "DatabaseHelper";
    private boolean closed = false;

    /**
     * Only builds the helper when none exists, so the rename below runs once per helper. zangi.db
     * is renamed only when the user specific file is absent, so an existing user database is never
     * replaced; if both files exist, the old one is left where it is.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {

            // Move a database stored under the old fixed name to the user specific name
            File newDbFile = context.getDatabasePath(PhoneNumberUtils.getUserSpecificName("zangi") + ".db");
            File oldDbFile = context.getDatabasePath("zangi.db");
            if (oldDbFile.exists()) {
                Logger.d(TAG, "!!!!!App.db exist " + oldDbFile.exists() );
                if (!newDbFile.exists()) {
                    Logger.i(TAG, "!!!!!newDbFile.getName " + newDbFile.getName());
                    Logger.d(TAG, "!!!!!App.db exist " + newDbFile.exists() );
                    oldDbFile.renameTo(newDbFile);
                }
            }

            if (!PhoneNumberUtils.getUserSpecificName("zangi").equals("zangi")) {
                instance = new DatabaseHelper(context);
            } else {
                instance = new DatabaseHelper(context);
            }
        }
        return instance;
    }

    /**
     * SQLiteOpenHelper compares 52 with the version stored in the file to choose between onCreate
     * and onUpgrade. A higher number here needs a matching oldVersion block in onUpgrade, and the
     * create methods must already hold that newest layout.
     */
    public DatabaseHelper(Context context) {
        super(context, PhoneNumberUtils.getUserSpecificName("zangi") + ".db", null, 52);
    }

    /**
     * Deletes through Context.deleteDatabase. Any exception is swallowed and reported as false,
     * the same result as when there was no file to delete.
     */
    public static boolean deleteDatabase(Context context, String name) {
        boolean deleted = false;
        try {
            deleted = context.deleteDatabase(name);
        } catch (Exception e) {
        }
        return deleted;
    }

    /**
     * Builds the old single-table message layout directly under zibil_conversations, the name that
     * step 21 of onUpgrade gives the old conversations table. Fresh and upgraded databases
     * therefore both have this table. msgId is UNIQUE, so a second row with the same msgId is
     * rejected.
     */
    private void createConversationsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE zibil_conversations (_id INTEGER PRIMARY KEY AUTOINCREMENT,msgId TEXT,date INT,chatWith TEXT,msgFrom TEXT,msgTo TEXT,message TEXT,extra TEXT,info TEXT,type INT,file_size INT,file_duration INT,isUnread INT,status INT,isIncoming INT,isGroup INT,isDelivered INT,seen INT,seenDelivered INT, UNIQUE (msgId) );");
    }

    /**
     * Returns null outside the create/upgrade window on this thread. The isOpen test also keeps
     * out a handle that was closed after a failed open and left in the thread-local.
     */
    public static SQLiteDatabase getOpeningDatabase() {
        SQLiteDatabase db = openingDatabase.get();
        return db != null && db.isOpen() ? db : null;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this before onCreate or onUpgrade, so the handle is available for
        // the whole migration.
        openingDatabase.set(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Called once create or upgrade has finished, so from here getOpeningDatabase returns null
        // on this thread.
        openingDatabase.remove();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // key is the primary key, so insertSetting with a key that already exists has its row
        // rejected and the stored value stays.
        sqLiteDatabase.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT);");

        createConversationsTable(sqLiteDatabase);
        createRecentsTable(sqLiteDatabase);
        createNumbersTable(sqLiteDatabase);
        createContactsTable(sqLiteDatabase);
        // Same index that the version 6 upgrade step creates, so fresh and upgraded databases both
        // end up with it.
        sqLiteDatabase.execSQL("CREATE INDEX indexextId ON contacts(extId);");
        // These two use IF NOT EXISTS because the version 52 upgrade step builds the same indexes.
        sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS contacts_name_idx ON contacts (name)");
        sqLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS numbers_contact_id_idx ON numbers (contact_id)");
        createBucketTables(sqLiteDatabase);
        createBlockedNumbersTable(sqLiteDatabase);
        createUserProfileTable(sqLiteDatabase);
        createGifTable(sqLiteDatabase);
        createMessageTable(sqLiteDatabase);
        createConversationTable(sqLiteDatabase);
        createGroupTable(sqLiteDatabase);
        createChatMembersTable(sqLiteDatabase);
        createMessageLinkTable(sqLiteDatabase);
        createMuteItemsTable(sqLiteDatabase);
        createMessageLiveDurationTable(sqLiteDatabase);
        createConversationSizeTable(sqLiteDatabase);
        createMessageInfoTable(sqLiteDatabase);
        // relID is not part of createMessageTable's layout, so it is added here just as step 24
        // adds it. The column check works on the new, empty table because a cursor reports its
        // column names even with no rows.
        if (!isFieldExist(sqLiteDatabase, "message", "relID")) {
            sqLiteDatabase.execSQL("ALTER TABLE message ADD COLUMN relID TEXT");
        }
        createMessageStatusTable(sqLiteDatabase);

        Logger.d(TAG, "Tables created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper runs this inside a transaction, so a failing statement rolls back the
        // schema changes. The configuration, file and preference changes made by several blocks
        // are outside that transaction. Blocks accumulate: a database at version 50 runs only the
        // < 51 and < 52 blocks, while one at 20 runs every block from < 21 upward.
        Logger.d(TAG, "Upgrade sqlite to newVersion=" + newVersion);

        // The three name columns are already part of createContactsTable, so only contacts tables
        // from before version 4 get them here. syncDoneKey is reset in the configuration service
        // at steps 4, 5, 13 and 18.
        if (oldVersion < 4) {
            ZangiEngine.getInstance().getConfigurationService().put(AppConstants.syncDoneKey, false, true);
            db.execSQL("ALTER TABLE contacts ADD COLUMN name_prefix TEXT");
            db.execSQL("ALTER TABLE contacts ADD COLUMN name_suffix TEXT");
            db.execSQL("ALTER TABLE contacts ADD COLUMN name_middle TEXT");
            Logger.d(TAG, "Upgrade sqlite to version 4");
        }

        if (oldVersion < 5) {
            ZangiEngine.getInstance().getConfigurationService().put(AppConstants.syncDoneKey, false, true);
            Logger.d(TAG, "Upgrade sqlite to version 5");
        }

        if (oldVersion < 6) {
            db.execSQL("CREATE INDEX indexextId ON contacts(extId);");
            Logger.d(TAG, "Upgrade sqlite to version 6");
        }

        if (oldVersion < 7) {
            // Renamed only if the fixed-name background file exists, and it takes the same user
            // specific naming scheme as the database file.
            File f = new File(StoragePaths.BACKGROUND_DIR + "customBackground.jpg");
            if (f.exists()) {
                File newFile = new File(StoragePaths.BACKGROUND_DIR + PhoneNumberUtils.getUserSpecificName("customBackground") + ".jpg");
                f.renameTo(newFile);
            }

            // Copies the configured default background into the storage service's settings, with
            // bg01.jpg used when none is configured.
            String defaultBg = ZangiEngine.getInstance().getConfigurationService().get("DEFAULT_BACKGROUND_PATH", "bg01.jpg");
            ZangiEngine.getInstance().getStorageService().saveSetting("DEFAULT_BACKGROUND_PATH", defaultBg);
            ZangiEngine.getInstance().getStorageService().saveSetting("SHOW_ONLINE_STATUS", String.valueOf(ZangiEngine.getInstance().getConfigurationService().get("SHOW_ONLINE_STATUS", true)));

            /**
             * Insert settings info
             */
            insertSetting(AppConstants.switchToLeftKey, String.valueOf(ZangiEngine.getInstance().getConfigurationService().get(AppConstants.switchToLeftKey, false)), db);
            // Configuration values are written into this database's settings table as the strings
            // "true" or "false", using the given defaults when a value is unset.
            insertSetting(AppConstants.quickChatEnableKey, String.valueOf(ZangiEngine.getInstance().getConfigurationService().get(AppConstants.quickChatEnableKey, false)), db);
            insertSetting("SHOW_TYPING", String.valueOf(ZangiEngine.getInstance().getConfigurationService().get("SHOW_TYPING", true)), db);
            insertSetting("SHOW_ONLINE_STATUS", String.valueOf(ZangiEngine.getInstance().getConfigurationService().get("SHOW_ONLINE_STATUS", true)), db);
            // Sync counts as done if the configuration says so or, failing that, if the storage
            // service already returns any contact. For example, false in the configuration with 3
            // stored contacts stores "true".
            boolean sync_done = ZangiEngine.getInstance().getConfigurationService().get(AppConstants.syncDoneKey, false);
            if (!sync_done) {
                sync_done = ZangiEngine.getInstance().getStorageService().getAllContacts().size() > 0 ? true : false;
            }
            insertSetting(AppConstants.syncDoneKey, String.valueOf(sync_done), db);
        }

        if (oldVersion < 11) {
            // Both columns are added without a default. markMessagesSeen then sets them to 1 on
            // every existing row, so all earlier messages count as seen and delivered-seen.
            db.execSQL("ALTER TABLE conversations ADD COLUMN seen INT");
            db.execSQL("ALTER TABLE conversations ADD COLUMN seenDelivered INT");
            markMessagesSeen(db);
        }

        if (oldVersion < 12) {
            // createBucketTables has no IF NOT EXISTS, so it only works while the bucket tables
            // are absent. Fresh databases get them from onCreate and never run this block.
            createBucketTables(db);
            // Runs before step 21 renames conversations, so the sticker rewrite still finds the
            // old table under its old name.
            updateOldStickerValues(db);
            // If a syncDoneKey row already exists, for example one written at step 7 of the same
            // upgrade, the primary key rejects this insert and the stored value stays. Step 13
            // then resets only the configuration value.
            insertSetting(AppConstants.syncDoneKey, String.valueOf(false), db);
            db.execSQL("ALTER TABLE contacts ADD COLUMN zangi INT");
        }

        if (oldVersion < 13) {
            ZangiEngine.getInstance().getConfigurationService().put(AppConstants.syncDoneKey, false, true);
        }

        if (oldVersion < 14) {
            db.execSQL("ALTER TABLE conversations ADD COLUMN file_duration INT");
        }

        if (oldVersion < 15) {
            createBlockedNumbersTable(db);
        }

        if (oldVersion < 16) {
            ZangiEngine.getInstance().getStorageService().saveSetting("DEFAULT_BACKGROUND_PATH", "");
            // Clears this configuration entry by storing null. Steps 17, 27 and 31 clear the same
            // key again.
            ZangiEngine.getInstance().getConfigurationService().put("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true);
        }

        if (oldVersion < 17) {
            ZangiEngine.getInstance().getConfigurationService().put("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true);
        }
        Logger.i(TAG, "PROF_ILE oldVersion = " + oldVersion);
        if (oldVersion < 18) {
            Logger.i(TAG, "PROF_ILE createUserProfileTable()");
            // The profile table is created before loadProfile runs during the upgrade. Step 19
            // calls loadProfile again.
            createUserProfileTable(db);
            db.execSQL("ALTER TABLE contacts ADD COLUMN contact_pp_uri TEXT");
            ZangiEngine.getInstance().getConfigurationService().put(AppConstants.syncDoneKey, false, true);
            ZangiEngine.getInstance().getProfileService().loadProfile(FileUtils.getCurrentUserNumber());
        }

        if (oldVersion < 19) {
            ZangiEngine.getInstance().getProfileService().loadProfile(FileUtils.getCurrentUserNumber());
            // Removes one entry from that preference file. commit writes it synchronously, before
            // the upgrade continues.
            SharedPreferences preferences = ZangiApplication.getContext().getSharedPreferences(AppConstants.hashMapFromPreferenceKey, 0);
            preferences.edit().remove(AppConstants.hashMapInPreferenceKey).commit();
        }

        if (oldVersion < 20) {
            // The -1 default matches createRecentsTable, so rows in both fresh and upgraded
            // databases start at -1.
            db.execSQL("ALTER TABLE recents ADD COLUMN call_traffic INT DEFAULT -1");
        }

        if (oldVersion < 21) {
            // The old table is renamed rather than dropped so that its rows can be read after the
            // new layout exists. Only its rows are deleted afterwards; the empty table remains,
            // matching the zibil_conversations table that onCreate builds.
            db.execSQL("ALTER TABLE conversations RENAME TO zibil_conversations;");
            createConversationTable(db);
            createGroupTable(db);
            createChatMembersTable(db);
            // createMessageTable always builds the newest message layout. A database upgraded
            // through this step already has columns that later steps add, so the isFieldExist
            // checks below skip those ALTERs instead of failing on a duplicate column. For
            // example, coming from version 20, msg_byte_data already exists when the version 30
            // step runs.
            createMessageTable(db);
            // Each message from getOldConversationMessages is inserted again through the same
            // handle, so the copy happens inside the upgrade transaction.
            for (ZangiMessage message : ZangiEngine.getInstance().getStorageService().getOldConversationMessages(db)) {
                ZangiEngine.getInstance().getStorageService().insertMessage(message, db);
            }

            db.delete("zibil_conversations", null, null);
            createMessageLinkTable(db);
            createMuteItemsTable(db);
            db.execSQL("ALTER TABLE recents ADD COLUMN call_id TEXT");
            // Copying id gives each existing call a distinct call_id before the unique index is
            // built. createRecentsTable declares the same column UNIQUE for fresh databases.
            db.execSQL("UPDATE recents SET call_id=id");
            db.execSQL("CREATE UNIQUE INDEX call_id_idx ON recents(call_id)");
        }

        if (oldVersion < 22) {
            if (!isFieldExist(db, "message", "msg_file_transfer_id")) {
                db.execSQL("ALTER TABLE message ADD COLUMN msg_file_transfer_id INT DEFAULT -1");
            }
        }

        if (oldVersion < 23) {
            if (!isFieldExist(db, "bucket", "is_for_info")) {
                db.execSQL("ALTER TABLE bucket ADD COLUMN is_for_info INT DEFAULT 0");
            }

            if (!isFieldExist(db, "bucket", "is_sticker_seen")) {
                db.execSQL("ALTER TABLE bucket ADD COLUMN is_sticker_seen INT DEFAULT 1");
            }
        }

        if (oldVersion < 24) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("c_incomplete_text", "");
            // With no WHERE clause, every conversation row gets an empty c_incomplete_text.
            db.update("t_conversation", contentValues, null, null);

            if (!isFieldExist(db, "message", "relID")) {
                db.execSQL("ALTER TABLE message ADD COLUMN relID TEXT");
            }

        }

        if (oldVersion < 25) {
            // No IF NOT EXISTS: only databases below 25 reach this, and fresh ones get the table
            // from onCreate.
            createMessageStatusTable(db);
        }
        if (oldVersion < 26) {
            if (!isFieldExist(db, "t_conversation", "c_conv_pinned")) {
                db.execSQL("ALTER TABLE t_conversation ADD COLUMN c_conv_pinned INT DEFAULT 0");
            }

            if (!isFieldExist(db, "t_conversation", "c_conv_pin_date")) {
                db.execSQL("ALTER TABLE t_conversation ADD COLUMN c_conv_pin_date BIGINT DEFAULT 0");
            }
        }
        if (oldVersion < 27) {
            // Rewrites email-style conversation ids. Step 29 runs the same migration again, and
            // the list from that second run drives deleteDuplicateConversations.
            migrateEmailConversations(db);
            ZangiEngine.getInstance().getConfigurationService().put("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true);
        }

        if (oldVersion < 28) {
            if (!isFieldExist(db, "message", "message_edit")) {
                db.execSQL("ALTER TABLE message ADD COLUMN message_edit INT DEFAULT 0");
            }
        }
        if (oldVersion < 29) {
            List<SmsConversation> items = migrateEmailConversations(db);
            deleteDuplicateConversations(db, items);
        }

        if (oldVersion < 30) {
            if (!isFieldExist(db, "message", "msg_byte_data")) {
                db.execSQL("ALTER TABLE message ADD COLUMN msg_byte_data BLOB DEFAULT NULL");
            }
        }

        if (oldVersion < 31) {
            ZangiEngine.getInstance().getConfigurationService().put("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true);
        }
        if (oldVersion < 32) {
            if (!isFieldExist(db, "message", "msg_calulation_info")) {
                db.execSQL("ALTER TABLE message ADD COLUMN msg_calulation_info INT");
            }

            if (!isFieldExist(db, "message", "reply_message_id")) {
                db.execSQL("ALTER TABLE message ADD COLUMN reply_message_id INT");
            }

            createMessageInfoTable(db);

            // Runs together with the new message_info table, once per database, because this block
            // only runs for databases below version 32.
            incrementMessageStatus(db);
        }

        if (oldVersion < 33) {
            createMessageLiveDurationTable(db);
            if (!isFieldExist(db, "message", "msg_Live_duration")) {
                db.execSQL("ALTER TABLE message ADD COLUMN msg_Live_duration INT");
            }
        }

        if (oldVersion < 34) {
            createConversationSizeTable(db);
        }

        if (oldVersion < 36) {
            if (!isFieldExist(db, "message", "need_to_download")) {
                db.execSQL("ALTER TABLE message ADD COLUMN need_to_download INT");
            }
        }

        if (oldVersion < 37) {
            if (!isFieldExist(db, "message", "table_message_aspect_ratio")) {
                db.execSQL("ALTER TABLE message ADD COLUMN table_message_aspect_ratio INT");
            }
        }

        if (oldVersion < 39) {
            if (!isFieldExist(db, "message", "table_message_image_url")) {
                db.execSQL("ALTER TABLE message ADD COLUMN table_message_image_url TEXT");
            }
        }

        if (oldVersion < 41) {
            // createGifTable already includes gif_path, gif_thumb_path and gif_height, so a table
            // built here makes the guarded ALTERs of steps 42 and 43 skip.
            createGifTable(db);
            if (!isFieldExist(db, "message", "ext")) {
                db.execSQL("ALTER TABLE message ADD COLUMN ext TEXT");
            }
        }

        if (oldVersion < 42) {
            if (!isFieldExist(db, "gif_Table", "gif_path")) {
                db.execSQL("ALTER TABLE gif_Table ADD COLUMN gif_path TEXT");
            }

            if (!isFieldExist(db, "gif_Table", "gif_thumb_path")) {
                db.execSQL("ALTER TABLE gif_Table ADD COLUMN gif_thumb_path TEXT");
            }
        }

        if (oldVersion < 43) {
            if (!isFieldExist(db, "gif_Table", "gif_height")) {
                db.execSQL("ALTER TABLE gif_Table ADD COLUMN gif_height INT");
            }
        }

        if (oldVersion < 44) {
            if (!isFieldExist(db, "numbers", "display_email")) {
                db.execSQL("ALTER TABLE numbers ADD COLUMN display_email TEXT");
            }
        }

        if (oldVersion < 45) {
            if (!isFieldExist(db, "message", "table_message_email")) {
                db.execSQL("ALTER TABLE message ADD COLUMN table_message_email TEXT");
            }
        }

        if (oldVersion < 46) {
            if (!isFieldExist(db, "recents", "email")) {
                db.execSQL("ALTER TABLE recents ADD COLUMN email TEXT");
            }
        }

        if (oldVersion < 47) {
            if (!isFieldExist(db, "t_conversation", "c_conversation_email")) {
                db.execSQL("ALTER TABLE t_conversation ADD COLUMN c_conversation_email TEXT");
            }
        }

        if (oldVersion < 48) {
            if (!isFieldExist(db, "t_chat_members", "m_chatemail")) {
                db.execSQL("ALTER TABLE t_chat_members ADD COLUMN m_chatemail TEXT");
            }
        }

        if (oldVersion < 49) {
            if (!isFieldExist(db, "t_c_size", "t_c_voice_size")) {
                db.execSQL("ALTER TABLE t_c_size ADD COLUMN t_c_voice_size INT");
            }
        }

        if (oldVersion < 50) {
            if (!isFieldExist(db, "contacts", "favorite")) {
                db.execSQL("ALTER TABLE contacts ADD COLUMN favorite INT");
            }
        }

        if (oldVersion < 51) {
            if (!isFieldExist(db, "t_conversation", "is_outgoing_sms")) {
                db.execSQL("ALTER TABLE t_conversation ADD COLUMN is_outgoing_sms INT");
            }

            if (!isFieldExist(db, "message", "table_message_is_outgoing_sms")) {
                db.execSQL("ALTER TABLE message ADD COLUMN table_message_is_outgoing_sms INT");
            }
        }

        if (oldVersion < 52) {
            // IF NOT EXISTS lets these statements meet the identical indexes that onCreate builds
            // without an error.
            db.execSQL("CREATE INDEX IF NOT EXISTS contacts_name_idx ON contacts (name)");
            db.execSQL("CREATE INDEX IF NOT EXISTS numbers_contact_id_idx ON numbers (contact_id)");
        }
    }

    /**
     * Moves every positive status up by one: 1 becomes 2 and 3 becomes 4, while 0 and negative
     * values stay as they are. A second run would shift the values again.
     */
    private void incrementMessageStatus(SQLiteDatabase db) {
        db.execSQL("UPDATE message SET status = status + 1 WHERE status>0");
    }

    /**
     * IF NOT EXISTS, so calling this from both onCreate and step 41 leaves a table that already
     * exists untouched.
     */
    private void createGifTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS gif_Table (gif_id TEXT, gif_path TEXT, gif_thumb_path TEXT, gif_time BIGINT, gif_height INT, gif_width INT );");
    }

    /**
     * Reads column names from a one-row query, so it also answers correctly for empty tables. A
     * missing table throws; that is logged and reported as false, the same as a missing column.
     * The cursor is closed in every case.
     */
    public boolean isFieldExist(SQLiteDatabase db, String table, String field) {
        boolean isExist = false;
        Cursor res = null;
        try {
            res = db.rawQuery("SELECT * from " + table + " limit 1", null);
            isExist = (res.getColumnIndex(field) != -1);
        } catch (Exception e) {
            Logger.i(TAG, "isFieldExist() e = " + e.toString());
        } finally {
            if (res != null)
                res.close();
        }
        Logger.d(TAG, "tableName = " + table + " fieldName = " + field + " isFieldExist()  = " + isExist);
        return isExist;
    }

    /**
     * SQLiteDatabase.insert reports a constraint conflict by returning -1 rather than throwing, so
     * a duplicate key leaves the existing row unchanged without reaching the catch. The catch only
     * logs any other exception.
     */
    public void insertSetting(String key, String value, SQLiteDatabase db) {
        Logger.i(TAG, "!!!!!Insert setting key=" + key + " value" + value);
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("key", key);
            contentValues.put("value", value);
            db.insert("settings", null, contentValues);
        } catch (Exception e) {
            Logger.i(TAG, "!!!!!Can't insert settings");
            Logger.i(TAG, e.getMessage());
        }
    }

    /**
     * Targets the old conversations table and must run before step 21 renames it. A failure is
     * logged, and the upgrade goes on.
     */
    public void markMessagesSeen(SQLiteDatabase db) {
        Logger.i(TAG, "!!!!!Update conversation table for seen functionality");
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("seen", 1);
            contentValues.put("seenDelivered", 1);
            db.update("conversations", contentValues, null, null);
        } catch (Exception e) {
            Logger.i(TAG, "!!!!!Can't update conversation");
            Logger.i(TAG, e.getMessage());
        }
    }

    /**
     * Rewrites conversations.info (the messages before version 21) from the old sticker names to their new identifiers. Each name is
     * updated separately, and a failure is logged and skipped. The names go inside single quotes
     * in the WHERE clause, so none may contain a quote.
     */
    public void updateOldStickerValues(SQLiteDatabase db) {
        Logger.i(TAG, "!!!!!Update old stickers to new numeric values");
        // Iteration follows alphabetical key order. The order has no effect because no new
        // identifier equals an old name, so a row rewritten by one update is never matched again
        // by a later key.
        TreeMap<String, String> info = new TreeMap<String, String>();
        info.put("yes", "1000_1000");
        info.put("zangi", "1000_1001");
        info.put("no", "1000_1002");
        info.put("sheep", "1000_1019");
        info.put("worm_apple", "1000_1008");
        info.put("scul", "1000_1024");
        info.put("cat", "1000_1023");
        info.put("cactoos", "1000_1003");
        info.put("iceman", "1000_1017");
        info.put("ok", "1000_1004");
        info.put("hahaha", "1000_1030");
        info.put("wtf", "1000_1015");
        info.put("wow", "1000_1005");
        info.put("great", "1000_1018");
        info.put("of", "1000_1010");
        info.put("crash", "1000_1033");
        info.put("hello", "1000_1012");
        info.put("bye", "1000_1014");
        info.put("thanku", "1000_1013");
        info.put("callme", "1000_1011");
        info.put("beer", "1000_1027");
        info.put("lips", "1000_1034");
        info.put("hearts", "1000_1009");
        info.put("box", "1000_1026");
        info.put("flower_stik", "1000_1016");
        info.put("clock", "1000_1029");
        info.put("cup", "1000_1028");
        for (String key : info.navigableKeySet()) {
            try {
                String value = info.get(key);
                String whereClause = "info='" + key + "'";

                ContentValues contentValues = new ContentValues();
                contentValues.put("info", value);
                db.update("conversations", contentValues, whereClause, null);
            } catch (Exception e) {
                Logger.i(TAG, "!!!!!Can't update conversation func_updateOldStickerValues");
                Logger.i(TAG, key);
            }
        }
    }

    /**
     * bucket already carries is_sticker_seen and is_for_info, so when step 12 builds it the
     * guarded ALTERs of step 23 skip. box_images has no primary key, so identical rows can repeat.
     */
    private void createBucketTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE bucket (id INTEGER PRIMARY KEY AUTOINCREMENT, key INT , title TEXT, path TEXT, downloaded INT , fake INT, show INT, sort_id INT, is_sticker_seen INT DEFAULT 1, is_for_info INT DEFAULT 0);");

        db.execSQL("CREATE TABLE bucket_images (id INTEGER PRIMARY KEY AUTOINCREMENT, bucket_id INT, title TEXT, path TEXT );");

        db.execSQL("CREATE TABLE bucket_box (id INTEGER PRIMARY KEY AUTOINCREMENT, bucket_id INT, row_count INT, column_count INT );");

        db.execSQL("CREATE TABLE box_images (box_id INT, image_id INT, x_count INT, y_count INT, x_position INT, y_position INT, file_path TEXT );");
    }

    private void createBlockedNumbersTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE blocked_numbers (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, ext_field TEXT );");
    }

    private void createUserProfileTable(SQLiteDatabase db) {
        Logger.d(TAG, "PROF_ILE createUserProfileTable()");
        db.execSQL("CREATE TABLE user_profile (id INTEGER PRIMARY KEY , first_name TEXT, last_name TEXT, photo_hash TEXT, profile_state INT, cont_extid INT );");
    }

    private void createMessageLinkTable(SQLiteDatabase db) {
        Logger.d(TAG, "createMessageLinkTable()");
        db.execSQL("CREATE TABLE table_links (table_links_msg_id TEXT , table_links_conv_jid TEXT , table_links_uri TEXT, table_links_uri_status INT DEFAULT 0 , table_links_title TEXT, table_links_description TEXT, table_links_image_name TEXT );");
    }

    private void createMessageStatusTable(SQLiteDatabase db){
        Logger.d(TAG, "createMessageStatusTable()");
        db.execSQL("CREATE TABLE t_msg_status (t_msg_status_conv_jid TEXT,t_msg_status_msg_id TEXT,t_msg_status_msg_status INT,t_msg_status_time INT,t_msg_status_user_id TEXT );");
    }

    private void createMessageTable(SQLiteDatabase db) {
        // relID is not in this layout; onCreate and step 24 add it after the table exists.
        db.execSQL("CREATE TABLE message (message_id INTEGER PRIMARY KEY AUTOINCREMENT,msgId TEXT,date INT,chatWith TEXT,msgFrom TEXT,msgTo TEXT,message_msg TEXT,extra TEXT,info TEXT,type INT,message_edit INT DEFAULT 0,file_size INT,file_duration INT,isUnread INT,status INT,isIncoming INT,isGroup INT,isDelivered INT,seen INT,seenDelivered INT, conv_id BIGINT, msg_file_transfer_id INT DEFAULT -1, msg_byte_data BLOB DEFAULT NULL, msg_calulation_info INT, msg_Live_duration INT, reply_message_id INT, ext TEXT, need_to_download INT DEFAULT 0, table_message_aspect_ratio INT, table_message_image_url TEXT, table_message_is_outgoing_sms INT DEFAULT 0, table_message_email TEXT,UNIQUE (msgId) );");
    }

    private void createMessageInfoTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE message_info (messageInfo_id INTEGER PRIMARY KEY AUTOINCREMENT,zangiMessageInfo_hasLink INT DEFAULT -1,zangiMessage_id TEXT,zangiMessageInfo_width INT DEFAULT -1,zangimessageInfo_lWidth INT DEFAULT -1,zangiMessageInfo_hasSmile INT DEFAULT -1);");
    }

    private void createMessageLiveDurationTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE message_live_duration (message_live_duration_id INTEGER PRIMARY KEY AUTOINCREMENT,message_live_duration_msg_id TEXT,message_live_duration_time INT DEFAULT 0);");
    }

    private void createConversationSizeTable(SQLiteDatabase db) {
        // t_c_voice_size is included, so a table built at step 34 makes the step 49 check skip the
        // ALTER.
        db.execSQL("CREATE TABLE t_c_size (t_c_size_field_id INTEGER PRIMARY KEY AUTOINCREMENT,t_c_size_jid TEXT,t_c_images_size INT DEFAULT 0,t_c_videos_size INT DEFAULT 0,t_c_files_size INT DEFAULT 0,t_c_voice_size INT DEFAULT 0);");
    }

    private void createConversationTable(SQLiteDatabase db) {
        // c_conversation_email, c_conv_pinned, is_outgoing_sms and c_conv_pin_date are already
        // here, so a table built at step 21 makes the guarded ALTERs of steps 26, 47 and 51 skip.
        db.execSQL("CREATE TABLE t_conversation (c_conversation_id INTEGER PRIMARY KEY AUTOINCREMENT, c_background TEXT, c_incomplete_text TEXT, c_last_message_id BIGINT,c_last_update_date BIGINT,c_conversation_jid TEXT,c_conversation_email TEXT,c_conv_pinned INT DEFAULT 0,is_outgoing_sms INT DEFAULT 0,c_conv_pin_date BIGINT,c_group_id BIGINT);");
    }

    private void createChatMembersTable(SQLiteDatabase db) {
        // m_chatemail is included, so step 48 only adds it to tables that lack it.
        db.execSQL("CREATE TABLE t_chat_members (m_id INTEGER PRIMARY KEY AUTOINCREMENT, m_chatjid TEXT, m_chatemail TEXT, m_member_group_id BIGINT, m_member_chat_uid TEXT,m_memberrole INT,m_memberjid TEXT);");
    }

    private void createGroupTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE t_group (g_group_id INTEGER PRIMARY KEY AUTOINCREMENT, g_name TEXT, g_uid TEXT, g_state INT, g_status TEXT, g_members TEXT, g_avatar TEXT, g_type INT);");
    }

    private void createContactsTable(SQLiteDatabase db) {
        // Has no primary key, and id is a plain INT, so rows with the same id are possible.
        // favorite, zangi and contact_pp_uri are already here, unlike tables from before those
        // steps.
        db.execSQL("CREATE TABLE IF NOT EXISTS contacts (id INT, extId INT, name TEXT, firstName TEXT, lastName TEXT, name_prefix TEXT, name_suffix TEXT, name_middle TEXT, modifyDate INT ,status INT, contact_pp_uri TEXT, zangi INT, favorite INT, version INT);");
    }

    private void createNumbersTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE numbers (id INTEGER PRIMARY KEY AUTOINCREMENT, display_number TEXT, display_email TEXT, e164number TEXT, label TEXT, contact_id INT, is_zangi INT, is_favorite INT);");
    }

    private void createRecentsTable(SQLiteDatabase db) {
        // email, call_traffic and call_id are part of the fresh layout, matching what steps 20, 21
        // and 46 add.
        db.execSQL("CREATE TABLE recents (id INTEGER PRIMARY KEY AUTOINCREMENT, status INT, startTime BIGINT, endTime BIGINT, e164number TEXT, number TEXT, email TEXT, call_traffic INT DEFAULT -1, call_id TEXT UNIQUE);");
    }

    private void createMuteItemsTable(SQLiteDatabase db) {
        // mute_item_strid is UNIQUE, so a second mute entry with the same string id is rejected.
        db.execSQL("CREATE TABLE mute_items (mute_id INTEGER PRIMARY KEY AUTOINCREMENT, mute_item_strid TEXT UNIQUE, mute_item_convid INT, mute_item_znumid INT, mute_type INT, mute_time INT, mute_delta INT);");
    }

    @Override
    public synchronized void close() {
        super.close();
        instance = null;
    }

    /**
     * Handles conversations whose jid contains "@". It normalizes the jid, writes it to every
     * message (incoming ones get it as chat and sender, outgoing ones as chat and recipient), then
     * updates the conversation and collects it. Any exception, including a null jid, ends the
     * loop; it is logged, and the conversations collected so far are returned.
     */
    private List<SmsConversation> migrateEmailConversations(SQLiteDatabase db){
        List<SmsConversation> items = new ArrayList<>();
        try {
            List<SmsConversation> conversations = ZangiEngine.getInstance().getStorageService().getConversations(db);
            for (SmsConversation conversation : conversations) {
                String name = conversation.getConversationJid();
                if (name.contains("@")) {
                    List<ZangiMessage> oldMessages = ZangiEngine.getInstance().getStorageService().getConversationMessages(conversation.getConversationId(), db);
                    String email = PhoneNumberUtils.normalizeJid(name);
                    for (ZangiMessage msg : oldMessages) {
                        if (msg.isIncoming()) {
                            msg.setChat(email);
                            msg.setFrom(email);
                        } else {
                            msg.setChat(email);
                            msg.setTo(email);
                        }
                        ZangiEngine.getInstance().getStorageService().updateMessage(msg, db);
                    }
                    conversation.setConversationJid(email);
                    ZangiEngine.getInstance().getStorageService().updateConversation(conversation, db);
                    items.add(conversation);
                }
            }
        } catch (Exception e) {
            Logger.i(TAG, e.getMessage());
            Logger.i(TAG, e.toString());
        }
        return items;
    }

    /**
     * For each migrated conversation, looks up every conversation id that now shares its jid. When
     * two or more come back, only the first one's row is deleted: with ids [4, 9], row 4 goes and
     * 9 stays. An exception is logged and ends the loop.
     */
    private void deleteDuplicateConversations(SQLiteDatabase db, List<SmsConversation> items){
        try {
            for (SmsConversation conversation : items){
                List oldIds = ZangiEngine.getInstance().getStorageService().getConversationIds(conversation.getConversationJid(), db);
                if (oldIds.size() > 1){
                    db.delete("t_conversation", "c_conversation_id = '" + oldIds.get(0) + "'", null);
                }
            }
        } catch (Exception e) {
            Logger.i(TAG, e.getMessage());
        }
    }
}
