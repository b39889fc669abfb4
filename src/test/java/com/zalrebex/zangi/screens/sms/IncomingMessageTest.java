/*
 * Checks how incoming one-to-one messages travel through the app: into storage as unread, into a
 * system notification, onto the home badge and the launcher's icon badge, and back down to read.
 * Messages are injected through ZangiWrapper.receiveMessage addressed to OWN, and the tests wait
 * until MessagingService holds them. Results are then read from the notification manager's shadow,
 * from broadcasts to the launcher, from the chats list rows and from the open chat's views.
 * Reading is triggered in three ways: opening the chat, opening it from its notification, and
 * replying from the notification's action.
 */
package com.zalrebex.zangi.screens.sms;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.x2one.flow.R;

import com.zalrebex.zangi.AppHost;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.BadgeManager;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.extended.BadgeView;
import com.zalrebex.zangi.screens.ConversationManager;
import com.zalrebex.zangi.screens.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A message from the engine: stored unread, notified, counted on the badge; read once the chat opens; answered from the notification; shown at once in its open chat, below the header of the messages that were unread, and read there. */
@RunWith(RobolectricTestRunner.class)
public class IncomingMessageTest {
    /**
     * The signed-in user's number as the engine addresses it: the country prefix plus the number
     * passed to ChatsHome.signedIn.
     */
    private static final String OWN = "37477940100";

    @After
    public void signOut() {
        ChatsHome.signOut();
    }

    /** Waits for the message the engine delivers from peer; returns it. */
    private static ZangiMessage receive(String peer, String text) throws Exception {
        // The last argument is false, as for one-to-one messages, in contrast to the group tests,
        // which pass true.
        ZangiWrapper.receiveMessage(peer, OWN, text, false);
        // Receiving is asynchronous, so the check is repeated until the peer has a last message.
        // If the peer already had messages, this passes at once and may return the earlier one.
        ChatsHome.await(() -> MessagingService.getInstance().getLastMessage(peer) != null);
        return MessagingService.getInstance().getLastMessage(peer);
    }

    /**
     * Finds a posted notification by its text, so the tests do not depend on notification ids;
     * returns null when none matches, which is how a removed notification is detected.
     */
    private static Notification notificationOf(HomeActivity home, String text) {
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing text into "null", so a notification without text
            // never matches.
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        return null;
    }

    /** The count the launcher was told last for the app icon (ShortcutBadger's broadcast to it), or -1. */
    private static int iconBadge(Context context) {
        // Starts at -1, which stays the answer when no badge broadcast was sent or the last one
        // carried no count.
        int count = -1;
        for (Intent sent : shadowOf((Application) context.getApplicationContext()).getBroadcastIntents()) {
            // Every broadcast is scanned and only the last badge update counts: updates of 3 and
            // then 2 give 2. Other broadcasts leave the value as it was.
            count = "android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction()) ? sent.getIntExtra("badge_count", -1) : count;
        }
        return count;
    }

