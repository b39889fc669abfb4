/*
 * Keeps chat messages in the message table and hands outgoing ones to the engine wrapper. It also
 * files the engine's incoming messages and delivery acknowledgements, and tells two listener lists
 * about changes. Conversations are reached through a lazily built ConversationDao, and group rows
 * are written straight to t_group and t_chat_members. An outgoing message goes from a builder
 * (newMessage) through sendMessage(message, reply), then addMessage (store, then move its
 * conversation), then sendMessage (status 2, then the engine), then refreshMessage. The open chat
 * screens are the MessageService listeners; the engine-level ServiceEventListeners are told about
 * notifications and events.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.common.AvatarDefaults;
import com.zalrebex.zangi.core.common.EventCenter;
import com.zalrebex.zangi.core.conversation.storage.ConversationDao;
import com.zalrebex.zangi.core.conversation.storage.DatabaseProvider;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.ConversationMember;
import com.zalrebex.zangi.core.model.sms.GifModel;
import com.zalrebex.zangi.core.model.sms.GroupChatInfo;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.services.BadgeManager;
import com.zalrebex.zangi.core.services.MessageSender;
import com.zalrebex.zangi.core.services.ChatService;
import com.zalrebex.zangi.core.services.ServiceCallback;
import com.zalrebex.zangi.core.util.GiphyResult;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.contacts.ZangiNumberListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The messaging service: sends messages through the engine and keeps them (table message, with the
 * conversations of ConversationDao), takes the engine's incoming messages and delivery
 * acknowledgements, and tells the listeners: the engine listeners (ServiceEventListener, i.e.
 * ConversationManager) and the open chat screens (MessageService, i.e. ConversationPresenter).
 *
 * Message status: 0 waiting to be sent, 2 sent, 3 delivered, 4 seen.
 */
public class MessagingService implements MessageSender, ChatService {

    /**
     * Values of the status column; status 1 is never written here, so a message goes from pending
     * straight to sent.
     */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_SENT = 2;
    public static final int STATUS_DELIVERED = 3;
    public static final int STATUS_SEEN = 4;
    static final String MESSAGE_TABLE = "message";
    static final String MESSAGE_INFO_TABLE = "message_info";
    /**
     * Key under which the configuration service holds the signed-in user's name; ownUsername reads
     * it with an empty default.
     */
    static final String IDENTITY_USERNAME = "IDENTITY_USERNAME.com.beint.zangi.core.c.b";

    /**
     * Lazily created single instance; getInstance is synchronized so two threads cannot each build
     * one.
     */
    private static MessagingService instance;

    /**
     * Copy-on-write lists, so a listener may add or remove listeners while a notification loop
     * iterates a snapshot, without a ConcurrentModificationException.
     */
    private final List<ServiceEventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<MessageService> messageListeners = new CopyOnWriteArrayList<>();
    private ConversationDao conversationDao;
    /**
     * One jid at a time for each state; volatile so a write on one thread is seen by readers on
     * others.
     */
    private volatile String composingJid;
    private volatile String editingJid;

    private MessagingService() {
    }

    public static synchronized MessagingService getInstance() {
        if (instance == null) {
            instance = new MessagingService();
        }
        return instance;
    }

    /**
     * Synchronized lazy creation, so every caller shares one DAO built with the application
     * context.
     */
    private synchronized ConversationDao conversations() {
        if (conversationDao == null) {
            conversationDao = new ConversationDao(ZangiApplication.getContext());
        }
        return conversationDao;
    }

    /**
     * Callers treat a null database as "do nothing" and return early or return empty results.
     */
    private static SQLiteDatabase db() {
        return DatabaseProvider.getWritableDatabase(ZangiApplication.getContext());
    }

    private static String ownUsername() {
        return ZangiEngine.getInstance().getConfigurationService().getString(IDENTITY_USERNAME, "");
    }

    // ---- listeners

    public void addListener(ServiceEventListener listener) {
        // A null listener is ignored, and adding the same listener again is a no-op.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public List<ServiceEventListener> getListeners() {
        return listeners;
    }

    /** The open chat screen's presenter; it replaces any earlier one. */
    public void setMessageListener(MessageService listener) {
        // Clearing first makes the newest screen the only chat listener; passing null therefore
        // just removes every chat listener.
        messageListeners.clear();
        registerMessageListener(listener);
    }

