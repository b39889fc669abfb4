/*
 * Stores and loads chat conversations in the t_conversation table through Android SQLite. The read
 * methods join each conversation row to its group, its last message and matching mute rows, then
 * build an SmsConversation from the row. They fill in display name, number and date through
 * fillGroupInfo or fillContactInfo, and add group members from GroupDao and the mute item from
 * ItemDao. Methods ending in WithDb work on a database the caller passes in, while the rest fetch
 * one from DatabaseProvider. Failures are caught and logged, and the caller gets null, an empty
 * list or false instead of an exception.
 */
package com.zalrebex.zangi.core.conversation.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.core.common.NumberUtils;
import com.zalrebex.zangi.core.common.PhoneNumberUtils;
import com.zalrebex.zangi.core.model.contact.ContactInfo;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConversationDao {

    private static final String LOG_TAG = "ConversationDao";

    /**
     * Kept so that each call can ask DatabaseProvider for a readable or writable database, rather
     * than holding one open database.
     */
    private Context context;
    /**
     * Used only to resolve a conversation's group by id or by jid while getting or creating
     * conversations.
     */
    private ConversationDbHelper dbHelper;
    /**
     * Supplies the mute item that the list and single-conversation loaders attach by jid after the
     * SQL join.
     */
    private ItemDao itemDao;

    /**
     * Supplies member lists for group conversations, in one extra query per group conversation
     * loaded.
     */
    private GroupDao groupDao;

    /**
     * Projection used by getOrCreateConversationWithDb. It reads only conversation columns, so the
     * conversations built from it carry no joined group, message or mute data.
     */
    public final String[] columns = {"c_conversation_id", "c_incomplete_text", "c_background", "c_last_message_id", "c_last_update_date",
            "c_group_id", "c_conv_pinned", "c_conv_pin_date", "is_outgoing_sms", "c_conversation_jid", "c_conversation_email"};

    public ConversationDao(Context context) {
        this.context = context;
        dbHelper = new ConversationDbHelper(context);
        itemDao = new ItemDao(context);
        groupDao = new GroupDao(context);
    }

    /** Lookup and insert run under one lock for every instance, so a jid gets one conversation. */
    public SmsConversation getOrCreateConversation(String jid, String email, boolean isGroup) {
        synchronized (ConversationDao.class) {
            return getOrCreateConversationLocked(jid, email, isGroup);
        }
    }

    /**
     * Must run while the class lock is held. Otherwise two threads could both find no row for the
     * same jid and both insert one.
     */
    private SmsConversation getOrCreateConversationLocked(String jid, String email, boolean isGroup) {
        SmsConversation result = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseProvider.getReadableDatabase(context);
            if (database == null) {
                return null;
            }
            // The newest row comes first, so when several rows share a jid the most recently
            // updated one is used.
            String query = "SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id LEFT OUTER JOIN message ON c_last_message_id = message_id WHERE c_conversation_jid = ? ORDER BY c_last_update_date DESC ";
            // String.valueOf turns a null jid into the text "null", so no null is ever bound as a
            // query argument.
            cursor = database.rawQuery(query, new String[]{String.valueOf(jid)});
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                // The loop body always breaks after the first row. It only builds the conversation
                // from that row and resolves its group if a group id is set.
                do {
                    result = new SmsConversation(cursor);
                    if (result.getGroupId() != null) {
                        result.setGroup(dbHelper.getGroupById(result.getGroupId()));
                    }
                    break;
                } while (cursor.moveToNext());
            } else {
                // No row matched, so a new conversation with empty draft text is created and
                // inserted here. insertConversation gives it its database id.
                SmsConversation conversation = new SmsConversation();
                result = conversation;
                conversation.setJid(jid);
                conversation.setEmail(email);
                conversation.setIncompleteText("");
                // insertConversation logs and swallows its own errors, so the new object is
                // returned even if the insert failed.
                insertConversation(conversation, isGroup);
            }
        } catch (Exception e) {
            // Any exception leaves result as it was at that point. That is null if the error came
            // before a row was read or a new object was made.
            Logger.error(LOG_TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Does the same get-or-create step on the caller's database, but without the class lock,
     * without the joins and without ORDER BY. Which row comes first when a jid has duplicates is
     * therefore up to SQLite. A null database returns null at once.
     */
    public SmsConversation getOrCreateConversationWithDb(String jid, boolean isGroup, SQLiteDatabase database) {
        SmsConversation conversation = null;
        Cursor cursor = null;
        if (database != null) {
            try {
                String query = "(c_conversation_jid = ?)";
                cursor = database.query("t_conversation", columns, query, new String[]{String.valueOf(jid)}, null, null, null);
                if (cursor == null) {
                    return null;
                }
                if (cursor.moveToFirst()) {
                    do {
                        conversation = new SmsConversation(cursor);
                        if (conversation.getGroupId() != null) {
                            conversation.setGroup(dbHelper.getGroupById(conversation.getGroupId()));
                        }
                        break;
                    } while (cursor.moveToNext());
                } else {
                    // Unlike getOrCreateConversation, no email is set here, so the inserted row's
                    // c_conversation_email comes from a null getter value or from the model's
                    // default.
                    conversation = new SmsConversation();
                    conversation.setJid(jid);
                    conversation.setIncompleteText("");
                    insertConversationWithDb(conversation, isGroup, database);
                }
            } catch (Exception e) {
                Logger.error(LOG_TAG, e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return conversation;
    }

    /**
     * This instance's lock is held only for this insert. In getOrCreateConversation, the lookup
     * and this insert also run under the lock shared by all instances.
     */
    public synchronized void insertConversation(SmsConversation conversation, boolean isGroup) {
        if (conversation == null) {
            return;
        }
        try {
            SQLiteDatabase database = DatabaseProvider.getWritableDatabase(context);
            // For a group, the group is looked up by the conversation's jid and its id is copied
            // into c_group_id. If the lookup yields null, the call on it throws, the catch logs
            // it, and no row is inserted.
            if (isGroup) {
                conversation.setGroup(dbHelper.getGroupByJid(conversation.getJid()));
                conversation.setGroupId(conversation.getGroup().getId());
            }
            // SQLiteDatabase.insert returns -1 when the insert fails. That value is then stored as
            // the conversation id.
            long id = database.insert("t_conversation", null, toContentValues(conversation));
            conversation.setId(id);
            Logger.debug("DB_INSERT_ID", "CONVERSATION_INSERT_ID" + id);
        } catch (Exception e) {
            Logger.error(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Does the same as insertConversation, but on the caller's database, so it can take part in
     * that caller's transaction.
     */
    public synchronized void insertConversationWithDb(SmsConversation conversation, boolean isGroup, SQLiteDatabase database) {
        if (conversation == null) {
            return;
        }
        try {
            if (isGroup) {
                conversation.setGroup(dbHelper.getGroupByJid(conversation.getJid()));
                conversation.setGroupId(conversation.getGroup().getId());
            }
            long id = database.insert("t_conversation", null, toContentValues(conversation));
            conversation.setId(id);
            Logger.debug("DB_INSERT_ID", "CONVERSATION_INSERT_ID" + id);
        } catch (Exception e) {
            Logger.error(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Builds the values for a new row. It leaves out c_conversation_id, so SQLite assigns the key.
     * It also leaves out c_conv_pinned and c_conv_pin_date, so a new row starts with the table's
     * defaults for those columns.
     */
    private ContentValues toContentValues(SmsConversation conversation) {
        ContentValues values = new ContentValues();
        values.put("c_incomplete_text", conversation.getIncompleteText());
        values.put("c_background", conversation.getBackground());
        values.put("c_last_message_id", conversation.getLastMessageId());
        values.put("c_last_update_date", conversation.getLastUpdateDate());
        values.put("c_group_id", conversation.getGroupId());
        values.put("c_conversation_jid", conversation.getJid());
        values.put("c_conversation_email", conversation.getEmail());
        // Stored as 1 or 0 because SQLite has no boolean type. getOrCreate later reads it back
        // through the SmsConversation cursor constructor.
        values.put("is_outgoing_sms", conversation.isOutgoingSms() ? 1 : 0);
        return values;
    }

    /**
     * Rewrites every stored column of the row that matches the conversation's id, including pin
     * state and pin date. It returns false only when an exception is thrown, not when no row
     * matched.
     */
    public boolean updateConversation(SmsConversation conversation) {
        if (conversation == null) {
            return false;
        }
        try {
            SQLiteDatabase database = DatabaseProvider.getWritableDatabase(context);

            ContentValues values = new ContentValues();
            values.put("c_incomplete_text", conversation.getIncompleteText());
            values.put("c_background", conversation.getBackground());
            values.put("c_last_message_id", conversation.getLastMessageId());
            values.put("c_last_update_date", conversation.getLastUpdateDate());
            values.put("c_group_id", conversation.getGroupId());
            values.put("c_conversation_jid", conversation.getJid());
            values.put("c_conversation_email", conversation.getEmail());
            values.put("c_conv_pinned", conversation.isPinned());
            values.put("c_conv_pin_date", conversation.getPinDate());
            values.put("is_outgoing_sms", conversation.isOutgoingSms() ? 1 : 0);
            // The id is put inside quotes in the WHERE clause. SQLite compares the integer key
            // column against the text '42' by converting it, so conversation 42 still matches.
            database.update("t_conversation", values, "c_conversation_id='" +
                            conversation.getId() + "'", null
            );
        } catch (Exception x) {
            Logger.error(LOG_TAG, x.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Changes only the draft text of conversation id, leaving the other columns as they are. It
     * returns true whenever the update call does not throw.
     */
    public boolean updateIncompleteText(long id, String text) {
        boolean result = false;
        try {
            SQLiteDatabase database = DatabaseProvider.getWritableDatabase(context);
            ContentValues v = new ContentValues();
            v.put("c_incomplete_text", text);
            database.update(
                    "t_conversation",
                    v,
                    "c_conversation_id='" + id + "'",
                    null
            );
            result = true;
        } catch (Exception x) {
            Logger.error(LOG_TAG, x.getMessage());
        }
        return result;
    }

    /**
     * Updates the object first, setting the pin flag and stamping the current time as the pin
     * date, then writes the same two values to the row. The stamp is taken for both pin and unpin,
     * so after unpinning the pin date is the unpin time.
     */
    public boolean updatePinned(SmsConversation conversation, boolean pinned) {
        boolean result = false;
        if (conversation == null) {
            return false;
        }
        conversation.setPinned(pinned);
        conversation.setPinDate(System.currentTimeMillis());
        try {
            SQLiteDatabase database = DatabaseProvider.getWritableDatabase(context);
            ContentValues v = new ContentValues();
            v.put("c_conv_pinned", pinned ? 1 : 0);
            v.put("c_conv_pin_date", conversation.getPinDate());
            database.update(
                    "t_conversation",
                    v,
                    "c_conversation_id='" + conversation.getId() + "'",
                    null
            );
            // Returns true as soon as the update call finishes, whatever the number of rows
            // changed. Only an exception falls through to the false result.
            return true;
        } catch (Exception x) {
            Logger.error(LOG_TAG, x.getMessage());
        }
        return result;
    }

    /**
     * Writes the same columns as updateConversation, except pin state, pin date and
     * is_outgoing_sms. Those keep their stored values. A null conversation throws inside the try
     * block and is only logged.
     */
    public void updateConversationWithDb(SmsConversation conversation, SQLiteDatabase database) {
        try {
            ContentValues values = new ContentValues();
            values.put("c_incomplete_text", conversation.getIncompleteText());
            values.put("c_background", conversation.getBackground());
            values.put("c_last_message_id", conversation.getLastMessageId());
            values.put("c_last_update_date", conversation.getLastUpdateDate());
            values.put("c_group_id", conversation.getGroupId());
            values.put("c_conversation_jid", conversation.getJid());
            values.put("c_conversation_email", conversation.getEmail());
            database.update("t_conversation", values, "c_conversation_id='" + conversation.getId() + "'", null);
        } catch (Exception x) {
            Logger.error(LOG_TAG, x.getMessage());
        }
    }

    /**
     * Clears every row of t_conversation and leaves the joined group, message and mute tables
     * untouched. A null database is skipped without error.
     */
    public void deleteAllConversations() {
        try {
            SQLiteDatabase database = DatabaseProvider.getWritableDatabase(context);
            if (database != null) {
                database.delete("t_conversation", null, null);
            }
        } catch (Exception x) {
            Logger.error(LOG_TAG, x.getMessage());
        }
    }

    /**
     * Returns one entry per conversation row in no set order. A jid stored on several rows appears
     * several times, and a row whose jid column is NULL gives a null entry.
     */
    public List<String> getAllJids() {
        List<String> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseProvider.getReadableDatabase(context);
            if (database == null) {
                return list;
            }
            cursor = database.query("t_conversation", new String[]{"c_conversation_jid"}, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String jid = cursor.getString(cursor.getColumnIndex("c_conversation_jid"));
                    list.add(jid);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Builds the full conversation list, newest update first, with last message, contact info,
     * group members and mute item filled in. It returns an empty list if the database is missing
     * or any step throws.
     */
    public List<SmsConversation> getAllConversations() {
        List<SmsConversation> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseProvider.getReadableDatabase(context);
            if (database == null) {
                return list;
            }
            String countryCode = PhoneNumberUtils.getCountryCode();
            // The mute join matches by prefix. A conversation jid "123@host" joins every mute row
            // whose mute_item_strid starts it, such as "123" or "12", so one conversation can come
            // back on several rows.
            cursor = database.rawQuery("SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id LEFT OUTER JOIN message ON c_last_message_id = message_id LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%'  ORDER BY c_last_update_date DESC ", null);
            Set<Long> seenIds = new HashSet<>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    SmsConversation conversation = new SmsConversation(cursor);
                    // Keeps only the first row seen for each conversation id, dropping the repeats
                    // the mute prefix join creates. Because rows are sorted by update date, the
                    // list order is unchanged.
                    if (!seenIds.add(conversation.getId())) {
                        continue;
                    }
                    // The message and contact are read from the same joined row. For a
                    // conversation without a matching message row, the message columns are NULL.
                    ZangiMessage message = new ZangiMessage(cursor);
                    ContactInfo info = new ContactInfo(cursor);
                    conversation.setContactInfo(info);
                    conversation.setLastMessage(message);
                    if (conversation.getGroup() != null) {
                        // A group conversation gets its members from GroupDao, one query per group
                        // conversation in the list.
                        conversation.getGroup().setMembers(groupDao.getMembersByGroupId(conversation.getGroupId()));
                        fillGroupInfo(conversation, countryCode, message);
                    } else {
                        fillContactInfo(conversation, countryCode, message);
                    }
                    // The mute item is fetched again through ItemDao by jid, apart from the mute
                    // columns the SQL join put on the row.
                    conversation.setMuteItem(itemDao.getMuteItemByJid(conversation.getJid()));
                    list.add(conversation);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Runs the same query and de-duplication as getAllConversations, but keeps only the
     * conversations whose row produced a group. These are filled through fillGroupInfo, and mute
     * items are not attached.
     */
    public List<SmsConversation> getGroupConversations() {
        List<SmsConversation> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseProvider.getReadableDatabase(context);
            if (database == null) {
                return list;
            }
            String countryCode = PhoneNumberUtils.getCountryCode();
            cursor = database.rawQuery("SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id LEFT OUTER JOIN message ON c_last_message_id = message_id LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%'  ORDER BY c_last_update_date DESC ", null);
            Set<Long> seenIds = new HashSet<>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    SmsConversation conversation = new SmsConversation(cursor);
                    if (!seenIds.add(conversation.getId())) {
                        continue;
                    }
                    ZangiMessage message = new ZangiMessage(cursor);
                    ContactInfo info = new ContactInfo(cursor);
                    conversation.setContactInfo(info);
                    conversation.setLastMessage(message);
                    if (conversation.getGroup() != null) {
                        conversation.getGroup().setMembers(groupDao.getMembersByGroupId(conversation.getGroupId()));
                        fillGroupInfo(conversation, countryCode, message);
                        list.add(conversation);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Sets the display fields of a one-to-one conversation: the message's email as the display
     * name, the number taken from the jid as the display number, and the message time as the date.
     */
    private void fillContactInfo(SmsConversation conversation, String countryCode, ZangiMessage message) {

        String str = PhoneNumberUtils.getNumberFromJid(conversation.getJid());
        // A number part that parses as a long gets a plus sign, so "37455123456" is shown as
        // "+37455123456". A part that parses to -1 is treated the same as text that is not a
        // number.
        if (NumberUtils.parseLong(str, -1L) != -1 && str != null && !str.contains("flow")) {
            str = "+" + str;
        } else if (str != null && str.equalsIgnoreCase("flow")) {
            str = "Flow";
            conversation.setFlow(true);
        }

        String email = message.getEmail();
        conversation.setDisplayName(email);
        conversation.setDisplayNumber(str);
        // Uses the time of the last message from the join as the conversation date.
        conversation.setDate(new Date(message.getTime()));
    }

    /**
     * Applies the same number formatting as fillContactInfo, but takes the display name from the
     * group and sets the contact id to -1 because no single contact stands behind a group.
     */
    private void fillGroupInfo(SmsConversation conversation, String countryCode, ZangiMessage message) {

        String str = PhoneNumberUtils.getNumberFromJid(conversation.getJid());
        if (NumberUtils.parseLong(str, -1L) != -1 && str != null && !str.contains("flow")) {
            str = "+" + str;
        } else if (str != null && str.equalsIgnoreCase("flow")) {
            str = "Flow";
            conversation.setFlow(true);
        }

        String groupName = conversation.getGroup().getName();
        conversation.setContactId(-1L);
        conversation.setDisplayName(groupName);
        conversation.setDisplayNumber(str);
        conversation.setDate(new Date(message.getTime()));
    }

    /**
     * The INNER JOINs return only conversations that have both a group row and a last-message row.
     * One-to-one chats, and groups with no last message, are left out.
     */
    public List<SmsConversation> getJoinedConversations() {
        List<SmsConversation> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseProvider.getReadableDatabase(context);
            if (database == null) {
                return list;
            }
            String countryCode = PhoneNumberUtils.getCountryCode();
            // There is no mute join here, so each conversation comes back on one row and no
            // de-duplication is needed. Contact info and mute items are not attached either.
            String query = "SELECT * FROM t_conversation INNER JOIN t_group ON c_group_id = g_group_id INNER JOIN message ON c_last_message_id = message_id ORDER BY c_last_update_date DESC";
            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    SmsConversation conversation = new SmsConversation(cursor);
                    ZangiMessage message = new ZangiMessage(cursor);
                    conversation.setLastMessage(message);
                    if (conversation.getGroup() != null) {
                        conversation.getGroup().setMembers(groupDao.getMembersByGroupId(conversation.getGroupId()));
                        fillGroupInfo(conversation, countryCode, message);
                    } else {
                        fillContactInfo(conversation, countryCode, message);
                    }
                    list.add(conversation);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Deletes every conversation row with this jid, including duplicates. A null jid returns
     * before any database access.
     */
    public void deleteConversationByJid(String jid) {
        if (jid == null) {
            return;
        }
        try {
            SQLiteDatabase database = DatabaseProvider.getWritableDatabase(context);
            if (database != null) {
                String conditions = "c_conversation_jid = ?";
                database.delete("t_conversation", conditions, new String[]{jid});
            }
        } catch (Exception x) {
            Logger.error(LOG_TAG, x.getMessage());
        }
    }

    /**
     * Loads one conversation with all its joined data, or returns null when no row matches. The
     * loop keeps going through all rows, so with several matching rows (from the mute prefix join
     * or duplicate jids) the result is built from the last row.
     */
    public SmsConversation getConversationByJid(String jid) {
        SmsConversation result = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseProvider.getReadableDatabase(context);
            if (database == null) {
                return null;
            }
            String countryCode = PhoneNumberUtils.getCountryCode();
            // The mute join comes before the message join here, unlike the list query. The
            // selected columns are the same, because SELECT * takes all of them either way.
            String query = "SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%'  LEFT OUTER JOIN message ON c_last_message_id = message_id WHERE c_conversation_jid = ?";
            cursor = database.rawQuery(query, new String[]{String.valueOf(jid)});

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    result = new SmsConversation(cursor);
                    ZangiMessage message = new ZangiMessage(cursor);
                    result.setLastMessage(message);
                    ContactInfo info = new ContactInfo(cursor);
                    result.setContactInfo(info);
                    if (result.getGroup() != null) {
                        result.getGroup().setMembers(groupDao.getMembersByGroupId(result.getGroupId()));
                        fillGroupInfo(result, countryCode, message);
                    } else {
                        fillContactInfo(result, countryCode, message);
                    }
                    // The mute item is looked up with the jid passed in rather than the one read
                    // from the row. The two are the same here because the WHERE clause matches on
                    // it.
                    result.setMuteItem(itemDao.getMuteItemByJid(jid));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Does the same as getConversationByJid, but matches on the primary key. The id is added
     * straight into the SQL text, so a null id gives the condition "= null", which matches no row
     * and returns null.
     */
    public SmsConversation getConversationById(Long id) {
        SmsConversation result = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseProvider.getReadableDatabase(context);
            if (database == null) {
                return null;
            }
            String countryCode = PhoneNumberUtils.getCountryCode();
            String query = "SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%'  LEFT OUTER JOIN message ON c_last_message_id = message_id WHERE c_conversation_id =" + id;
            cursor = database.rawQuery(query, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    result = new SmsConversation(cursor);
                    ZangiMessage message = new ZangiMessage(cursor);
                    result.setLastMessage(message);
                    ContactInfo info = new ContactInfo(cursor);
                    result.setContactInfo(info);
                    if (result.getGroup() != null) {
                        result.getGroup().setMembers(groupDao.getMembersByGroupId(result.getGroupId()));
                        fillGroupInfo(result, countryCode, message);
                    } else {
                        fillContactInfo(result, countryCode, message);
                    }
                    result.setMuteItem(itemDao.getMuteItemByJid(result.getJid()));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Does the same as getAllConversations, including the prefix mute join and the
     * first-row-per-id de-duplication, but reads through the caller's database. Member and mute
     * lookups still go through GroupDao and ItemDao.
     */
    public List<SmsConversation> getAllConversationsWithDb(SQLiteDatabase database) {
        List<SmsConversation> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            if (database == null) {
                return list;
            }
            String countryCode = PhoneNumberUtils.getCountryCode();
            cursor = database.rawQuery("SELECT * FROM t_conversation LEFT OUTER JOIN t_group ON c_group_id = g_group_id LEFT OUTER JOIN message ON c_last_message_id = message_id LEFT OUTER JOIN mute_items ON c_conversation_jid like mute_item_strid || '%'  ORDER BY c_last_update_date DESC ", null);
            Set<Long> seenIds = new HashSet<>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    SmsConversation conversation = new SmsConversation(cursor);
                    if (!seenIds.add(conversation.getId())) {
                        continue;
                    }
                    ZangiMessage message = new ZangiMessage(cursor);
                    ContactInfo info = new ContactInfo(cursor);
                    conversation.setContactInfo(info);
                    conversation.setLastMessage(message);
                    if (conversation.getGroup() != null) {
                        conversation.getGroup().setMembers(groupDao.getMembersByGroupId(conversation.getGroupId()));
                        fillGroupInfo(conversation, countryCode, message);
                    } else {
                        fillContactInfo(conversation, countryCode, message);
                    }
                    conversation.setMuteItem(itemDao.getMuteItemByJid(conversation.getJid()));
                    list.add(conversation);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Writes the same full column set as updateConversation, pin fields included, on the caller's
     * database. It returns true for any non-null conversation: an exception during the update is
     * only logged.
     */
    public boolean updateConversationPinnedWithDb(SmsConversation conversation, SQLiteDatabase database) {
        if (conversation == null) {
            return false;
        }
        try {

            ContentValues values = new ContentValues();
            values.put("c_incomplete_text", conversation.getIncompleteText());
            values.put("c_background", conversation.getBackground());
            values.put("c_last_message_id", conversation.getLastMessageId());
            values.put("c_last_update_date", conversation.getLastUpdateDate());
            values.put("c_group_id", conversation.getGroupId());
            values.put("c_conversation_jid", conversation.getJid());
            values.put("c_conversation_email", conversation.getEmail());
            values.put("c_conv_pinned", conversation.isPinned());
            values.put("c_conv_pin_date", conversation.getPinDate());
            values.put("is_outgoing_sms", conversation.isOutgoingSms() ? 1 : 0);
            database.update("t_conversation", values, "c_conversation_id='" + conversation.getId() + "'", null
            );
        } catch (Exception x) {
            Logger.error(LOG_TAG, x.getMessage());
        }
        return true;
    }

    /**
     * Returns the ids of every row sharing this jid in ascending id order, so a jid stored on one
     * row gives a list of one id. A null database, or any error, gives an empty or partial list.
     */
    public List<Long> getConversationIdsByJid(String jid, SQLiteDatabase database) {
        List<Long> list = new ArrayList<>();
        Cursor cursor = null;
        if (database != null) {
            try {
                String countryCode = PhoneNumberUtils.getCountryCode();
                String sql = "SELECT * FROM t_conversation WHERE c_conversation_jid = ? ORDER BY c_conversation_id ASC ";
                // The jid is bound as an argument, not added into the SQL text. Only
                // c_conversation_id is read from the rows SELECT * returns.
                cursor = database.rawQuery(sql, new String[]{jid});
                if (cursor == null) {
                    return list;
                }
                if (cursor.moveToFirst()) {
                    do {
                        list.add(cursor.getLong(cursor.getColumnIndex("c_conversation_id")));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Logger.error(LOG_TAG, e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return list;
    }
}