    @Test
    public void incomingMessageIsUnreadNotifiedAndCountedUntilItsChatIsRead() throws Exception {
        // Registering this ResolveInfo makes an intent with the badge action resolve to an
        // activity, so the test can see the broadcasts to the launcher.
        ResolveInfo launcher = new ResolveInfo(); // a launcher that shows badges on the app icon
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher.with.badges";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        HomeActivity home = ChatsHome.signedIn("77940100");
        // The unread count from before the message, so the checks below hold whatever was already
        // unread.
        int before = BadgeManager.INSTANCE.getBadgeCount();
        ZangiMessage in = receive("37477940101", "new photos");

        // The message is stored as incoming, and its peer has exactly one unread message.
        assertTrue(in.isIncoming());
        assertEquals(1, MessagingService.getInstance().getUnreadCount("37477940101"));
        Notification notification = notificationOf(home, "new photos");
        // With no contact saved for the peer, the notification's title is the bare number.
        assertEquals("37477940101", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        ChatsHome.await(() -> ChatsHome.row(home, "+37477940101") != null);
        // A chats row is a list of texts: name, last message, time, and then the unread count
        // while there is one. The chats list shows the number with "+".
        assertEquals(List.of("+37477940101", "new photos"), ChatsHome.rows(home).get(0).subList(0, 2));
        assertEquals("1", ChatsHome.rows(home).get(0).get(3));
        // The badge manager, the home badge view and the launcher broadcast must all rise by
        // exactly one.
        assertEquals(before + 1, BadgeManager.INSTANCE.getBadgeCount());
        BadgeView badge = ChatsHome.find(home.getWindow().getDecorView(), BadgeView.class);
        assertEquals(String.valueOf(before + 1), badge.getText().toString());
        assertEquals(before + 1, iconBadge(home));

        ChatsHome.open(home, "+37477940101");
        // Opening the chat marks its one message read, and the badge drops back to the count
        // before it.
        assertEquals(0, MessagingService.getInstance().getUnreadCount("37477940101"));
        assertEquals(before, BadgeManager.INSTANCE.getBadgeCount());
        assertEquals(before, iconBadge(home)); // the app icon follows the reading, home not resumed
        // The notification is cancelled once its chat is read.
        assertNull(notificationOf(home, "new photos"));
        // Back is sent as a key event to the home activity to close the chat.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A row of three texts means the unread count is gone.
        ChatsHome.await(() -> ChatsHome.rows(home).get(0).size() == 3); // name, message, time: the row's count went with the reading
    }

    @Test
    public void photoIsNotifiedByItsLabel() throws Exception {
        HomeActivity home = ChatsHome.signedIn("77940100");
        // A message whose text is "photo message" is notified with the app's image label instead
        // of its text.
        receive("37477940105", "photo message");
        assertNotNull(notificationOf(home, home.getString(R.string.send_image_message)));
    }

    @Test
    public void chatOpenedFromItsNotificationLowersTheBadgeToTheStoredCount() throws Exception {
        HomeActivity home = ChatsHome.signedIn("77940100");
        // Three messages from two peers: one from the first peer, two from the second.
        receive("37477940103", "one");
        receive("37477940104", "two");
        receive("37477940104", "three");
        BadgeView badge = ChatsHome.find(home.getWindow().getDecorView(), BadgeView.class);
        // The badge counts messages, not chats, so it reads 3.
        ChatsHome.await(() -> "3".equals(badge.getText().toString()));

        // The notification's content intent is followed the way a tap would, opening that peer's
        // chat.
        AppHost.follow(shadowOf(notificationOf(home, "one").contentIntent).getSavedIntent());
        ChatsHome.await(() -> MessagingService.getInstance().getUnreadCount("37477940103") == 0);
        // Storage still holds the second peer's two unread messages, so the badge should read 2,
        // not 0.
        assertEquals(2, ZangiEngine.getInstance().getStorageService().getUnreadCount());
        assertEquals("2", badge.getText().toString());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Done once the chat fragment is gone, cleared from the weak reference, or no longer
        // visible; any of the three means the chat has closed.
        ChatsHome.await(() -> ConversationManager.INSTANCE.getConversationFragmentRef() == null
                || ConversationManager.INSTANCE.getConversationFragmentRef().get() == null
                || !ConversationManager.INSTANCE.getConversationFragmentRef().get().isVisible());
        // Closing the chat must not change the badge; it keeps the stored count of 2.
        assertEquals("2", badge.getText().toString());
    }

    @Test
    public void replyTypedIntoTheNotificationIsSentAndReadsTheChat() throws Exception {
        HomeActivity home = ChatsHome.signedIn("77940100");
        receive("37477940102", "call me?");
        // The notification's first action is the reply action carrying a RemoteInput.
        Notification.Action reply = notificationOf(home, "call me?").actions[0];

        Intent typed = new Intent();
        Bundle text = new Bundle();
        // The typed reply goes under the RemoteInput's result key, the way the system would fill
        // it in.
        text.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "in ten minutes");
        // Adds the result bundle to an empty intent, which is then used as the fill-in intent for
        // the action.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, text);
        // Sending the action's PendingIntent with that fill-in intent stands in for the user's
        // reply from the notification.
        reply.actionIntent.send(home, 0, typed);
        ChatsHome.await(() -> "in ten minutes".equals(MessagingService.getInstance().getLastMessage("37477940102").getMsg()));

        ZangiMessage sent = MessagingService.getInstance().getLastMessage("37477940102");
        // The reply is stored as outgoing, and replying marks the incoming message read and
        // cancels its notification.
        assertFalse(sent.isIncoming());
        assertEquals(0, MessagingService.getInstance().getUnreadCount("37477940102"));
        assertNull(notificationOf(home, "call me?"));
        // The reply is expected to be delivered like a message sent from the chat.
        ChatsHome.await(() -> MessagingService.getInstance().getMessageById(sent.getMsgId()).isDelivered());
    }

    @Test
    public void messagesArrivingInTheOpenChatAreShownThereAtOnceReadAndBelowTheUnreadHeader() throws Exception {
        // Received before sign-in, so this message is already unread when the chat is opened.
        ZangiMessage unread = receive("37477940103", "are you home");
        // No sender is set, so the test treats this message as the user's own; its time is one
        // second after the unread one, so it sorts below it.
        ZangiMessage forwarded = new ZangiMessage(); // the user's own message after the unread one
        forwarded.setMsgId("fw1");
        forwarded.setTo("37477940103");
        forwarded.setMsg("the keys photo");
        forwarded.setTime(unread.getTime() + 1000);
        MessagingService.getInstance().addMessage(forwarded);
        // Signing in after the messages are stored means the chat opens with one unread message.
        HomeActivity home = ChatsHome.signedIn("77940100");
        ConversationFragment chat = ChatsHome.open(home, "+37477940103");
        // The header's text for exactly one unread message, from the plural resource.
        String header = home.getResources().getQuantityString(R.plurals.unread_messages, 1, 1);
        // The unread message is searched for inside the header's parent, so header and message
        // must share that parent, with the header shown with the first unread message.
        assertNotNull(ChatsHome.withText((View) ChatsHome.withText(chat.getView(), header).getParent(), "are you home"));

        ZangiWrapper.receiveMessage("37477940103", OWN, "I am at the door", false);
        ZangiWrapper.receiveMessage("37477940103", OWN, "hurry", false);
        // The new messages must appear in the chat that is already open, without reopening it.
        ChatsHome.await(() -> ChatsHome.shows(chat, "I am at the door") && ChatsHome.shows(chat, "hurry"));
        // The header stays with the message that was unread when the chat opened and does not move
        // to the new messages.
        assertNotNull(ChatsHome.withText((View) ChatsHome.withText(chat.getView(), header).getParent(), "are you home"));
        // Messages arriving in the open chat are read at once, so the peer has no unread messages.
        assertEquals(0, MessagingService.getInstance().getUnreadCount("37477940103"));
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // After closing the chat, its row shows the last new message and has only three texts,
        // with no unread count.
        ChatsHome.await(() -> ChatsHome.rows(home).get(0).size() == 3 && "hurry".equals(ChatsHome.rows(home).get(0).get(1))); // no unread count
    }
}
