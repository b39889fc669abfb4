/*
 * Checks sending text from a chat screen. The text is typed into ConversationBottomSheet's input
 * and sent, then checked in three places: in MessagingService storage by the peer's last message
 * and by message id, in the chat's views, and in the chats list rows on HomeActivity. Delivery
 * comes from the engine's acknowledgement, which is asynchronous, so the tests wait on isDelivered
 * before checking the delivered state. Covered cases are a reply that quotes a message, editing
 * and deleting a message, keeping a draft, starting a new chat from a picked contact, and the chat
 * setting that moves the user's own messages to the left. The helpers side and quotes read a
 * bubble's layout gravity and its quoted text from the view tree.
 */
package com.zalrebex.zangi.screens.sms;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.x2one.flow.R;
import com.zalrebex.zangi.AppHost;
import com.zalrebex.zangi.PhoneBook;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.HomeTabsAdapter;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.items.ContactTabAdapterItem;
import com.zalrebex.zangi.screens.ConversationBottomSheet;
import com.zalrebex.zangi.screens.ConversationManager;
import com.zalrebex.zangi.screens.ConversationToolBar;
import com.zalrebex.zangi.screens.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * A text typed in a chat and sent: stored, shown, and delivered once the engine acknowledges it; sent in a new chat with
 * a picked contact, as a reply, edited, deleted, kept as a draft.
 */
@RunWith(RobolectricTestRunner.class)
public class SendMessageTest {
    /**
     * The peer's number as stored, without "+". The chats list shows it with "+".
     */
    private static final String PEER = "37477930101";

    @Before
    public void start() {
        AppHost.freshProcess();
    }

    @After
    public void signOut() {
        ChatsHome.signOut();
    }

    @Test
    public void sentTextIsStoredShownAndMarkedDeliveredOnAcknowledgement() throws Exception {
        // An incoming message from one second earlier creates the chat, so it can be opened from
        // the chats list.
        MessagingService.getInstance().onIncomingMessage("sm1", PEER, "37477930100", "lunch?", false, System.currentTimeMillis() - 1000);
        HomeActivity home = ChatsHome.signedIn("77930100");
        ConversationFragment chat = ChatsHome.open(home, "+" + PEER);

        ConversationBottomSheet sheet = ChatsHome.find(chat.getView(), ConversationBottomSheet.class);
        // The spaces at either end are dropped before sending, so "  yes, at one " is stored as
        // "yes, at one".
        sheet.getMessageInput().setText("  yes, at one ");
        sheet.getSendButton().performClick();
        ZangiMessage sent = MessagingService.getInstance().getLastMessage(PEER);
        assertEquals("yes, at one", sent.getMsg());
        // Right after sending, the message is outgoing and not yet delivered.
        assertFalse(sent.isIncoming() || sent.isDelivered());
        // Sending clears the input.
        assertEquals("", sheet.getMessageInput().getText().toString());

        // Delivery waits for the engine's acknowledgement, so the check is repeated until it
        // shows.
        ChatsHome.await(() -> MessagingService.getInstance().getMessageById(sent.getMsgId()).isDelivered());
        assertEquals(MessagingService.STATUS_DELIVERED, MessagingService.getInstance().getMessageById(sent.getMsgId()).getStatus());
        List<String> texts = new ArrayList<>();
        ChatsHome.texts(chat.getView(), texts);
        int row = texts.indexOf("yes, at one");
        // The sent text comes after the incoming one, and the text right after it ends with two
        // check marks, which the test takes as the delivered mark.
        assertTrue(texts.toString(), row > texts.indexOf("lunch?") && texts.get(row + 1).endsWith("\u2713\u2713"));
        assertEquals("yes, at one", ChatsHome.rows(home).get(0).get(1));
        // By default the user's own bubble is on the end side.
        assertEquals(Gravity.END, side(chat.getView(), "yes, at one"));

        // Chat settings, "my messages on the left": the chat, left and opened again, shows the sent message on the left.
        chat.getActivity().onBackPressed();
        idleMainLooper();
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(3).select();
        idleMainLooper();
        ((HomeTabsAdapter) ((ViewPager) home.findViewById(R.id.pager)).getAdapter()).getFragment(3).getView().findViewById(R.id.chat_settings_container).performClick();
        idleMainLooper();
        Activity settings = AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Toggling the switch puts the user's own messages on the left.
        settings.findViewById(R.id.switch_left_right).performClick();
        AppHost.back(settings);
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(0).select();
        chat = ChatsHome.open(home, "+" + PEER);
        // After the switch, the same bubble is on the start side.
        assertEquals(Gravity.START, side(chat.getView(), "yes, at one"));
    }

