package com.zalrebex.zangi.core.services.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.core.common.NumberUtils;
import com.zalrebex.zangi.core.common.PhoneNumberUtils;
import com.zalrebex.zangi.core.contactcache.ContactCache;
import com.zalrebex.zangi.core.conversation.storage.ConversationDao;
import com.zalrebex.zangi.core.conversation.storage.DatabaseProvider;
import com.zalrebex.zangi.core.conversation.storage.GifDao;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.GifModel;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The storage service: the user's database (DatabaseHelper) read and written for the rest of the
 * app: the settings table (saveSetting, isEnabled, getLong), contacts and their numbers, messages,
 * conversations (through ConversationDao) and saved GIFs (GifDao). The methods taking a database
 * work on that handle, for DatabaseHelper's upgrade steps.
 */
public class StorageService {

    private static final String TAG = "StorageService";
    private static final String MESSAGE_TABLE = "message";
    private static final int TYPE_IMAGE = ZangiMessage.MessageType.IMAGE.getCode();
    private static final int TYPE_VIDEO = ZangiMessage.MessageType.VIDEO.getCode();
    private static final int TYPE_VOICE = ZangiMessage.MessageType.VOICE.getCode();
    private static final int TYPE_FILE = ZangiMessage.MessageType.FILE.getCode();
    private static final int TYPE_TEXT = ZangiMessage.MessageType.TEXT.getCode();
    /** Lines a message notification lists. */
    private static final int NOTIFICATION_LINES = 5;

    private static StorageService instance;

    private ConversationDao conversationDao;
    private GifDao gifDao;

    private StorageService() {
    }

    public static synchronized StorageService getInstance() {
        if (instance == null) {
            instance = new StorageService();
        }
        return instance;
    }

    private static SQLiteDatabase db() {
        return DatabaseProvider.getWritableDatabase(ZangiApplication.getContext());
    }

    private synchronized ConversationDao conversations() {
        if (conversationDao == null) {
            conversationDao = new ConversationDao(ZangiApplication.getContext());
        }
        return conversationDao;
    }

    private synchronized GifDao gifs() {
        if (gifDao == null) {
            gifDao = new GifDao(ZangiApplication.getContext());
        }
        return gifDao;
    }

    private static String digits(String value) {
        return value == null ? "" : value.replaceAll("[^0-9]", "");
    }

    // ---- the settings table