    public void registerMessageListener(MessageService listener) {
        if (listener != null && !messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    /** The conversation shown by the open chat screen, if any. */
    public SmsConversation getCurrentConversation() {
        // Returns the first listener's non-null conversation, so with several registered screens
        // the earliest registered one that has a chat wins.
        for (MessageService listener : messageListeners) {
            SmsConversation conversation = listener.getCurrentConversation();
            if (conversation != null) {
                return conversation;
            }
        }
        return null;
    }

    /** A contact event (e.g. a contact asks to join) for the listeners: logged as a service notice. */
    public void notifyEvent(String event, String name) {
        for (ServiceEventListener listener : listeners) {
            // The event is passed through the error callback with a null first argument, so
            // listeners must accept a null there.
            listener.onServiceError(null, event, name);
        }
    }

    /** Signed in: messages that waited go out. */
    public void onRegistered() {
        SQLiteDatabase db = db();
        if (db == null) {
            return;
        }
        List<ZangiMessage> waiting = new ArrayList<>();
        // Only outgoing rows still at status 0 qualify, oldest first, so queued messages go out in
        // the order they were written.
        try (Cursor cursor = db.query(MESSAGE_TABLE, null, "isIncoming = 0 AND status = ?", new String[]{String.valueOf(STATUS_PENDING)}, null, null, "date ASC")) {
            while (cursor.moveToNext()) {
                waiting.add(new ZangiMessage(cursor));
            }
        }
        // Sending happens after the cursor is closed, because each sendMessage writes the same row
        // back with status 2.
        for (ZangiMessage message : waiting) {
            sendMessage(message);
        }
    }

    // ---- the message table

    private static ContentValues values(ZangiMessage message) {
        return message.toContentValues();
    }

    /** Stores the message (once per msgId) in its conversation, which is created when new. */
    public void saveMessage(ZangiMessage message) {
        SQLiteDatabase db = db();
        if (message == null || db == null) {
            return;
        }
        // A message with a chat but no conversation id gets one here, and the conversation is
        // created when none exists. A message with a null chat is stored with whatever
        // conversation id it carries.
        if (message.getChat() != null && message.getConvId() == 0) {
            SmsConversation conversation = conversations().getOrCreateConversation(message.getChat(), message.getEmail(), message.isGroup());
            if (conversation != null) {
                message.setConvId(conversation.getConversationId());
            }
        }
        ContentValues values = values(message);
        if (message.isIncoming()) {
            // Only incoming rows start unread; markAsRead clears the flag and getUnreadCount
            // counts it.
            values.put("isUnread", 1);
        }
        // With CONFLICT_IGNORE a row that clashes with a uniqueness rule is skipped, and the call
        // then returns -1. The id > 0 check keeps the message's earlier id in that case.
        long id = db.insertWithOnConflict(MESSAGE_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (id > 0) {
            message.setId(id);
        }
    }

    public void updateMessage(ZangiMessage message) {
        SQLiteDatabase db = db();
        if (message != null && db != null) {
            ContentValues values = values(message);
            // Dropped so that a status or content update never resets the read flag that
            // markAsRead set.
            values.remove("isUnread");
            // Rows are matched by msgId, not by the numeric id, so a message that was never stored
            // updates nothing.
            db.update(MESSAGE_TABLE, values, "msgId = ?", new String[]{message.getMsgId()});
        }
    }

    /** Clears the message's extra (its local file path, or a GIF's id). */
    public void removeMessageExtra(String msgId) {
        SQLiteDatabase db = db();
        if (msgId != null && db != null) {
            ContentValues values = new ContentValues();
            values.putNull("extra");
            db.update(MESSAGE_TABLE, values, "msgId = ?", new String[]{msgId});
        }
    }

    /** Stores how the message's text is laid out (table message_info, one row per message). */
    public void insertMessageInfo(ZangiMessageInfo info) {
        SQLiteDatabase db = db();
        if (info != null && info.getMsgId() != null && db != null) {
            // Deleting before inserting keeps at most one info row per msgId, which is why
            // updateMessageInfo can simply reuse this method.
            db.delete(MESSAGE_INFO_TABLE, "zangiMessage_id = ?", new String[]{info.getMsgId()});
            db.insert(MESSAGE_INFO_TABLE, null, info.toContentValues());
        }
    }

    public void updateMessageInfo(ZangiMessageInfo info) {
        insertMessageInfo(info);
    }

    public ZangiMessage getMessageById(String msgId) {
        SQLiteDatabase db = db();
        if (msgId == null || db == null) {
            return null;
        }
        try (Cursor cursor = db.query(MESSAGE_TABLE, null, "msgId = ?", new String[]{msgId}, null, null, null)) {
            // Only the first matching row is used; a missing msgId (or a null one, checked above)
            // gives null.
            return cursor.moveToFirst() ? new ZangiMessage(cursor) : null;
        }
    }

    public ZangiMessage findMessage(String msgId) {
        return getMessageById(msgId);
    }

    /** count messages of the chat from the given message on (all its latest ones without one), oldest first. */
    public List<ZangiMessage> getMessages(String jid, int count, int offset, String fromMsgId) {
        List<ZangiMessage> messages = new ArrayList<>();
        SQLiteDatabase db = db();
        if (jid == null || db == null) {
            return messages;
        }
        ZangiMessage from = getMessageById(fromMsgId);
        String selection = from == null ? "chatWith = ?" : "chatWith = ? AND date >= ?";
        String[] args = from == null ? new String[]{jid} : new String[]{jid, String.valueOf(from.getTime())};
        String order = from == null ? "date DESC" : "date ASC";
        // SQLite reads the "offset,count" limit with the offset first. For example, offset 40 and
        // count 20 skip 40 rows and return up to 20.
        try (Cursor cursor = db.query(MESSAGE_TABLE, null, selection, args, null, null, order, offset + "," + count)) {
            while (cursor.moveToNext()) {
                messages.add(new ZangiMessage(cursor));
            }
        }
        if (from == null) {
            Collections.reverse(messages);
        }
        return messages;
    }

    public int getMessagesCount(String jid) {
        return count("chatWith = ?", jid);
    }

    public int getUnreadCount(String jid) {
        return count("chatWith = ? AND isUnread = 1", jid);
    }

    private int count(String selection, String jid) {
        SQLiteDatabase db = db();
        if (jid == null || db == null) {
            return 0;
        }
        // The selection is joined into the SQL text and must contain exactly one placeholder,
        // which is bound to jid.
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + MESSAGE_TABLE + " WHERE " + selection, new String[]{jid})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    public ZangiMessage getLastMessage(String jid) {
        // One row with no start message means the newest row of the chat, as the reverse of a
        // one-element list changes nothing.
        List<ZangiMessage> last = getMessages(jid, 1, 0, null);
        return last.isEmpty() ? null : last.get(0);
    }

    // ---- MessageSender: build, store, send, refresh

    /** Stores a new outgoing message and moves its conversation to it. */
    @Override
    public void addMessage(ZangiMessage message) {
        if (message == null) {
            return;
        }
        if (message.getMsgId() == null) {
            // The fallback id is "msgId" followed by the current milliseconds, so two fallbacks in
            // the same millisecond get the same id and the second insert is ignored.
            message.setMsgId("msgId" + System.currentTimeMillis());
        }
        if (message.getTime() == null || message.getTime() == 0) {
            message.setTime(System.currentTimeMillis());
        }
        // Without a chat the recipient is used, so saveMessage and moveConversationTo can still
        // find or create the conversation.
        if (message.getChat() == null) {
            message.setChat(message.getTo());
        }
        if (message.getFrom() == null) {
            message.setFrom(ownUsername());
        }
        // Storing must come first: moveConversationTo copies the row id that saveMessage just set
        // as the conversation's last message id.
        saveMessage(message);
        moveConversationTo(message);
    }

    private void moveConversationTo(ZangiMessage message) {
        if (message.getChat() == null) {
            return;
        }
        // Gets or creates the conversation again, which also covers messages whose convId was
        // already set.
        SmsConversation conversation = conversations().getOrCreateConversation(message.getChat(), message.getEmail(), message.isGroup());
        if (conversation != null) {
            conversation.setLastMessageId(message.getId());
            conversation.setLastUpdateDate(message.getTime());
            conversation.setLastMessage(message);
            conversations().updateConversation(conversation);
            // The chat list reads the row again and moves it to its place.
            Intent changed = new Intent();
            // The jid tells the chat list which row to reload, and the position flag asks it to
            // re-sort that row.
            changed.putExtra("com.x2one.flow.c_jid", message.getChat());
            changed.putExtra("com.x2one.flow.c_update_position", true);
            EventCenter.post(EventCenter.EventName.CONVERSATION_CHANGED, changed);
        }
    }

    /** Hands a stored message to the engine; it counts as sent, and as delivered once the engine acknowledges it. */
    @Override
    public void sendMessage(ZangiMessage message) {
        // Personal messages (sent to the user's own name) are stored but never handed to the
        // engine, so they stay at their stored status.
        if (message == null || message.isPersonal()) {
            return;
        }
        // The row is marked sent before the engine call; onMessageDelivered raises it to 3 when
        // the acknowledgement comes.
        message.setStatus(STATUS_SENT);
        updateMessage(message);
        ZangiWrapper.sendMessage(message.getMsgId(), message.getTo(), message.getMsg(), message.isGroup());
    }

    @Override
    public void refreshMessage(ZangiMessage message) {
        // Every registered chat screen gets the message, including screens showing another chat,
        // so each must filter by jid.
        for (MessageService listener : messageListeners) {
            listener.updateConversationWithMessage(message);
        }
    }

    /** Stores, sends and shows a built message (answering replyMessage, if given). */
    public void sendMessage(ZangiMessage message, ZangiMessage replyMessage) {
        if (message == null) {
            return;
        }
        if (replyMessage != null) {
            // Both the reply object and its row id are kept; the row id is 0 or stale when the
            // replied-to message was never stored.
            message.setReplyMessage(replyMessage);
            message.setRepId(replyMessage.getId());
        }
        // Forced to outgoing so saveMessage does not mark the user's own message unread.
        message.setIncoming(false);
        addMessage(message);
        // The personal check is also made inside sendMessage(message); it is repeated here so
        // personal messages skip the status update as well.
        if (!message.isPersonal()) {
            sendMessage(message);
        }
        refreshMessage(message);
    }

    private static ZangiMessage newMessage(String jid, boolean isGroup, ZangiMessage.MessageType type) {
        ZangiMessage message = new ZangiMessage();
        long time = System.currentTimeMillis();
        // Every built message gets a fresh id from AvatarDefaults.createId, unlike the time-based
        // fallback in addMessage.
        message.setMsgId(AvatarDefaults.createId());
        message.setTo(jid);
        message.setChat(jid);
        message.setFrom(ownUsername());
        message.setTime(time);
        message.setGroup(isGroup);
        message.setIncoming(false);
        message.setMsgTypeByInt(type.getCode());
        // A chat with the user's own name is a personal note. A null jid is never personal, but it
        // still produces a message with no recipient.
        message.setPersonal(jid != null && jid.equals(ownUsername()));
        return message;
    }

    public ZangiMessage sendTextMessage(String jid, String text, String email, boolean isGroup, Map<String, Integer> info,
                                        ZangiMessage replyMessage, boolean outgoingSms) {
        ZangiMessage message = newMessage(jid, isGroup, ZangiMessage.MessageType.TEXT);
        message.setMsg(text);
        message.setEmail(email);
        if (info != null && !info.isEmpty()) {
            // The map is stored in Map.toString form, for example {bold=3}, and an empty or null
            // map leaves the info unset.
            message.setMsgInfo(info.toString());
        }
        sendMessage(message, replyMessage);
        return message;
    }

    /** The notification's quick reply, or a forwarded text. */
    public ZangiMessage sendMessage(String jid, String text, String displayName, boolean isGroup, Map<String, Integer> info,
                                    ZangiMessage replyMessage, boolean outgoingSms) {
        return sendTextMessage(jid, text, null, isGroup, info, replyMessage, outgoingSms);
    }

    public void sendMediaMessage(ZangiMessage message, ZangiMessage replyMessage) {
        sendMessage(message, replyMessage);
    }

    public void sendFile(ZangiMessage message, ZangiMessage replyMessage) {
        // The type is overwritten before sending, whatever the caller set.
        message.setMsgTypeByInt(ZangiMessage.MessageType.FILE.getCode());
        sendMessage(message, replyMessage);
    }

    public void sendVoice(ZangiMessage message, ZangiMessage replyMessage) {
        message.setMsgTypeByInt(ZangiMessage.MessageType.VOICE.getCode());
        sendMessage(message, replyMessage);
    }

    public void sendImageMessage(ZangiMessage message, ZangiMessage replyMessage) {
        sendMessage(message, replyMessage);
    }

    public ZangiMessage sendSticker(String jid, String stickerInfo, boolean isGroup, ZangiMessage replyMessage) {
        ZangiMessage message = newMessage(jid, isGroup, ZangiMessage.MessageType.STICKER);
        // The sticker is identified by its info string, while the body is the fixed text
        // "sticker"; MsgInfoData reads that info later.
        message.setMsgInfo(stickerInfo);
        message.setMsg("sticker");
        sendMessage(message, replyMessage);
        return message;
    }

    /** A location ("longitude*latitude") message. */
    public ZangiMessage createLocationMessage(String location, boolean isNeedSubmit, String text, ZangiMessage replyMessage) {
        // The recipient comes from the open chat screen; with no open chat, jid is null and the
        // message is built but never sent.
        SmsConversation conversation = getCurrentConversation();
        String jid = conversation == null ? null : conversation.getConversationJid();
        // The group flag depends on the conversation carrying group info, not on any caller
        // argument.
        ZangiMessage message = newMessage(jid, conversation != null && conversation.hasGroupInfo(), ZangiMessage.MessageType.LOCATION);
        message.setMsgInfo(location);
        message.setMsg(text == null ? "" : text);
        if (isNeedSubmit && jid != null) {
            sendMessage(message, replyMessage);
        }
        return message;
    }

    public ZangiMessage sendLocation(String jid, String location, boolean isGroup, String text, ZangiMessage replyMessage) {
        ZangiMessage message = newMessage(jid, isGroup, ZangiMessage.MessageType.LOCATION);
        message.setMsgInfo(location);
        message.setMsg(text == null ? "" : text);
        sendMessage(message, replyMessage);
        return message;
    }

    public void sendLocationMessage(ZangiMessage message, ZangiMessage replyMessage) {
        sendMessage(message, replyMessage);
    }

    public ZangiMessage createImageMessage(String imagePath, String compType, String to, boolean isNeedSubmit,
                                           Map<String, Integer> ids, ZangiMessage replyMessage, boolean sendGeoLocation) {
        // An explicit recipient is looked up in stored conversations; when none is stored yet, the
        // message is treated as non-group.
        SmsConversation conversation = to != null ? getConversation(to) : getCurrentConversation();
        String jid = to != null ? to : conversation == null ? null : conversation.getConversationJid();
        ZangiMessage message = newMessage(jid, conversation != null && conversation.hasGroupInfo(), ZangiMessage.MessageType.IMAGE);
        message.setFilePath(imagePath);
        message.setExt(compType);
        if (isNeedSubmit && jid != null) {
            sendMessage(message, replyMessage);
        }
        return message;
    }

    /** Sends again the stored message msgKey (active: only one that has not gone out yet). */
    public void sendMessageByKey(String msgKey, boolean active, ZangiMessage replyMessage) {
        ZangiMessage message = getMessageById(msgKey);
        // Because && binds tighter than ||, the skip happens only when active is true and the
        // status is already 2 or more. For example, active true with status 2 returns, while
        // active false resends even a delivered message.
        if (message == null || active && message.getStatus() >= STATUS_SENT) {
            return;
        }
        // The stored message goes through sendMessage(message) only, so it is not stored again and
        // its conversation is not moved.
        sendMessage(message);
        for (MessageService listener : messageListeners) {
            listener.messageResent(message);
        }
    }

    /** A contact card message; message carries the card's text and info. */
    public ZangiMessage sendContact(String jid, ZangiMessage card, Object contacts, Object text, boolean isGroup, ZangiMessage replyMessage) {
        ZangiMessage message = newMessage(jid, isGroup, ZangiMessage.MessageType.CONTACT);
        // A null card gives empty text and info rather than skipping the send.
        message.setMsg(card == null ? "" : card.getMsg());
        message.setMsgInfo(card == null ? "" : card.getMsgInfo());
        sendMessage(message, replyMessage);
        return message;
    }

    public ZangiMessage sendBalanceMessage(String jid, String text, String amount) {
        ZangiMessage message = newMessage(jid, false, ZangiMessage.MessageType.MSG_TYPE_BALANCE);
        message.setMsg(text);
        message.setMsgInfo(amount);
        sendMessage(message, null);
        return message;
    }

    // ---- GIFs (table gif_Table through ServiceRegistry's GifDao)

    public void sendGif(GiphyResult giphyResult, String jid, boolean isGroup, boolean save, ZangiMessage replyMessage) {
        ServiceRegistry.Companion.sendGifWithDownload(giphyResult, jid, isGroup, save, replyMessage);
    }

    public void saveGif(GiphyResult giphyResult) {
        ZangiEngine.getInstance().getGiphyService().saveGif(giphyResult);
    }

    public void deleteGif(GiphyResult giphyResult) {
        ZangiEngine.getInstance().getGiphyService().deleteGif(giphyResult);
    }

    @Override
    public void saveGif(GifModel gif) {
        // Stored GIF models are read and written through the registry's storage object rather than
        // through the engine's GIF service used above.
        ServiceRegistry.Companion.getOrCreateStorage().save(gif);
    }

    @Override
    public void updateGif(GifModel gif) {
        ServiceRegistry.Companion.getOrCreateStorage().update(gif, false);
    }

    @Override
    public GifModel getGifModelById(String gifId) {
        return ServiceRegistry.Companion.getOrCreateStorage().getById(gifId);
    }

    @Override
    public void markFavorite(String gifId) {
        GifModel gif = getGifModelById(gifId);
        if (gif != null) {
            // Favourite state is recorded only as a fresh gif time, so the most recently marked
            // GIF has the largest time.
            gif.setGifTime(System.currentTimeMillis());
            updateGif(gif);
        }
    }

    // ---- sticker info

    /** A sticker's info ("bucket_name"): its bucket number and sticker name. */
    public MsgInfoData getMsgInfoData(String msgInfo) {
        return new MsgInfoData(msgInfo);
    }

    /**
     * Splits a sticker info string at its first underscore.
     */
    public static final class MsgInfoData {
        private final String info;
        private final String buckName;

        MsgInfoData(String info) {
            this.info = info == null ? "" : info;
            int cut = this.info.indexOf('_');
            // For "3_smile", cut is 1 and the bucket is "3". With no underscore, or one at index
            // 0, cut is not above 0 and the whole string is the bucket.
            this.buckName = cut > 0 ? this.info.substring(0, cut) : this.info;
        }

        public String getBuckName() {
            return buckName;
        }

        public String getStickName(boolean withExtension) {
            return withExtension ? info + ".png" : info;
        }
    }

    // ---- state notices

    public void setComposing(String jid, boolean composing) {
        // Only one chat can be composing at a time. Clearing composing for any jid clears it for
        // whichever jid was stored.
        composingJid = composing ? jid : null;
    }

    public boolean isComposing(String jid) {
        return jid != null && jid.equals(composingJid);
    }

    public void setEditing(boolean editing, String jid) {
        editingJid = editing ? jid : null;
    }

    /** The chat is seen: its incoming messages are read. */
    public void sendMessagesSeen(String jid, boolean all) {
        // The all flag does not change anything here; the chat's unread rows are cleared either
        // way.
        markAsRead(jid);
    }

    public void sendReadStatus(boolean sendRead, String to) {
        if (sendRead) {
            markAsRead(to);
        }
    }

    /** Asks for the chat partner's presence; the answer is the presence service's. */
    public void requestOnlineStatus(String jid) {
        // Nothing is returned here; the presence service delivers the answer on its own.
        ZangiEngine.getInstance().getPresence().getStatus(jid);
    }

    /** Reloads the chat's messages into the open chat screen. */
    public void syncConversation(String jid) {
        SmsConversation conversation = getConversation(jid);
        if (conversation == null) {
            return;
        }
        for (MessageService listener : messageListeners) {
            // The "sync" reason lets listeners tell this reload apart from other conversation
            // changes.
            listener.conversationChanged(conversation, "sync");
        }
    }

    // ---- the engine's reports

    /** The engine acknowledged the message: it is delivered. */
    public void onMessageDelivered(String msgId, String to) {
        ZangiMessage message = getMessageById(msgId);
        if (message == null) {
            return;
        }
        // Both the flag and status 3 are written, even if the row had already reached status 4.
        message.setDelivered(true);
        message.setStatus(STATUS_DELIVERED);
        updateMessage(message);
        for (MessageService listener : messageListeners) {
            listener.deliveryChanged(true, message);
        }
        // The acknowledgement of a group's first message is what broadcasts the CREATED event;
        // createGroup itself never broadcasts.
        if (message.getMsgType() == ZangiMessage.MessageType.GROUP_CREATE) {
            announceGroup("CREATED", message.getChat());
        }
    }

    /** A message arrived: it is stored, the listeners notify, the open chat shows it. */
    public void onIncomingMessage(String msgId, String from, String to, String body, boolean group, long time) {
        // A repeated delivery of a stored msgId stops here, so the user is not notified twice and
        // the message is not stored twice.
        if (getMessageById(msgId) != null) {
            return; // delivered again: already stored and announced
        }
        ZangiMessage message = new ZangiMessage();
        message.setMsgId(msgId);
        message.setFrom(from);
        message.setTo(to);
        // In a group the chat is the room the message was sent to; in a one-to-one chat it is the
        // sender.
        message.setChat(group ? to : from);
        message.setMsg(body);
        message.setTime(time);
        message.setGroup(group);
        message.setIncoming(true);
        message.setDelivered(true);
        message.setStatus(STATUS_DELIVERED);
        // Saved before moving the conversation, so the conversation's last message id is the new
        // row id. Being incoming, the row is stored unread.
        saveMessage(message);
        moveConversationTo(message);

        MsgNotification notification = new MsgNotification();
        notification.setChatId(message.getChat());
        notification.setJid(message.getChat());
        notification.setNumber(from);
        ZangiContact contact = ZangiEngine.getInstance().getContactService().getContactByNumber(from);
        // The display name is null when the sender is not a saved contact, so listeners must fall
        // back to the number.
        notification.setDisplayName(contact != null ? contact.getName() : null);
        notification.setText(body);
        notification.setGroup(group);
        for (ServiceEventListener listener : listeners) {
            listener.onMessageNotification(notification, message);
        }
        for (MessageService listener : messageListeners) {
            listener.messageReceived(message);
        }
        // The chat screens are told twice, through messageReceived and then through
        // updateConversationWithMessage.
        refreshMessage(message);
    }

    // ---- conversations (ConversationDao)

    public SmsConversation getConversation(String jid) {
        return jid == null ? null : conversations().getConversationByJid(jid);
    }

    public SmsConversation findConversation(String jid) {
        return getConversation(jid);
    }

    public SmsConversation getConversationById(Long id) {
        return id == null ? null : conversations().getConversationById(id);
    }

    public List<SmsConversation> getAllConversations() {
        return conversations().getAllConversations();
    }

    public void updateConversation(SmsConversation conversation) {
        if (conversation != null) {
            conversations().updateConversation(conversation);
        }
    }

    public void setPinned(SmsConversation conversation, boolean pinned) {
        if (conversation != null) {
            conversation.setPinned(pinned);
            // The in-memory flag and the stored flag are set together, so the caller's object
            // matches the database.
            conversations().updatePinned(conversation, pinned);
        }
    }

    /** The chat's incoming messages are read. */
    public void markAsRead(String jid) {
        SQLiteDatabase db = db();
        if (jid == null || db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("isUnread", 0);
        // The badge is recalculated only when at least one unread row was cleared.
        if (db.update(MESSAGE_TABLE, values, "chatWith = ? AND isUnread = 1", new String[]{jid}) > 0) {
            BadgeManager.INSTANCE.updateCount(jid); // the badge and the chat's row in the chats list follow
        }
        // Chat screens are told the unread count is 0 even when nothing changed.
        for (MessageService listener : messageListeners) {
            listener.unreadCountChanged(0);
        }
    }

    public void markConversationRead(String jid) {
        markAsRead(jid);
    }

    /** Deletes the conversation and its messages. */
    public void deleteConversation(SmsConversation conversation) {
        if (conversation == null || conversation.getConversationJid() == null) {
            return;
        }
        SQLiteDatabase db = db();
        if (db != null) {
            // Messages are deleted by chat jid before the conversation row, so none are left
            // behind without a conversation.
            db.delete(MESSAGE_TABLE, "chatWith = ?", new String[]{conversation.getConversationJid()});
        }
        conversations().deleteConversationByJid(conversation.getConversationJid());
        EventCenter.post(EventCenter.EventName.CONVERSATION_DELETED, conversation.getConversationJid());
        // Every registered chat screen is told its history was cleared, whichever chat it shows.
        for (MessageService listener : messageListeners) {
            listener.historyCleared();
        }
    }

    public void deleteAllConversations() {
        // Iterates the list returned once by the DAO, so deletions inside the loop do not affect
        // the iteration.
        for (SmsConversation conversation : getAllConversations()) {
            deleteConversation(conversation);
        }
    }

    public void deleteAllGroupConversations() {
        for (SmsConversation conversation : conversations().getGroupConversations()) {
            deleteConversation(conversation);
        }
    }

    // ---- groups

    /**
     * A new group of the user (its owner) and the numbers' users: its t_group and t_chat_members
     * rows, and its conversation, which starts with the "created the group" message sent to the
     * members. The engine's acknowledgement of that message announces the group as created.
     */
    public SmsConversation createGroup(List<ZangiNumber> numbers) {
        GroupChatInfo group = new GroupChatInfo();
        // "Group" is the default title; it is also sent as the body of the first message.
        group.createFromContacts(numbers, "Group", "");
        SQLiteDatabase db = db();
        // A group without a room uid, or with no database, creates nothing and returns null.
        if (group.getRoomUid() == null || db == null) {
            return null;
        }
        // The generated row id becomes the group id, which saveMember needs before it will write
        // any member.
        group.setGroupId(db.insert("t_group", null, group.toContentValues()));
        for (ConversationMember member : group.getMembers()) {
            saveMember(group, member);
        }
        ZangiMessage created = newMessage(group.getRoomUid(), true, ZangiMessage.MessageType.GROUP_CREATE);
        created.setMsg(group.getTitle());
        // Sending the first message creates the conversation, through addMessage and saveMessage,
        // which is why the lookup below can find it.
        sendMessage(created, null);
        return getConversation(group.getRoomUid());
    }

    /** Stores the member's row (t_chat_members) in the group. */
    private static void saveMember(GroupChatInfo group, ConversationMember member) {
        SQLiteDatabase db = db();
        if (db != null && group.getGroupId() != null) {
            // The member object is updated in place with the group's ids, so the caller's member
            // also carries them afterwards.
            member.setGroupId(group.getGroupId());
            member.setRoomUid(group.getRoomUid());
            ContentValues values = member.toContentValues();
            // The room uid is written a second time under m_chatjid, beside whatever columns the
            // member supplies.
            values.put("m_chatjid", group.getRoomUid());
            db.insert("t_chat_members", null, values);
        }
    }

    private static void deleteMember(GroupChatInfo group, ConversationMember member) {
        SQLiteDatabase db = db();
        if (db != null && group.getGroupId() != null && member.getJid() != null) {
            // Rows are matched by group id and member jid together, so the same jid in another
            // group is left untouched.
            db.delete("t_chat_members", "m_member_group_id = ? AND m_memberjid = ?", new String[]{String.valueOf(group.getGroupId()), member.getJid()});
        }
    }

    /** The group broadcasts the group screens listen to (com.x2one.flow.GROUP_CHAT_...). */
    private static void announceGroup(String event, String roomUid) {
        // The event name is appended to a fixed action prefix, for example KICK_USER or
        // LEAVE_ROOM.
        Intent intent = new Intent("com.x2one.flow.GROUP_CHAT_" + event);
        // Setting the package limits delivery to receivers inside this application.
        intent.setPackage(ZangiApplication.getContext().getPackageName());
        intent.putExtra("com.x2one.flow.GROUP_CHAT_ROOMID", roomUid);
        ZangiApplication.getContext().sendBroadcast(intent);
    }

    /** Adds the member to the group conversation and tells the open chat. */
    public void addGroupMember(SmsConversation conversation, ConversationMember member) {
        GroupChatInfo group = conversation == null ? null : conversation.getGroupInfo();
        if (group == null || member == null) {
            return;
        }
        // A copy is edited and then set back, so a list the group hands out is never changed while
        // others may be reading it.
        List<ConversationMember> members = new ArrayList<>(group.getMembers());
        // Whether a member is already present is decided by ConversationMember.equals; a duplicate
        // is not stored again, but listeners are still told.
        if (!members.contains(member)) {
            members.add(member);
            saveMember(group, member);
        }
        group.setMembers(members);
        for (MessageService listener : messageListeners) {
            listener.groupMembersChanged(conversation.getConversationJid(), members);
        }
    }

    /** Gives the group its new name (t_group's g_name), which the chats list and the chat's title read. */
    public void renameGroup(SmsConversation conversation, String title) {
        GroupChatInfo group = conversation == null ? null : conversation.getGroupInfo();
        SQLiteDatabase db = db();
        if (group == null || db == null || group.getGroupId() == null) {
            return;
        }
        // The in-memory title changes before the row, and no listener is told here.
        group.setTitle(title);
        ContentValues values = new ContentValues();
        values.put("g_name", title);
        db.update("t_group", values, "g_group_id = ?", new String[]{String.valueOf(group.getGroupId())});
    }

    /** Adds the number's member to the chat jid's group (name shown for it). */
    public void addMember(String jid, Object contact, Object number, String name, boolean isGroup, Object callback) {
        SmsConversation conversation = getConversation(jid);
        if (conversation == null || !isGroup || name == null) {
            return;
        }
        // The name is looked up as a contact. When the contact has an app number, its first user
        // name becomes the member jid; otherwise the name itself is used.
        ZangiContact found = ZangiEngine.getInstance().getContactService().findContact(name);
        String memberJid = found != null && !found.getOnlyZangiNumbersList().isEmpty()
                ? found.getOnlyZangiNumbersList().get(0).getZangiUserName() : name;
        addGroupMember(conversation, new ConversationMember(memberJid, ConversationMember.MemberRole.GROUP_USER));
    }

    /** Takes the member out of the group; null: the user leaves it. */
    public void removeMember(SmsConversation conversation, ConversationMember member) {
        GroupChatInfo group = conversation == null ? null : conversation.getGroupInfo();
        if (group == null) {
            return;
        }
        List<ConversationMember> members = new ArrayList<>(group.getMembers());
        // A null member stands for the signed-in user, built with the user role so it can compare
        // equal to the stored entry.
        ConversationMember removed = member != null ? member : new ConversationMember(ownUsername(), ConversationMember.MemberRole.GROUP_USER);
        // The loop removes every equal entry and deletes the stored row once for each, so
        // duplicates are all cleared.
        while (members.remove(removed)) {
            deleteMember(group, removed);
        }
        group.setMembers(members);
        // A null member means the user left (LEAVE_ROOM); any other member was removed
        // (KICK_USER).
        announceGroup(member == null ? "LEAVE_ROOM" : "KICK_USER", group.getRoomUid());
        for (MessageService listener : messageListeners) {
            listener.groupMembersChanged(conversation.getConversationJid(), members);
        }
    }

    /** Leaves the group; deleteHistory also deletes the conversation. */
    public void leaveGroup(SmsConversation conversation, boolean deleteHistory) {
        // The member is removed before any deletion, so the broadcast and listener update still
        // see the group's info.
        removeMember(conversation, null);
        if (deleteHistory) {
            deleteConversation(conversation);
        }
    }

    /** Deletes the conversation of a group that has no member left. */
    public void removeGroup(Long groupId) {
        if (groupId == null) {
            return;
        }
        for (SmsConversation conversation : conversations().getGroupConversations()) {
            // Long.equals compares values, so boxed ids outside the small cached range still
            // match.
            if (groupId.equals(conversation.getGroupId())) {
                deleteConversation(conversation);
            }
        }
    }

    // ---- ChatService: contacts, favourites, block list

    @Override
    public ZangiContact getContactByExtId(Long extId) {
        return ZangiEngine.getInstance().getContactService().getContactByExtId(extId);
    }

    @Override
    public ZangiContact getContact(String number) {
        return ZangiEngine.getInstance().getContactService().getContact(number);
    }

    @Override
    public ZangiContact getContactByNumber(String number) {
        return ZangiEngine.getInstance().getContactService().getContactByNumber(number);
    }

    @Override
    public ZangiContact findContact(String number) {
        return ZangiEngine.getInstance().getContactService().findContact(number);
    }

    /** The stored number entry of the chat's number, or null. */
    public ZangiNumber findNumber(String number) {
        return ZangiEngine.getInstance().getContactService().getNumber(number);
    }

    /** The chat's shared photos, videos and files. */
    public int getSharedMediaCount(String jid) {
        return ZangiEngine.getInstance().getStorageService().getSharedMediaCount(jid);
    }

    /** The contact of the number when it is a favourite, else null. */
    @Override
    public ZangiContact getFavorite(String number) {
        ZangiContact contact = getContactByNumber(number);
        // A contact that exists but is not a favourite gives null, the same as no contact.
        return contact != null && contact.isFavorite() ? contact : null;
    }

    public int getContactsCount(String ppUriSuffix) {
        return ZangiEngine.getInstance().getContactService().getContactsCount(ppUriSuffix);
    }

    /** The contact of the number becomes a favourite. */
    @Override
    public void addFavorite(String number) {
        ZangiContact contact = getContactByNumber(number);
        if (contact != null) {
            // The value 1 passed to the block list service is what marks the contact as a
            // favourite.
            BlockListService.getInstance().setFavorite(contact, 1);
        }
    }

    @Override
    public List<String> getBlockedNumbers() {
        return BlockListService.getInstance().getBlockedNumbers();
    }

    @Override
    public void addToBlockList(String number) {
        BlockListService.getInstance().addToBlockList(number);
    }

    @Override
    public void removeFromBlockList(String number) {
        BlockListService.getInstance().removeFromBlockList(number);
    }

    @Override
    public void addToCloudBlackList(String number, boolean isZangiUser, ServiceCallback callback) {
        BlockListService.getInstance().addToCloudBlackList(number, isZangiUser, callback);
    }

    @Override
    public void deleteFromCloudBlackList(String number, boolean isZangiUser, ServiceCallback callback) {
        BlockListService.getInstance().deleteFromCloudBlackList(number, isZangiUser, callback);
    }

    /** Asks the server (CHECK_NUMBERS, off the main thread) which of the comma-separated numbers are app users. */
    @Override
    public void requestZangiNumbers(String numbers, WeakReference<ZangiNumberListener> listener) {
        if (TextUtils.isEmpty(numbers)) {
            return;
        }
        // The split and the server call run on the application's executor rather than on the
        // caller's thread.
        ZangiApplication.getMainExecutor().execute(() -> {
            List<String> asked = new ArrayList<>();
            for (String n : numbers.split(",")) {
                // Each comma-separated entry is reduced to digits, so "+12 34" becomes "1234", and
                // entries with no digits are dropped.
                String digits = n.replaceAll("[^0-9]", "");
                if (!digits.isEmpty()) {
                    asked.add(digits);
                }
            }
            com.zalrebex.zangi.core.model.http.ServiceResult<List<String>> result = ZangiHTTPServices.getInstance().checkNumbers(asked, true);
            ArrayList<ZangiNumber> found = new ArrayList<>();
            // A failed or empty answer still calls the listener, with an empty list.
            if (result != null && result.isOk() && result.getBody() != null) {
                for (String user : result.getBody()) {
                    ZangiNumber number = new ZangiNumber();
                    number.setNumber(user);
                    // Each returned user string becomes a valid app number, with its E.164 form
                    // made by prefixing "+".
                    number.setE164Number("+" + user);
                    number.setFullNumber(user);
                    number.setZangiUserName(user);
                    number.setZangi(true);
                    number.setValid(true);
                    found.add(number);
                }
            }
            // The listener is only weakly held, so if its screen was collected meanwhile the
            // result is dropped.
            ZangiNumberListener l = listener == null ? null : listener.get();
            if (l != null) {
                l.responseZangiNumber(found);
            }
        });
    }

    /** Fetches the profile of the number again. */
    public void requestUpdate(String number) {
        ZangiEngine.getInstance().getProfileService().requestProfile(number);
    }
}