    /** The side (layout gravity) of the message bubble showing text. */
    private static int side(View view, String text) {
        // When this view shows the text, the search climbs its parents to the first
        // LinearLayout.LayoutParams with a set gravity; -1 is the default, meaning no gravity was
        // set.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            for (View v = view; ; v = (View) v.getParent()) {
                if (v.getLayoutParams() instanceof LinearLayout.LayoutParams && ((LinearLayout.LayoutParams) v.getLayoutParams()).gravity != -1) {
                    return ((LinearLayout.LayoutParams) v.getLayoutParams()).gravity;
                }
            }
        }
        // Otherwise the children are searched depth first, and the first non-zero answer wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            int side = side(((ViewGroup) view).getChildAt(i), text);
            if (side != 0) {
                return side;
            }
        }
        // 0 means no view under this one shows the text.
        return 0;
    }

    @Test
    public void newChatFromTheChatsTabPicksAContactAndSendsToIt() throws Exception {
        PhoneBook.storeAppUser(77930201L, "Ani Petrosyan", "+37477930201");
        PhoneBook.storeAppUser(77930202L, "Aram Hakobyan", "+37477930202");
        HomeActivity home = ChatsHome.signedIn("77930200");
        // The floating button opens the contacts tab, where a contact is picked to start a chat.
        home.findViewById(R.id.fabButton).performClick();
        ChatsHome.await(() -> home.getSupportFragmentManager().findFragmentByTag("TAB_CONTACTS") != null);
        // A one-second idle lets the contacts list fill before it is read.
        idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView picker = home.getSupportFragmentManager().findFragmentByTag("TAB_CONTACTS").getView().findViewById(R.id.rv_contacts);
        // The RecyclerView is measured and laid out at 1080 by 20000 so it creates rows for the
        // contacts; without a layout it has no child rows to click.
        picker.measure(0, 0);
        picker.layout(0, 0, 1080, 20000);
        for (int i = 0; i < picker.getChildCount(); i++) {
            ContactTabAdapterItem row = (ContactTabAdapterItem) picker.getChildAt(i);
            // A row's text may be null; only the row with the picked name is clicked.
            if (row.textView.getText() != null && "Ani Petrosyan".contentEquals(row.textView.getText())) {
                row.performClick();
            }
        }
        ConversationFragment chat = ConversationManager.INSTANCE.getConversationFragmentRef().get();
        ConversationToolBar toolbar = ChatsHome.find(chat.getView(), ConversationToolBar.class);
        // The toolbar's confirm action opens the chat with the picked contact.
        toolbar.getMenu().performIdentifierAction(R.id.confirm_button, 0);
        idleMainLooper(1, TimeUnit.SECONDS);
        // The title shows the contact's saved name, not the number.
        assertEquals("Ani Petrosyan", toolbar.getTitleView().getText().toString());

        ConversationBottomSheet sheet = ChatsHome.find(chat.getView(), ConversationBottomSheet.class);
        sheet.getMessageInput().setText("hello Ani");
        sheet.getSendButton().performClick();
        // The message is stored under the contact's number without "+".
        assertEquals("hello Ani", MessagingService.getInstance().getLastMessage("37477930201").getMsg());
        ChatsHome.await(() -> ChatsHome.shows(chat, "hello Ani"));
    }

    @Test
    public void replyShowsTheQuotedMessageAtOnceAndAfterTheChatIsReopened() throws Exception {
        PhoneBook.storeAppUser(77930301L, "Gayane Hakobyan", "+37477930301");
        MessagingService.getInstance().onIncomingMessage("rp1", "37477930301", "37477930300", "lunch?", false, System.currentTimeMillis() - 1000);
        HomeActivity home = ChatsHome.signedIn("77930300");
        ConversationFragment chat = ChatsHome.open(home, "Gayane Hakobyan");
        // Chooses reply from the message's actions, so the next send quotes it.
        ChatsHome.messageAction(chat, "lunch?", R.string.reply);
        ConversationBottomSheet sheet = ChatsHome.find(chat.getView(), ConversationBottomSheet.class);
        sheet.getMessageInput().setText("at one");
        sheet.getSendButton().performClick();
        ZangiMessage sent = MessagingService.getInstance().getLastMessage("37477930301");
        // The reply keeps the numeric stored id of the quoted message, not its string message id.
        assertEquals(MessagingService.getInstance().getMessageById("rp1").getId(), (long) sent.getRepId());
        ChatsHome.await(() -> MessagingService.getInstance().getMessageById(sent.getMsgId()).isDelivered());
        // The quote must appear in the open chat without reopening it.
        ChatsHome.await(() -> quotes(chat, "at one", "lunch?"));

        home.onBackPressed();
        ConversationFragment reopened = ChatsHome.open(home, "Gayane Hakobyan");
        // After reopening, the quote is rebuilt from storage.
        assertTrue(quotes(reopened, "at one", "lunch?"));
    }

    @Test
    public void editedMessageShowsItsNewTextOnceAndLeavesTheInputEmptyAndDeletedLeavesTheRowToThePreviousOne() throws Exception {
        PhoneBook.storeAppUser(77930401L, "Narek Grigoryan", "+37477930401");
        // 86,400,000 ms is one day, so the question is two days old and the other chat's message
        // is one day old.
        long asked = System.currentTimeMillis() - 2 * 86_400_000L;
        MessagingService.getInstance().onIncomingMessage("ed1", "37477930401", "37477930400", "when?", false, asked);
        // A message in a second chat makes that chat newer than the edited one.
        MessagingService.getInstance().onIncomingMessage("ed2", "37477930402", "37477930400", "news", false, asked + 86_400_000L);
        HomeActivity home = ChatsHome.signedIn("77930400");
        ConversationFragment chat = ChatsHome.open(home, "Narek Grigoryan");
        ConversationBottomSheet sheet = ChatsHome.find(chat.getView(), ConversationBottomSheet.class);
        sheet.getMessageInput().setText("at five");
        sheet.getSendButton().performClick();
        ZangiMessage sent = MessagingService.getInstance().getLastMessage("37477930401");
        ChatsHome.await(() -> MessagingService.getInstance().getMessageById(sent.getMsgId()).isDelivered());
        ChatsHome.await(() -> ChatsHome.shows(chat, "at five"));

        ChatsHome.messageAction(chat, "at five", R.string.edit);
        // Choosing edit puts the message's current text in the input.
        assertEquals("at five", sheet.getMessageInput().getText().toString());
        sheet.getMessageInput().setText("at six");
        sheet.getSendButton().performClick();
        // Sending an edit clears the input and changes the stored text under the same message id.
        assertEquals("", sheet.getMessageInput().getText().toString());
        assertEquals("at six", MessagingService.getInstance().getMessageById(sent.getMsgId()).getMsg());
        // A one-second idle lets the chat redraw before its texts are read.
        idleMainLooper(1, TimeUnit.SECONDS);
        List<String> texts = new ArrayList<>();
        ChatsHome.texts(chat.getView(), texts);
        // The first and last index are equal, so the new text is not shown twice.
        assertEquals(texts.toString(), texts.indexOf("at six"), texts.lastIndexOf("at six"));
        assertFalse(texts.contains("at five"));

        // Deleted, the edited last message leaves the chat's row to the one before it (not to its edit record), below the newer chat.
        ChatsHome.messageAction(chat, "at six", R.string.delete);
        ChatsHome.await(() -> !ChatsHome.shows(chat, "at six"));
        home.onBackPressed();
        // Row 1 is the edited chat, which now shows the question again as its last message.
        ChatsHome.await(() -> "when?".equals(ChatsHome.rows(home).get(1).get(1)));
        // The row's time is the question's date in the short date format, since that message is
        // two days old.
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(asked)), ChatsHome.rows(home).get(1).get(2));
        // Row 0 is the newer chat, which stays above.
        assertEquals("+37477930402", ChatsHome.rows(home).get(0).get(0));
    }

    @Test
    public void draftTypedAndLeftWithBackIsKeptForTheChat() throws Exception {
        PhoneBook.storeAppUser(77930501L, "Lilit Sargsyan", "+37477930501");
        MessagingService.getInstance().onIncomingMessage("dr1", "37477930501", "37477930500", "news?", false, System.currentTimeMillis() - 1000);
        HomeActivity home = ChatsHome.signedIn("77930500");
        ConversationFragment chat = ChatsHome.open(home, "Lilit Sargsyan");
        // The text is typed but never sent.
        ChatsHome.find(chat.getView(), ConversationBottomSheet.class).getMessageInput().setText("tell you later");
        home.onBackPressed();
        // Leaving with back stores the text as the conversation's incomplete text, so the check is
        // repeated until it is saved.
        ChatsHome.await(() -> "tell you later".equals(ZangiEngine.getInstance().getStorageService().getConversationByJid("37477930501").getIncompleteText()));

        ConversationFragment reopened = ChatsHome.open(home, "Lilit Sargsyan");
        // Reopening puts the stored draft back in the input.
        assertEquals("tell you later", ChatsHome.find(reopened.getView(), ConversationBottomSheet.class).getMessageInput().getText().toString());
    }

    /** Whether the chat's message showing text quotes the message showing quoted. */
    private static boolean quotes(ConversationFragment chat, String text, String quoted) {
        List<String> texts = new ArrayList<>();
        // The quoted message is looked for among the texts of the message text's parent.
        TextView body = ChatsHome.withText(chat.getView(), text);
        // If the message is not shown yet, texts stays empty and the result is false.
        if (body != null) {
            ChatsHome.texts((View) body.getParent(), texts);
        }
        return texts.contains(quoted);
    }
}
