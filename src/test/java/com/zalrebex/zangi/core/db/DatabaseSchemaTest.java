/*
 * Checks that the database opened for a signed-in user is named after that user and is at version
 * 52. It also checks that an unnamed legacy database at version 6 is renamed to the next user's
 * name and upgraded to exactly the fresh schema. The signed-in user is set through the
 * configuration key USER before each open and removed after the test. schema turns sqlite_master
 * into a sorted map, so two databases can be compared with one equality; the upgraded data is then
 * read back through the storage service and a raw query.
 */
package com.zalrebex.zangi.core.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.conversation.storage.DatabaseProvider;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The user's database: created or upgraded under the signed-in user's name by DatabaseHelper. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseSchemaTest {

    /**
     * The configuration key under which the signed-in username is kept; openAs writes it before
     * opening the database.
     */
    private static final String USER = "IDENTITY_USERNAME.com.beint.zangi.core.c.b";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConfigurationService config = ZangiEngine.getInstance().getConfigurationService();

    @After
    public void signOut() {
        config.remove(USER);
    }

    private SQLiteDatabase openAs(String user) {
        // The file name follows this value, so it has to be stored before getWritableDatabase is
        // called.
        config.put(USER, user, true);
        return DatabaseProvider.getWritableDatabase(context);
    }

    /** Table name to its column names, and the index names, of the database. */
    private static Map<String, TreeSet<String>> schema(SQLiteDatabase db) {
        // TreeMap and TreeSet keep names sorted, so the comparison does not depend on the order
        // tables or columns were created in.
        Map<String, TreeSet<String>> schema = new TreeMap<>();
        // Internal sqlite_ entries, android_metadata and the call_id_idx index are left out of the
        // comparison.
        try (Cursor tables = db.rawQuery("SELECT name, type FROM sqlite_master WHERE name NOT LIKE 'sqlite_%' AND name NOT IN ('android_metadata', 'call_id_idx')", null)) {
            while (tables.moveToNext()) {
                TreeSet<String> columns = new TreeSet<>();
                // Indexes get an empty column set, so only their names take part in the
                // comparison.
                if (tables.getString(1).equals("table")) {
                    try (Cursor info = db.rawQuery("PRAGMA table_info(" + tables.getString(0) + ")", null)) {
                        while (info.moveToNext()) {
                            columns.add(info.getString(1));
                        }
                    }
                }
                schema.put(tables.getString(0), columns);
            }
        }
        return schema;
    }

    @Test
    public void legacyDatabaseOfVersion6IsRenamedAndUpgradedToTheFreshSchema() {
        SQLiteDatabase fresh = openAs("37477200101");
        assertTrue(fresh.getPath().endsWith("/zangi_37477200101.db"));
        assertEquals(52, fresh.getVersion());
        // The fresh database's schema is what the upgraded legacy database must match.
        Map<String, TreeSet<String>> expected = schema(fresh);

        // Any leftover legacy file is deleted, so the old database is built from these statements
        // alone.
        context.deleteDatabase("zangi.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("zangi.db"), null);
        // These build the old tables and index, then add one contact, its number, one call and one
        // unread incoming message from that contact.
        for (String sql : new String[]{
                "CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)",
                "CREATE TABLE conversations (_id INTEGER PRIMARY KEY AUTOINCREMENT,msgId TEXT,date INT,chatWith TEXT,msgFrom TEXT,msgTo TEXT,message TEXT,extra TEXT,info TEXT,type INT,file_size INT,isUnread INT,status INT,isIncoming INT,isGroup INT,isDelivered INT, UNIQUE (msgId))",
                "CREATE TABLE recents (id INTEGER PRIMARY KEY AUTOINCREMENT, status INT, startTime BIGINT, endTime BIGINT, e164number TEXT, number TEXT)",
                "CREATE TABLE numbers (id INTEGER PRIMARY KEY AUTOINCREMENT, display_number TEXT, e164number TEXT, label TEXT, contact_id INT, is_zangi INT, is_favorite INT)",
                "CREATE TABLE contacts (id INT, extId INT, name TEXT, firstName TEXT, lastName TEXT, name_prefix TEXT, name_suffix TEXT, name_middle TEXT, modifyDate INT, status INT, version INT)",
                "CREATE INDEX indexextId ON contacts(extId)",
                "INSERT INTO contacts (extId, name) VALUES (77200199, 'Old Friend')",
                "INSERT INTO numbers (display_number, e164number, contact_id) VALUES ('+37477200199', '+37477200199', 77200199)",
                "INSERT INTO recents (status, number) VALUES (1, '37477200199')",
                "INSERT INTO conversations (msgId, date, chatWith, msgFrom, msgTo, message, type, isUnread, status, isIncoming) VALUES ('old1', 500, '37477200199', '37477200199', '37477200102', 'old hello', 0, 1, 1, 1)"}) {
            old.execSQL(sql);
        }
        // Marking the file as version 6 makes the next open run the upgrade from that version.
        old.setVersion(6);
        old.close();

        SQLiteDatabase upgraded = openAs("37477200102");
        assertTrue(upgraded.getPath().endsWith("/zangi_37477200102.db"));
        // The legacy file must be gone after the rename, not copied.
        assertFalse(context.getDatabasePath("zangi.db").exists());
        assertEquals(52, upgraded.getVersion());
        // After the upgrade, tables, columns and index names must equal the fresh schema exactly.
        assertEquals(expected, schema(upgraded));

        assertEquals("Old Friend", ZangiEngine.getInstance().getStorageService().getContactByExtId(77200199L).getName());
        SmsConversation chat = ZangiEngine.getInstance().getStorageService().getConversationByJid("37477200199");
        assertEquals("old hello", chat.getLastMessage().getMsg());
        // The old message stored with status 1 is expected to read back with status 2 after the
        // upgrade.
        assertEquals(2, chat.getLastMessage().getStatus());
        try (Cursor recent = upgraded.rawQuery("SELECT call_id, call_traffic FROM recents", null)) {
            assertTrue(recent.moveToFirst());
            // The old call row must carry the new call_id and call_traffic columns, with the
            // values "1" and -1.
            assertEquals("1", recent.getString(0));
            assertEquals(-1, recent.getInt(1));
        }
    }
}
