/*
 * Tests of calls that ring out unanswered: each one is made with CallsHome.missedCall, where the
 * caller hangs up before an answer. The missed-call notification, looked up by its id, is read for
 * its title, text and actions. Then its content intent or actions are followed with
 * AppHost.follow, and the screen they open is checked: a call back, recents on home, or the
 * caller's chat. The notification, recents and chat are shared state, so tearDown's
 * CallsHome.clear wipes sessions, recents and preferences after each test.
 */
package com.zalrebex.zangi.screens.phone;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.x2one.flow.R;
import com.zalrebex.zangi.AppHost;
import com.zalrebex.zangi.PhoneBook;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.recent.CallStatus;
import com.zalrebex.zangi.core.model.recent.RecentGroup;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.core.signal.SignalState;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ConversationBottomSheet;
import com.zalrebex.zangi.screens.ConversationManager;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.sms.ChatsHome;
import com.zalrebex.zangi.screens.sms.ConversationFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import static com.zalrebex.zangi.screens.phone.CallsHome.CALLER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Unanswered calls: the missed-call notification (one call, then a count), recents, and where its taps lead. */
@RunWith(RobolectricTestRunner.class)
public class MissedCallTest {
    /**
     * Id the missed-call notification is looked up by; the count form comes back under the same
     * id, so a lookup gives the latest one.
     */
    private static final int MISSED = 19833899;

    @After
    public void tearDown() {
        CallsHome.clear();
    }

    @Test
    public void missedCallsAreNotifiedAndLeadToRecentsChatAndCallBack() throws Exception {
        HomeActivity home = CallsHome.open();
        ShadowNotificationManager notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
        // Rings, lets the caller end the call before any answer, waits for the screen to finish
        // and destroys it.
        CallsHome.missedCall(CALLER);
        Notification one = notifications.getNotification(MISSED);
        assertEquals(home.getString(R.string.missed_call_title), one.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // With no contact for the number, the text is the number with a plus, here "+12015550777".
        assertEquals("+" + CALLER, one.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        RecentGroup row = ZangiEngine.getInstance().getRecentService().getRecentGroups(false).get(0);
        assertEquals(CallStatus.MISSED, row.getCallStatus());

        CallsHome.missedCall(CALLER);
        Notification count = notifications.getNotification(MISSED);
        // The second missed call replaces the first: the title becomes the count and the plural,
        // as in "2 " plus the missed-calls title.
        assertEquals("2 " + home.getString(R.string.missed_calls_title), count.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Both calls fall into the newest recents group, whose count is 2.
        assertEquals(2, ZangiEngine.getInstance().getRecentService().getRecentGroups(false).get(0).getCallCount());

        // The call action of the one-call notification calls back and clears the notification.
        Activity call = AppHost.follow(shadowOf(one.actions[0].actionIntent).getSavedIntent());
        // one still holds the first notification object, so its call action can be followed after
        // it was replaced.
        assertTrue(call instanceof CallingFragmentActivity);
        assertEquals("+" + CALLER, SignalState.getActiveSession().getRemoteNumber());
        // Calling back removes the missed-call notification.
        assertNull(notifications.getNotification(MISSED));
        call.findViewById(R.id.call_end_button).performClick();
        CallsHome.await(call::isFinishing);
        AppHost.destroyFinished();

        // The count notification's tap opens home at pager page 1; the next test shows that page
        // is recents.
        AppHost.follow(shadowOf(count.contentIntent).getSavedIntent());
        assertEquals(1, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        AppHost.destroyFinished();
        // The first action 0 called back; action 1 opens a chat, whose fragment and conversation
        // are set up later, hence the null checks before reading the jid.
        AppHost.follow(shadowOf(one.actions[1].actionIntent).getSavedIntent());
        CallsHome.await(() -> ConversationManager.INSTANCE.getConversationFragmentRef() != null
                && ConversationManager.INSTANCE.getConversationFragmentRef().get() != null
                && ConversationManager.INSTANCE.getConversationFragmentRef().get().getConversation() != null
                && ConversationManager.INSTANCE.getConversationFragmentRef().get().getConversation().getConversationJid() != null);
        // The chat is keyed by the bare number, without the plus shown in the notification.
        assertEquals(CALLER, ConversationManager.INSTANCE.getConversationFragmentRef().get().getConversation().getConversationJid());
    }

    @Test
    public void missedCallNotificationTappedWithTheAppClosedOpensRecentsAndBackLeavesNoScreen() throws Exception {
        CallsHome.open();
        CallsHome.missedCall(CALLER);
        Notification missed = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(MISSED);
        // Every screen is closed before the tap, so the intent opens as if the app had been
        // closed.
        AppHost.closeAll();

        HomeActivity home = (HomeActivity) AppHost.follow(shadowOf(missed.contentIntent).getSavedIntent());
        CallsHome.pass(2500); // home hands the missed-call event on 2 s after a start from the splash
        AppHost.destroyFinished();
        // After the finished screens are destroyed, home is the only screen alive.
        assertEquals(List.of(home), AppHost.alive());
        assertEquals(1, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        // The tab's custom view must show selection as well as the pager's page.
        assertTrue(tabs.getTabAt(1).getCustomView().isSelected() && !tabs.getTabAt(0).getCustomView().isSelected());
        assertEquals(home.getString(R.string.indicator_recent), home.getSupportActionBar().getTitle().toString());
        home.onBackPressed();
        // Back on this home finishes it, leaving no screen under it.
        assertTrue(home.isFinishing());
    }

    @Test
    public void messageActionOfAContactsMissedCallsWritesToTheirChat() throws Exception {
        // Stored before home opens, so the missed call is shown under the contact's name, not the
        // number.
        PhoneBook.storeAppUser(12015550401L, "Lena Moss", "+12015550401");
        CallsHome.open();
        CallsHome.missedCall("12015550401");
        ShadowNotificationManager notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
        assertEquals("Lena Moss", notifications.getNotification(MISSED).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        CallsHome.missedCall("12015550401"); // a second one: the count, with the contact's actions
        Notification missed = notifications.getNotification(MISSED);
        assertEquals("2 " + RuntimeEnvironment.getApplication().getString(R.string.missed_calls_title), missed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Lena Moss", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With a contact, the count notification still has both actions, call back and message.
        assertEquals(2, missed.actions.length);

        AppHost.follow(shadowOf(missed.actions[1].actionIntent).getSavedIntent());
        CallsHome.await(() -> ConversationManager.INSTANCE.getConversationFragmentRef() != null
                && ConversationManager.INSTANCE.getConversationFragmentRef().get() != null
                && ConversationManager.INSTANCE.getConversationFragmentRef().get().isResumed());
        // The caller's chat (where their messages are), not one keyed "+12015550401"; a message typed there is stored in it.
        ConversationFragment chat = ConversationManager.INSTANCE.getConversationFragmentRef().get();
        // The chat's jid is the bare number even though the contact's phone is stored with a plus.
        assertEquals("12015550401", chat.getConversation().getConversationJid());
        ConversationBottomSheet sheet = ChatsHome.find(chat.getView(), ConversationBottomSheet.class);
        sheet.getMessageInput().setText("sorry, call you back");
        sheet.getSendButton().performClick();
        // The typed message is sent and stored as the last message under the same bare-number jid.
        assertEquals("sorry, call you back", MessagingService.getInstance().getLastMessage("12015550401").getMsg());
    }
}
