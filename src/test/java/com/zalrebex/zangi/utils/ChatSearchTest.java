/*
 * Checks ChatMessageFormatter.searchChatsAndContacts against data written through the app's own
 * storage: phone-book users, incoming messages, and group rows inserted straight into the
 * database. jidsAndTitles flattens each result into a section title, chat jid, contact name or
 * message text, so whole lists can be compared at once. Each test signs in by saving the own
 * number under the configuration key and signs out by removing it. Both steps clear the
 * formatter's static username, so the owner check in group searches sees the current user.
 */
package com.zalrebex.zangi.utils;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.PhoneBook;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.conversation.storage.ConversationDao;
import com.zalrebex.zangi.core.conversation.storage.DatabaseProvider;
import com.zalrebex.zangi.core.enums.SearchTitleType;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.MessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The chat list's search: chats with matching contacts or group names, other contacts, messages. */
@RunWith(RobolectricTestRunner.class)
public class ChatSearchTest {

    /**
     * The configuration key that holds the signed-in user's number, used exactly as it is spelled
     * here.
     */
    private static final String USER = "IDENTITY_USERNAME.com.beint.zangi.core.c.b";
    private static final String OWN = "37477800100";

    @Before
    public void signIn() {
        ZangiEngine.getInstance().getConfigurationService().put(USER, OWN, true);
        // Cleared so that no username left in the static field by an earlier test carries over
        // into this one.
        ChatMessageFormatter.username = null; // a sign-in starts a new process
    }

    @After
    public void signOut() {
        ZangiEngine.getInstance().getConfigurationService().remove(USER);
        ChatMessageFormatter.username = null;
    }

    /** A group chat whose only member is the user (its owner), or someone else. */
    private static String addGroup(String uid, String name, boolean owned) {
        SQLiteDatabase db = DatabaseProvider.getWritableDatabase(RuntimeEnvironment.getApplication());
        ContentValues group = new ContentValues();
        group.put("g_name", name);
        group.put("g_uid", uid);
        ContentValues member = new ContentValues();
        // db.insert returns the new group row's id, which links this member row to the group.
        member.put("m_member_group_id", db.insert("t_group", null, group));
        member.put("m_memberjid", owned ? OWN : "37477800999");
        member.put("m_memberrole", owned ? 1 : 0);
        db.insert("t_chat_members", null, member);
        // Creates the group's conversation, so the search can return the group as a chat and not
        // only as a table row.
        new ConversationDao(RuntimeEnvironment.getApplication()).getOrCreateConversation(uid, null, true);
        return uid;
    }

    private static List<Object> jidsAndTitles(List<Object> found) {
        List<Object> list = new ArrayList<>();
        for (Object o : found) {
            // Results that are none of the three types, such as the SearchTitleType section
            // markers, are added unchanged.
            list.add(o instanceof SmsConversation ? ((SmsConversation) o).getJid()
                    : o instanceof ZangiContact ? ((ZangiContact) o).getName()
                    : o instanceof ZangiMessage ? ((ZangiMessage) o).getMsg() : o);
        }
        return list;
    }

    @Test
    public void searchFindsChatsByContactNameOtherContactsAndMessages() {
        PhoneBook.storeAppUser(77800101L, "Zorab Petrosyan", "+374 77 800101");
        PhoneBook.storeAppUser(77800102L, "Zorab Hakobyan", "+374 77 800102");
        MessagingService.getInstance().onIncomingMessage("s1", "37477800101", OWN, "hi", false, 1000L);
        MessagingService.getInstance().onIncomingMessage("s2", "37477800103", OWN, "ask zorab", false, 1001L);

        // Zorab Petrosyan has a chat (message s1 came from his number), so he is listed under chat
        // contacts by jid. Zorab Hakobyan has no chat, so he falls under other contacts. "ask
        // zorab" matches as message text, while "hi" does not.
        assertEquals(List.of(SearchTitleType.TITLE_CHAT_CONTACTS, "37477800101",
                        SearchTitleType.TITLE_OTHER_CONTACTS, "Zorab Hakobyan",
                        SearchTitleType.TITLE_MESSAGES, "ask zorab"),
                jidsAndTitles(ChatMessageFormatter.searchChatsAndContacts("zorab", true, false)));
    }

    @Test
    public void groupsMatchAtAWordStartAndOwnedOnlyDropsOthersGroups() {
        String owned = addGroup("gid77800201-" + OWN, "Ararat climbers", true);
        String others = addGroup("gid77800202-37477800999", "Club Ararat", false);
        // "Mtararat" contains "ararat" only inside a word, so a word-start search must skip it.
        String inWord = addGroup("gid77800203-" + OWN, "Mtararat", true);

        List<Object> all = jidsAndTitles(ChatMessageFormatter.searchChatsAndContacts("ararat", true, false));
        assertTrue(all.contains(owned) && all.contains(others));
        assertFalse(all.contains(inWord));
        // With the last flag true, only groups whose member row marks the user as owner (role 1)
        // stay.
        List<Object> ownedOnly = jidsAndTitles(ChatMessageFormatter.searchChatsAndContacts("ararat", true, true));
        assertTrue(ownedOnly.contains(owned));
        assertFalse(ownedOnly.contains(others));

        // An empty query with owned-only set lists every owned group, even Mtararat, and no
        // chat-contacts section.
        List<Object> noQuery = jidsAndTitles(ChatMessageFormatter.searchChatsAndContacts("", true, true));
        assertTrue(noQuery.contains(owned) && noQuery.contains(inWord));
        assertFalse(noQuery.contains(others) || noQuery.contains(SearchTitleType.TITLE_CHAT_CONTACTS));
    }
}
