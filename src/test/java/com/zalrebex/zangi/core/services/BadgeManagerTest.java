/*
 * Follows the badge total while three unread incoming messages arrive in two chats, one chat is
 * marked read and the other is removed, with an event-bus observer recording each badge
 * announcement intent. Counts are checked relative to the value taken after updateCount(null), so
 * messages stored earlier do not affect the assertions.
 */
package com.zalrebex.zangi.core.services;

import android.content.Intent;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.common.EventCenter;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.utils.ConversationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The app badge: the unread count of all chats, announced to the chat list. */
@RunWith(RobolectricTestRunner.class)
public class BadgeManagerTest {

    @Test
    public void badgeCountsUnreadMessagesAndFollowsReadingAndRemoval() throws Exception {
        List<Intent> announced = new ArrayList<>();
        EventCenter.addObserver(this, EventCenter.EventName.CONVERSATION_BADGES_CHANGED, data -> {
            announced.add((Intent) data);
            return kotlin.Unit.INSTANCE;
        });
        // Recomputing with no jid first gives a baseline that includes whatever was already
        // unread.
        BadgeManager.INSTANCE.updateCount(null);
        int before = BadgeManager.INSTANCE.getBadgeCount();

        MessagingService messaging = MessagingService.getInstance();
        messaging.onIncomingMessage("b1", "37477700101", "37400000000", "one", false, 1000L);
        messaging.onIncomingMessage("b2", "37477700101", "37400000000", "two", false, 1001L);
        messaging.onIncomingMessage("b3", "37477700102", "37400000000", "three", false, 1002L);
        BadgeManager.INSTANCE.updateCount("37477700101");
        // Three new unread messages were added: two in the first chat and one in the second.
        assertEquals(before + 3, BadgeManager.INSTANCE.getBadgeCount());
        // The newest announcement carries the chat-list badge action.
        assertEquals("com.x2one.flow.ScreenTabSms.badge", announced.get(announced.size() - 1).getAction());

        messaging.markConversationRead("37477700102");
        BadgeManager.INSTANCE.refreshBadge(ZangiEngine.getInstance().getStorageService().getConversationByJid("37477700102"));
        // Reading the second chat and refreshing its badge removes its one unread message: before
        // + 3 - 1.
        assertEquals(before + 2, BadgeManager.INSTANCE.getBadgeCount());

        // The chat list removes a chat: its unread messages leave the badge at once, the chat leaves storage.
        SmsConversation chat = ConversationUtils.prepareConversation(ZangiEngine.getInstance().getStorageService().getConversationByJid("37477700101"));
        BadgeManager.INSTANCE.onMessageRemoved(chat);
        // The chat's two unread messages leave the count at once, back to the baseline.
        assertEquals(before, BadgeManager.INSTANCE.getBadgeCount());
        // The announcement naming the removed jid comes later; up to 100 rounds of 20 ms, draining
        // the main looper each time, wait for it.
        for (int i = 0; i < 100 && !"37477700101".equals(announced.get(announced.size() - 1).getStringExtra("com.x2one.flow.c_jid")); i++) {
            Thread.sleep(20);
            idleMainLooper();
        }
        assertEquals("37477700101", announced.get(announced.size() - 1).getStringExtra("com.x2one.flow.c_jid"));
        assertNull(ZangiEngine.getInstance().getStorageService().getConversationByJid("37477700101"));
        // Removing the observer stops later posts from reaching this test's list.
        EventCenter.removeObserver(this);
    }
}