    public void saveSetting(String key, String value) {
        SQLiteDatabase db = db();
        if (db == null || key == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        db.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The stored value of the key, or defaultValue when there is none. */
    public String getSetting(String key, String defaultValue) {
        SQLiteDatabase db = db();
        if (db == null || key == null) {
            return defaultValue;
        }
        try (Cursor cursor = db.query("settings", new String[]{"value"}, "key = ?", new String[]{key}, null, null, null)) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        }
        return defaultValue;
    }

    /** The key's stored "true"/"false"; defaultValue when none is stored. */
    public boolean isEnabled(String key, boolean defaultValue) {
        String value = getSetting(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public Long getLong(String key, Long defaultValue) {
        return NumberUtils.parseLong(getSetting(key, null), defaultValue);
    }

    /** Stores the number under the key (written at once, whatever commit says). */
    public void putInt(String key, int value, boolean commit) {
        saveSetting(key, String.valueOf(value));
    }

    // ---- contacts

    /** Every stored contact with its numbers, by name. */
    public List<ZangiContact> getAllContacts() {
        return loadContacts(null, null);
    }

    public List<ZangiContact> getContacts() {
        return getAllContacts();
    }

    /** The contacts having a number of an app user. */
    public List<ZangiContact> getZangiContacts() {
        return loadContacts("zangi = 1", null);
    }

    public ZangiContact getContactByExtId(Long extId) {
        if (extId == null) {
            return null;
        }
        List<ZangiContact> found = loadContacts("extId = ?", new String[]{String.valueOf(extId)});
        return found.isEmpty() ? null : found.get(0);
    }

    private List<ZangiContact> loadContacts(String selection, String[] args) {
        List<ZangiContact> contacts = new ArrayList<>();
        SQLiteDatabase db = db();
        if (db == null) {
            return contacts;
        }
        Map<Long, ZangiContact> byExtId = new HashMap<>();
        try (Cursor cursor = db.query("contacts", null, selection, args, null, null, "name COLLATE NOCASE ASC")) {
            while (cursor.moveToNext()) {
                ZangiContact contact = new ZangiContact(cursor);
                if (contact.getExtId() != null && byExtId.containsKey(contact.getExtId())) {
                    continue;
                }
                contacts.add(contact);
                byExtId.put(contact.getExtId(), contact);
            }
        }
        if (contacts.isEmpty()) {
            return contacts;
        }
        String numberSelection = selection == null ? null : "contact_id IN (SELECT extId FROM contacts WHERE " + selection + ")";
        try (Cursor cursor = db.query("numbers", null, numberSelection, args, null, null, "id ASC")) {
            while (cursor.moveToNext()) {
                ZangiNumber number = new ZangiNumber(cursor);
                ZangiContact contact = byExtId.get(number.getContactExtId());
                if (contact != null) {
                    contact.getNumbers().add(number);
                }
            }
        }
        return contacts;
    }

    /** Stores the contact and its numbers in place of the stored ones; refreshCache reloads the contact cache. */
    public void updateContact(ZangiContact contact, boolean refreshCache) {
        SQLiteDatabase db = db();
        if (db == null || contact == null || contact.getExtId() == null) {
            return;
        }
        String[] id = {String.valueOf(contact.getExtId())};
        db.beginTransaction();
        try {
            db.delete("contacts", "extId = ?", id);
            db.insert("contacts", null, contact.toContentValues());
            db.delete("numbers", "contact_id = ?", id);
            if (contact.getNumbers() != null) {
                for (ZangiNumber number : contact.getNumbers()) {
                    number.setContactExtId(contact.getExtId());
                    db.insert("numbers", null, number.toContentValues());
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (refreshCache) {
            ContactCache.INSTANCE.reload();
        }
    }

    /** Stores the contact as a favourite (favoriteId 0: no longer one), with its numbers. */
    public void addFavorite(ZangiContact contact, int favoriteId) {
        SQLiteDatabase db = db();
        if (db == null || contact == null || contact.getExtId() == null) {
            return;
        }
        String[] id = {String.valueOf(contact.getExtId())};
        ContentValues values = new ContentValues();
        values.put("favorite", favoriteId);
        if (db.update("contacts", values, "extId = ?", id) == 0) {
            contact.setFavorite(favoriteId > 0);
            updateContact(contact, false);
        }
        ContentValues numberValues = new ContentValues();
        numberValues.put("is_favorite", favoriteId > 0 ? 1 : 0);
        db.update("numbers", numberValues, "contact_id = ?", id);
    }

    /** The contact changes are taken over: the contact cache is loaded again from storage. */
    public void save() {
        ContactCache.INSTANCE.reload();
    }

    // ---- numbers

    private static final String NUMBER_MATCH = "(display_number = ? OR e164number = ? OR e164number = ? OR e164number = ? OR e164number = ? OR display_email = ?)";

    private static String[] numberArgs(String number) {
        String d = digits(number);
        String normalized = PhoneNumberUtils.normalizeNumber(number, PhoneNumberUtils.getCountryCode(), true);
        return new String[]{number, number, "+" + d, d, normalized == null ? number : normalized, number};
    }

    private List<ZangiNumber> findNumbers(String number, String extraSelection, int limit, int offset) {
        List<ZangiNumber> numbers = new ArrayList<>();
        SQLiteDatabase db = db();
        if (db == null || TextUtils.isEmpty(number)) {
            return numbers;
        }
        String selection = extraSelection == null ? NUMBER_MATCH : NUMBER_MATCH + " AND " + extraSelection;
        try (Cursor cursor = db.query("numbers", null, selection, numberArgs(number), null, null, "is_zangi DESC, id ASC", offset + "," + limit)) {
            while (cursor.moveToNext()) {
                numbers.add(new ZangiNumber(cursor));
            }
        }
        return numbers;
    }

    /** The stored entry of the number (in any of its forms, or an e-mail), or null. */
    public ZangiNumber getNumber(String number) {
        List<ZangiNumber> found = findNumbers(number, null, 1, 0);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The stored entry of the number if it belongs to an app user, or null. */
    public ZangiNumber getZangiNumber(String number) {
        List<ZangiNumber> found = findNumbers(number, "is_zangi = 1", 1, 0);
        return found.isEmpty() ? null : found.get(0);
    }

    public ZangiNumber findZangiNumber(String number) {
        return getZangiNumber(number);
    }

    /** The address-book numbers (of stored contacts) equal to the number, limit from offset. */
    public List<ZangiNumber> findContactNumbers(String number, int limit, int offset) {
        return findNumbers(number, "contact_id > 0", limit, offset);
    }

    /** Stores the number entry, in place of the stored entry of the same number. */
    public void saveNumber(ZangiNumber number) {
        SQLiteDatabase db = db();
        if (db == null || number == null) {
            return;
        }
        ContentValues values = number.toContentValues();
        if (number.getId() > 0 && db.update("numbers", values, "id = ?", new String[]{String.valueOf(number.getId())}) > 0) {
            return;
        }
        String key = number.getE164Number() != null ? number.getE164Number() : number.getNumber();
        if (key != null && db.update("numbers", values, "e164number = ? OR (e164number IS NULL AND display_number = ?)", new String[]{key, key}) > 0) {
            return;
        }
        db.insert("numbers", null, values);
    }

    // ---- messages

    private List<ZangiMessage> queryMessages(SQLiteDatabase db, String selection, String[] args, String order, String limit) {
        List<ZangiMessage> messages = new ArrayList<>();
        if (db == null) {
            return messages;
        }
        try (Cursor cursor = db.query(MESSAGE_TABLE, null, selection, args, null, null, order, limit)) {
            while (cursor.moveToNext()) {
                messages.add(new ZangiMessage(cursor));
            }
        }
        return messages;
    }

    private int count(String selection, String[] args) {
        SQLiteDatabase db = db();
        if (db == null) {
            return 0;
        }
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + MESSAGE_TABLE + (selection == null ? "" : " WHERE " + selection), args)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    public ZangiMessage getMessageById(String msgId) {
        if (msgId == null) {
            return null;
        }
        List<ZangiMessage> found = queryMessages(db(), "msgId = ?", new String[]{msgId}, null, "1");
        return found.isEmpty() ? null : found.get(0);
    }

    /** The chat's unread messages. */
    public int getUnreadMessagesCount(String jid) {
        return jid == null ? 0 : count("chatWith = ? AND isUnread = 1", new String[]{jid});
    }

    /** Unread messages in all chats. */
    public int getUnreadCount() {
        return count("isUnread = 1", null);
    }

    /** The texts of the chat's latest unread messages, newest first (for the notification lines). */
    public List<String> getLastMessages(String jid) {
        List<String> lines = new ArrayList<>();
        if (jid == null) {
            return lines;
        }
        for (ZangiMessage message : queryMessages(db(), "chatWith = ? AND isUnread = 1", new String[]{jid}, "date DESC", String.valueOf(NOTIFICATION_LINES))) {
            if (!TextUtils.isEmpty(message.getMsg())) {
                lines.add(message.getMsg());
            }
        }
        return lines;
    }

    /**
     * pageSize messages of the chat, the newest rowIndex skipped, oldest first (the page of a chat
     * screen scrolled back by rowIndex messages).
     */
    public List<ZangiMessage> getMessages(String jid, int rowIndex, int pageSize) {
        List<ZangiMessage> page = queryMessages(db(), "chatWith = ?", new String[]{jid}, "date DESC", rowIndex + "," + pageSize);
        Collections.reverse(page);
        return page;
    }

    /** The same page among the messages older than timestamp. */
    public List<ZangiMessage> getMessagesBefore(String jid, int rowIndex, int pageSize, long timestamp) {
        List<ZangiMessage> page = queryMessages(db(), "chatWith = ? AND date < ?", new String[]{jid, String.valueOf(timestamp)}, "date DESC", rowIndex + "," + pageSize);
        Collections.reverse(page);
        return page;
    }

    /** Text messages containing the text, newest first. */
    public List<ZangiMessage> searchMessages(String text) {
        if (TextUtils.isEmpty(text)) {
            return new ArrayList<>();
        }
        String pattern = "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        return queryMessages(db(), "type = ? AND message_msg LIKE ? ESCAPE '\\'", new String[]{String.valueOf(TYPE_TEXT), pattern}, "date DESC", null);
    }

    private static String mediaTypes(boolean withFiles) {
        return withFiles ? "type IN (" + TYPE_IMAGE + "," + TYPE_VIDEO + "," + TYPE_VOICE + "," + TYPE_FILE + ")"
                : "type IN (" + TYPE_IMAGE + "," + TYPE_VIDEO + ")";
    }

    /** The chat's photos and videos (also voice messages and files when withFiles), oldest first. */
    public List<ZangiMessage> getMessagesByJid(String jid, boolean withFiles) {
        return queryMessages(db(), "chatWith = ? AND " + mediaTypes(withFiles), new String[]{jid}, "date ASC", null);
    }

    public List<ZangiMessage> getMediaMessages(String jid, boolean withFiles) {
        return getMessagesByJid(jid, withFiles);
    }

    /** The chat's shared photos, videos and files. */
    public int getSharedMediaCount(String jid) {
        if (jid == null) {
            return 0;
        }
        return count("chatWith = ? AND type IN (" + TYPE_IMAGE + "," + TYPE_VIDEO + "," + TYPE_FILE + ")", new String[]{jid});
    }

    public int getMediaCount(String jid) {
        return getSharedMediaCount(jid);
    }

    private List<String> messageIds(String selection, String[] args) {
        List<String> ids = new ArrayList<>();
        SQLiteDatabase db = db();
        if (db == null) {
            return ids;
        }
        try (Cursor cursor = db.query(MESSAGE_TABLE, new String[]{"msgId"}, selection, args, null, null, "date ASC")) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        return ids;
    }

    /** The ids of the chat's messages of the type (MessageType code, e.g. 1 photo). */
    public List<String> getMediaIds(String jid, int type) {
        return messageIds("chatWith = ? AND type = ?", new String[]{jid, String.valueOf(type)});
    }

    /** The ids of all messages of the type. */
    public List<String> getMediaIdsByType(int type) {
        return messageIds("type = ?", new String[]{String.valueOf(type)});
    }

    /**
     * The media message's cached file is cleared: with deleteFile its local file is deleted, and the
     * message is marked to be downloaded again when opened.
     */
    public void markConversationRead(String msgId, boolean deleteFile) {
        ZangiMessage message = getMessageById(msgId);
        SQLiteDatabase db = db();
        if (message == null || db == null) {
            return;
        }
        if (deleteFile && !TextUtils.isEmpty(message.getFilePath())) {
            File file = new File(message.getFilePath());
            if (file.exists() && !file.delete()) {
                Logger.w(TAG, "could not delete " + file);
            }
        }
        ContentValues values = new ContentValues();
        values.put("need_to_download", 1);
        db.update(MESSAGE_TABLE, values, "msgId = ?", new String[]{msgId});
    }

    // ---- saved GIFs

    /** The saved (favourite) GIF of the Giphy id, or null. */
    public GifModel getSavedGif(String gifId) {
        return gifs().getById(gifId);
    }

    public GifModel getSavedGiphy(String gifId) {
        return gifs().getById(gifId);
    }

    // ---- conversations

    public SmsConversation getConversationByJid(String jid) {
        return jid == null ? null : conversations().getConversationByJid(jid);
    }

    /** The chat's conversation, created when there is none yet ("gid..." jids are groups). */
    public SmsConversation getConversationByChat(String jid) {
        SmsConversation conversation = getConversationByJid(jid);
        if (conversation == null && jid != null) {
            conversation = conversations().getOrCreateConversation(jid, null, jid.startsWith("gid"));
        }
        return conversation;
    }

    public SmsConversation getConversationById(Long id) {
        return id == null ? null : conversations().getConversationById(id);
    }

    public SmsConversation getConversation(Long id) {
        return getConversationById(id);
    }

    /** The conversation with the number, under any of its forms. */
    public SmsConversation getConversationByNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        String normalized = PhoneNumberUtils.normalizeNumber(number, PhoneNumberUtils.getCountryCode(), false);
        for (String jid : new String[]{number, digits(number), normalized}) {
            if (!TextUtils.isEmpty(jid)) {
                SmsConversation conversation = conversations().getConversationByJid(jid);
                if (conversation != null) {
                    return conversation;
                }
            }
        }
        return null;
    }

    /** Every conversation, newest first. */
    public List<SmsConversation> getAllConversations() {
        return conversations().getAllConversations();
    }

    /** The conversations that have messages, newest first. */
    public List<SmsConversation> getConversations() {
        List<SmsConversation> withMessages = new ArrayList<>();
        for (SmsConversation conversation : getAllConversations()) {
            Long last = conversation.getLastMessageId();
            if (last != null && last > 0) {
                withMessages.add(conversation);
            }
        }
        return withMessages;
    }

    public void updateConversation(SmsConversation conversation) {
        conversations().updateConversation(conversation);
    }

    public void updateIncompleteText(long conversationId, String text) {
        conversations().updateIncompleteText(conversationId, text);
    }

    /** Deletes the chat's conversation and its messages. */
    public void removeConversation(String jid) {
        SQLiteDatabase db = db();
        if (db == null || jid == null) {
            return;
        }
        db.delete(MESSAGE_TABLE, "chatWith = ?", new String[]{jid});
        conversations().deleteConversationByJid(jid);
    }

    // ---- on a given database handle (DatabaseHelper's upgrade steps)

    /** The messages of the table used before version 21 (kept as zibil_conversations). */
    public List<ZangiMessage> getOldConversationMessages(SQLiteDatabase db) {
        List<ZangiMessage> messages = new ArrayList<>();
        if (db == null) {
            return messages;
        }
        try (Cursor cursor = db.rawQuery("SELECT *, message AS message_msg FROM zibil_conversations ORDER BY date ASC", null)) {
            while (cursor.moveToNext()) {
                messages.add(new ZangiMessage(cursor));
            }
        }
        return messages;
    }

    /** Stores the message in its conversation (created when new), which moves to the message. */
    public void insertMessage(ZangiMessage message, SQLiteDatabase db) {
        if (message == null || db == null || message.getChat() == null) {
            return;
        }
        SmsConversation conversation = conversations().getOrCreateConversationWithDb(message.getChat(), message.isGroup(), db);
        if (conversation != null) {
            message.setConvId(conversation.getConversationId());
        }
        ContentValues values = message.toContentValues();
        if (message.getRel() == null) {
            values.remove("relID"); // the version 21 step copies messages before the version 24 step adds relID
        }
        long id = db.insertWithOnConflict(MESSAGE_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (id <= 0) {
            return;
        }
        message.setId(id);
        long time = message.getTime() == null ? 0 : message.getTime();
        if (conversation != null && time >= conversation.getLastUpdateDate()) {
            conversation.setLastMessageId(id);
            conversation.setLastUpdateDate(time);
            conversations().updateConversationWithDb(conversation, db);
        }
    }

    public List<ZangiMessage> getConversationMessages(long conversationId, SQLiteDatabase db) {
        return queryMessages(db, "conv_id = ?", new String[]{String.valueOf(conversationId)}, "date ASC", null);
    }

    public void updateMessage(ZangiMessage message, SQLiteDatabase db) {
        if (message == null || db == null) {
            return;
        }
        if (message.getId() > 0) {
            db.update(MESSAGE_TABLE, message.toContentValues(), "message_id = ?", new String[]{String.valueOf(message.getId())});
        } else if (message.getMsgId() != null) {
            db.update(MESSAGE_TABLE, message.toContentValues(), "msgId = ?", new String[]{message.getMsgId()});
        }
    }

    public List<SmsConversation> getConversations(SQLiteDatabase db) {
        return conversations().getAllConversationsWithDb(db);
    }

    public void updateConversation(SmsConversation conversation, SQLiteDatabase db) {
        conversations().updateConversationWithDb(conversation, db);
    }

    public List<Long> getConversationIds(String jid, SQLiteDatabase db) {
        return conversations().getConversationIdsByJid(jid, db);
    }
}
