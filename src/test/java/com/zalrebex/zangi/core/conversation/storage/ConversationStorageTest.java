/*
 * Covers three storage paths. Messages passed through MessagingService create and update
 * conversations, which are read back through the storage service and ConversationDao, including
 * pinning, drafts, ordering and removal. Group conversations rest on rows inserted straight into
 * the group and member tables, and are read both through storage and through the DAO calls that
 * take a database handle. GifDao saves, updates, lists and deletes GIF rows, dropping any row
 * whose file no longer exists.
 */
package com.zalrebex.zangi.core.conversation.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.GifModel;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.core.services.impl.StorageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The conversation, message and GIF tables as the app's storage service and DAOs use them. */
@RunWith(RobolectricTestRunner.class)
public class ConversationStorageTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final StorageService storage = ZangiEngine.getInstance().getStorageService();

    /**
     * The message id joins "out", the jid and the time, so jid "37477100102" at 3000 gives
     * "out374771001023000", and two outgoing messages differ whenever jid or time differ.
     */
    private static ZangiMessage outgoing(String jid, String text, long time) {
        ZangiMessage m = new ZangiMessage();
        m.setMsgId("out" + jid + time);
        m.setTo(jid);
        m.setMsg(text);
        m.setTime(time);
        return m;
    }

    @Test
    public void messagesMakeConversationsThatReadBackUpdateAndDelete() {
        String jid = "37477100101", other = "37477100102";
        // The same incoming message id is delivered twice, to show that a repeat does not add a
        // second message or unread count.
        for (int delivery = 0; delivery < 2; delivery++) {
            MessagingService.getInstance().onIncomingMessage("in101", jid, "37400000000", "hello", false, 1000L);
        }
        MessagingService.getInstance().addMessage(outgoing(other, "later chat", 3000L));

        SmsConversation chat = storage.getConversationByJid(jid);
        assertEquals("delivered twice, kept once as the chat's last", "hello", chat.getLastMessage().getMsg());
        // The display number is the jid with a leading plus.
        assertEquals("+" + jid, chat.getDisplayNumber());
        // Only one unread message despite the two deliveries.
        assertEquals(1, storage.getUnreadMessagesCount(jid));

        MessagingService.getInstance().addMessage(outgoing(jid, "reply", 2000L));
        ConversationDao dao = new ConversationDao(context);
        // The conversation is fetched fresh before pinning; updatePinned returns true when the row
        // was updated.
        assertTrue(dao.updatePinned(storage.getConversationByJid(jid), true));
        // The draft is stored with a trailing space and is expected to read back trimmed.
        dao.updateIncompleteText(chat.getId(), "draft ");
        chat = storage.getConversationByJid(jid);
        assertEquals("reply", chat.getLastMessage().getMsg());
        assertTrue(chat.isPinned());
        assertEquals("draft", chat.getIncompleteText());
        // For a jid that already has a conversation, getOrCreateConversation returns the existing
        // row's id instead of making a new one.
        assertEquals(chat.getId(), dao.getOrCreateConversation(jid, null, false).getId());

        // Only this test's two jids are kept, so the order check ignores any other stored
        // conversations.
        List<String> order = new ArrayList<>();
        for (SmsConversation c : storage.getAllConversations()) {
            if (c.getJid().equals(jid) || c.getJid().equals(other)) {
                order.add(c.getJid());
            }
        }
        // other's last message is at 3000 and jid's reply at 2000, so the newer chat must come
        // first.
        assertEquals(List.of(other, jid), order);

        storage.removeConversation(jid);
        assertNull(storage.getConversationByJid(jid));
        // Removing the conversation also leaves no unread count for its jid.
        assertEquals(0, storage.getUnreadMessagesCount(jid));
        assertNotNull(storage.getConversationByJid(other));
    }

    @Test
    public void groupConversationsReadTheirGroupAndMembers() {
        // The same string serves as the group's g_uid and as the conversation jid.
        String gid = "gid77100201-37400000000";
        SQLiteDatabase db = DatabaseProvider.getWritableDatabase(context);
        ContentValues group = new ContentValues();
        group.put("g_name", "Climbers");
        group.put("g_uid", gid);
        // insert returns the new row id, which each member row uses as m_member_group_id to point
        // at this group.
        long groupId = db.insert("t_group", null, group);
        for (String member : new String[]{"37400000000", "37477100202"}) {
            ContentValues m = new ContentValues();
            m.put("m_member_group_id", groupId);
            m.put("m_memberjid", member);
            m.put("m_memberrole", 0);
            db.insert("t_chat_members", null, m);
        }
        ConversationDao dao = new ConversationDao(context);
        // Passing true creates or fetches the conversation as a group conversation.
        long id = dao.getOrCreateConversation(gid, null, true).getId();

        SmsConversation read = storage.getConversationByJid(gid);
        assertTrue(read.isGroup());
        assertEquals("Climbers", read.getDisplayName());
        // Both inserted member rows are read back through the join with the group.
        assertEquals(2, read.getGroup().getMembers().size());
        // The upgrade steps' read (columns only, no join) finds the same stored group conversation.
        SmsConversation viaDb = dao.getOrCreateConversationWithDb(gid, true, db);
        assertEquals(id, viaDb.getId());
        assertEquals("Climbers", viaDb.getGroup().getName());
        // Exactly one conversation row holds this jid.
        assertEquals(List.of(id), dao.getConversationIdsByJid(gid, db));
    }

    @Test
    public void gifRecordsAreSavedOnceUpdatedListedAndDeleted() throws Exception {
        GifDao dao = new GifDao(context);
        File kept = File.createTempFile("kept", ".gif");
        File gone = new File(kept.getParent(), "gone-77100301.gif");
        // The same id is saved twice; the reads after this require the second save's values, time
        // 30 and width 40.
        dao.save(new GifModel("gif301", 10L, 1, 1, kept.getPath(), null));
        dao.save(new GifModel("gif301", 30L, 40, 20, kept.getPath(), "thumb"));
        // This path is never created, so the listing treats the GIF's file as gone.
        dao.save(new GifModel("gif302", 20L, 5, 5, gone.getPath(), null));

        GifModel read = dao.getById("gif301");
        assertEquals(30L, read.getGifTime());
        assertEquals(40, read.getGifWidth());
        read.setGifTime(50L);
        dao.update(read, false);
        assertEquals(50L, dao.getById("gif301").getGifTime());

        int seen = 0;
        for (GifModel g : dao.getAll()) {
            assertFalse("a GIF whose file is gone is not listed", g.getGifId().equals("gif302"));
            seen += g.getGifId().equals("gif301") ? 1 : 0;
        }
        // gif301 is listed exactly once, so saving it twice left a single row.
        assertEquals(1, seen);
        assertNull("and its row is dropped", dao.getById("gif302"));

        dao.deleteById("gif301");
        assertNull(dao.getById("gif301"));
    }
}
