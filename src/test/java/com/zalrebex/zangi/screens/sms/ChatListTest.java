/*
 * Seeds chats before sign-in: two incoming messages from a stored app user and one sent message to
 * an unknown number. The test checks how the list shows them: newest first, the sent chat without
 * an unread count, and the contact's chat by name with count 2. A query typed into the toolbar's
 * search lists matches under Chats, Contacts and Messages headers. Back then collapses the search
 * without closing home, and the list returns to the two chats.
 */
package com.zalrebex.zangi.screens.sms;

import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.x2one.flow.R;

import com.zalrebex.zangi.PhoneBook;
import com.zalrebex.zangi.AppHost;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.screens.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The chats tab: the stored chats with their last message and unread count, and the search over chats, contacts and messages, closed with Back. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    @Before
    public void start() {
        AppHost.freshProcess();
    }

    @After
    public void signOut() {
        ChatsHome.signOut();
    }

    @Test
    public void chatsShowLastMessageAndUnreadCountAndSearchFindsChatsContactsAndMessages() throws Exception {
        long now = System.currentTimeMillis();
        PhoneBook.storeAppUser(77910101L, "Karen Sargsyan", "+37477910101");
        PhoneBook.storeAppUser(77910103L, "Karen Avagyan", "+37477910103");
        MessagingService messaging = MessagingService.getInstance();
        messaging.onIncomingMessage("cl1", "37477910101", "37477910100", "see you", false, now - 3000);
        messaging.onIncomingMessage("cl2", "37477910101", "37477910100", "at five", false, now - 2000);
        // A sent message, added directly, makes a chat with 37477910102 that has no unread
        // messages.
        ZangiMessage sent = new ZangiMessage();
        sent.setMsgId("cl3");
        sent.setTo("37477910102");
        sent.setMsg("ask karen");
        sent.setTime(now - 1000);
        messaging.addMessage(sent);

        HomeActivity home = ChatsHome.signedIn("77910100");
        List<List<String>> rows = ChatsHome.rows(home);
        // Its time, now-1000, is the newest of the three messages, so this chat is first.
        assertEquals("+37477910102", rows.get(0).get(0));
        assertEquals("ask karen", rows.get(0).get(1));
        // Name, message and time only; a shown unread count would be a fourth text.
        assertEquals(3, rows.get(0).size()); // no unread count
        assertEquals(List.of("Karen Sargsyan", "at five"), rows.get(1).subList(0, 2));
        // Index 2 is the time; index 3 counts the two incoming messages.
        assertEquals("2", rows.get(1).get(3));

        MenuItem item = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.searchSms);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery("karen", false);
        // The search result is polled until its Messages header row exists; only then are the
        // other headers and matches checked.
        ChatsHome.await(() -> ChatsHome.row(home, "Messages") != null);
        assertTrue(ChatsHome.row(home, "Chats") != null && ChatsHome.row(home, "Karen Sargsyan") != null);
        // Karen Avagyan has no chat, so only the contact search can list her.
        assertTrue(ChatsHome.row(home, "Contacts") != null && ChatsHome.row(home, "Karen Avagyan") != null);
        assertTrue(ChatsHome.row(home, "ask karen") != null);

        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // Back closes the search, home stays
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(item.isActionViewExpanded() || home.isFinishing());
        // ChatsHome.rows counts only conversation rows, so a count of two, with no Messages
        // header, means the search rows are gone and both chats are back.
        ChatsHome.await(() -> ChatsHome.row(home, "Messages") == null && ChatsHome.rows(home).size() == 2);
    }
}
