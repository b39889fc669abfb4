package com.zalrebex.zangi.screens.sms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.BadgeManager;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.extended.BadgeView;
import com.zalrebex.zangi.screens.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A message from the engine: stored unread, notified, counted on the badge; read once the chat opens; answered from the notification; shown at once in its open chat. */
@RunWith(RobolectricTestRunner.class)
public class IncomingMessageTest {
    private static final String OWN = "37477940100";

    @After
    public void signOut() {
        ChatsHome.signOut();
    }

    /** Waits for the message the engine delivers from peer; returns it. */
    private static ZangiMessage receive(String peer, String text) throws Exception {
        ZangiWrapper.receiveMessage(peer, OWN, text, false);
        ChatsHome.await(() -> MessagingService.getInstance().getLastMessage(peer) != null);
        return MessagingService.getInstance().getLastMessage(peer);
    }

    private static Notification notificationOf(HomeActivity home, String text) {
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void incomingMessageIsUnreadNotifiedAndCountedUntilItsChatIsOpened() throws Exception {
        HomeActivity home = ChatsHome.signedIn("77940100");
        int before = BadgeManager.INSTANCE.getBadgeCount();
        ZangiMessage in = receive("37477940101", "new photos");

        assertTrue(in.isIncoming());
        assertEquals(1, MessagingService.getInstance().getUnreadCount("37477940101"));
        Notification notification = notificationOf(home, "new photos");
        assertEquals("37477940101", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        ChatsHome.await(() -> ChatsHome.row(home, "+37477940101") != null);
        assertEquals(List.of("+37477940101", "new photos"), ChatsHome.rows(home).get(0).subList(0, 2));
        assertEquals("1", ChatsHome.rows(home).get(0).get(3));
        assertEquals(before + 1, BadgeManager.INSTANCE.getBadgeCount());
        BadgeView badge = ChatsHome.find(home.getWindow().getDecorView(), BadgeView.class);
        assertEquals(String.valueOf(before + 1), badge.getText().toString());

        ChatsHome.open(home, "+37477940101");
        assertEquals(0, MessagingService.getInstance().getUnreadCount("37477940101"));
        assertEquals(before, BadgeManager.INSTANCE.getBadgeCount());
        assertNull(notificationOf(home, "new photos"));
    }

    @Test
    public void replyTypedIntoTheNotificationIsSentAndReadsTheChat() throws Exception {
        HomeActivity home = ChatsHome.signedIn("77940100");
        receive("37477940102", "call me?");
        Notification.Action reply = notificationOf(home, "call me?").actions[0];

        Intent typed = new Intent();
        Bundle text = new Bundle();
        text.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "in ten minutes");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, text);
        reply.actionIntent.send(home, 0, typed);
        ChatsHome.await(() -> "in ten minutes".equals(MessagingService.getInstance().getLastMessage("37477940102").getMsg()));

        ZangiMessage sent = MessagingService.getInstance().getLastMessage("37477940102");
        assertFalse(sent.isIncoming());
        assertEquals(0, MessagingService.getInstance().getUnreadCount("37477940102"));
        assertNull(notificationOf(home, "call me?"));
        ChatsHome.await(() -> MessagingService.getInstance().getMessageById(sent.getMsgId()).isDelivered());
    }

    @Test
    public void messageArrivingInTheOpenChatIsShownThereAtOnce() throws Exception {
        receive("37477940103", "are you home");
        HomeActivity home = ChatsHome.signedIn("77940100");
        ConversationFragment chat = ChatsHome.open(home, "+37477940103");
        receive("37477940103", "I am at the door");
        ChatsHome.await(() -> ChatsHome.shows(chat, "I am at the door"));
    }
}
