/*
 * Tests the chats tab's actions against both the views and the engine. Each test seeds chats
 * through MessagingService.onIncomingMessage, signs in with ChatsHome.signedIn, drives the views,
 * then checks what the screen shows and what storage or the mute service holds. Selection actions
 * begin with a long press on a row, which brings up the ExtendedBar; its buttons are found by
 * their ConversationButton tag. Info-screen tests reach the chat's info activity through the
 * conversation toolbar's first child and follow the started intent with AppHost.follow.
 */
package com.zalrebex.zangi.screens.sms;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.x2one.flow.R;
import com.zalrebex.zangi.AppHost;
import com.zalrebex.zangi.PhoneBook;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.model.mute.Mute;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.screens.ConversationToolBar;
import com.zalrebex.zangi.screens.ExtendedBar;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.utils.ConversationBackgroundImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The chats tab's actions on chats: pin and mute the selected ones (and undo), delete the selected ones, delete all; a chat's mute and background from its info screen. */
@RunWith(RobolectricTestRunner.class)
public class ChatActionsTest {
    private static final String OWN = "37477950100";

    @Before
    public void start() {
        AppHost.freshProcess();
    }

    @After
    public void signOut() {
        ChatsHome.signOut();
    }

    /** Chats with peers local+1.., the first one oldest. */
    private static HomeActivity homeWithChats(String local, int count) throws Exception {
        long now = System.currentTimeMillis();
        for (int i = 1; i <= count; i++) {
            // For local "77950200" and count 2, this stores a message from 37477950201 at now-9000
            // and one from 37477950202 at now-8000, with ids "ca779502001" and "ca779502002". A
            // later i gets a later time, so the last peer is the newest chat and tops the list.
            MessagingService.getInstance().onIncomingMessage("ca" + local + i, "374" + (Long.parseLong(local) + i), OWN, "hi " + i, false, now - 10000 + i * 1000);
        }
        return ChatsHome.signedIn(local);
    }

    private static List<String> titles(HomeActivity home) {
        List<String> titles = new ArrayList<>();
        for (List<String> row : ChatsHome.rows(home)) {
            titles.add(row.get(0));
        }
        return titles;
    }

    /** Long-presses the chat's row (starting the selection); returns the selection bar. */
    private static ExtendedBar select(HomeActivity home, String title) {
        ChatsHome.row(home, title).performLongClick();
        // Runs the posted work so the selection bar is in the view tree before it is searched for.
        idleMainLooper();
        return ChatsHome.find(home.findViewById(android.R.id.content), ExtendedBar.class);
    }

    private static void tap(ExtendedBar bar, SmsTabFragment.ConversationButton button) {
        View view = bar.getItemByTag(button.id);
        // Fails with the button's name when the bar has no such item or hides it, before any
        // click.
        assertTrue(button + " offered", view != null && view.getVisibility() == View.VISIBLE);
        view.performClick();
        idleMainLooper();
    }

    private static AlertDialog dialog() {
        // Takes the newest dialog Robolectric has recorded, so each call must follow the action
        // that opens the dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static Mute.MuteType muteOf(String jid) {
        return ZangiEngine.getInstance().getMuteService().getMuteState(jid);
    }

    @Test
    public void selectedChatsArePinnedOnTopThenUnpinnedAndMutedThenUnmuted() throws Exception {
        HomeActivity home = homeWithChats("77950200", 2);
        assertEquals(List.of("+37477950202", "+37477950201"), titles(home));

        // The button tagged UNPIN_MESSAGE_BUTTON is the one that pins here, as the stored flag and
        // the new order show: the pinned older chat moves above the newer one.
        tap(select(home, "+37477950201"), SmsTabFragment.ConversationButton.UNPIN_MESSAGE_BUTTON);
        assertTrue(ZangiEngine.getInstance().getStorageService().getConversationByJid("37477950201").isPinned());
        assertEquals(List.of("+37477950201", "+37477950202"), titles(home));
        // The PIN_MESSAGE_BUTTON tap clears the flag and restores time order.
        tap(select(home, "+37477950201"), SmsTabFragment.ConversationButton.PIN_MESSAGE_BUTTON);
        assertFalse(ZangiEngine.getInstance().getStorageService().getConversationByJid("37477950201").isPinned());
        assertEquals(List.of("+37477950202", "+37477950201"), titles(home));

        ExtendedBar bar = select(home, "+37477950201");
        assertEquals("1", bar.getCountOfSelectionTextView().getText().toString());
        // A plain tap adds this row to the open selection, so the count reads 2.
        ChatsHome.row(home, "+37477950202").performClick();
        assertEquals("2", bar.getCountOfSelectionTextView().getText().toString());
        tap(bar, SmsTabFragment.ConversationButton.UNMUTE_MESSAGE_BUTTON);
        // Position 4 is the fifth choice of the mute dialog, and both selected chats get it.
        dialog().getListView().performItemClick(null, 4, 4); // the last choice: for good
        assertEquals(Mute.MuteType.MUTED_FOREVER, muteOf("37477950201"));
        assertEquals(Mute.MuteType.MUTED_FOREVER, muteOf("37477950202"));
        // This new selection holds only the second chat: the MUTE_MESSAGE_BUTTON tap unmutes it
        // and leaves the first one muted.
        tap(select(home, "+37477950202"), SmsTabFragment.ConversationButton.MUTE_MESSAGE_BUTTON);
        assertEquals(Mute.MuteType.NOT_MUTED, muteOf("37477950202"));
        assertEquals(Mute.MuteType.MUTED_FOREVER, muteOf("37477950201"));
    }

    @Test
    public void selectedChatIsDeletedThenAllAre() throws Exception {
        HomeActivity home = homeWithChats("77950300", 3);
        // Of chats 301 to 303, the middle one is deleted and the other two stay, newest first.
        tap(select(home, "+37477950302"), SmsTabFragment.ConversationButton.DELETE_MESSAGE_BUTTON);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The list is polled through ChatsHome.await, which idles the looper and sleeps up to 250
        // times, rather than read once.
        ChatsHome.await(() -> titles(home).equals(List.of("+37477950303", "+37477950301")));
        assertNull(ZangiEngine.getInstance().getStorageService().getConversationByJid("37477950302"));
        assertNull(MessagingService.getInstance().getLastMessage("37477950302"));

        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.delete_history_list, 0);
        idleMainLooper();
        // The delete-all dialog must be sized to AppConstants.dialogWidth.
        assertEquals("the app's dialog width", AppConstants.dialogWidth, dialog().getWindow().getAttributes().width);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ChatsHome.await(() -> titles(home).isEmpty());
        assertTrue(ZangiEngine.getInstance().getStorageService().getAllConversations().isEmpty());
        // With no chats left, the tab shows its empty layout.
        assertTrue(ChatsHome.chats(home).getView().findViewById(R.id.no_messages_layout).isShown());
    }

    @Test
    public void chatMutedFromItsInfoScreenShowsThereAndIsUnmutedFromIt() throws Exception {
        PhoneBook.install();
        PhoneBook.add(77950401L, "Gor Sargsyan", "+374 77 950401");
        MessagingService.getInstance().onIncomingMessage("ca779504001", "37477950401", OWN, "hi", false, System.currentTimeMillis() - 1000);
        HomeActivity home = ChatsHome.signedIn("77950400");
        PhoneBook.awaitReading();
        // Opens the only chat by its row's first text rather than by a fixed title.
        ConversationFragment chat = ChatsHome.open(home, ChatsHome.rows(home).get(0).get(0));
        ViewGroup toolbar = ChatsHome.find(chat.getActivity().getWindow().getDecorView(), ConversationToolBar.class);
        // The toolbar's first child opens the info screen; its start is taken from the shadow
        // application and followed into a live activity.
        toolbar.getChildAt(0).performClick();
        Activity info = AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        String notifications = info.getString(R.string.notification_settings);
        // Tapping the notifications row (tap set) reads its value, on, and brings up the period
        // dialog that the next lines answer.
        assertEquals(info.getString(R.string.on), last(ChatsHome.infoRow(info, notifications, true)));

        dialog().getListView().performItemClick(null, 4, 4); // the last period: for good
        idleMainLooper();
        assertEquals(Mute.MuteType.MUTED_FOREVER, muteOf("37477950401"));
        assertEquals(info.getString(R.string.off), last(ChatsHome.infoRow(info, notifications, false)));
        // A second tap on the row while muted unmutes at once; no dialog is answered before the
        // check.
        ChatsHome.infoRow(info, notifications, true);
        assertEquals(Mute.MuteType.NOT_MUTED, muteOf("37477950401"));
        assertEquals(info.getString(R.string.on), last(ChatsHome.infoRow(info, notifications, false)));
    }

    @Test
    public void chatDrawsTheDefaultBackgroundThenTheOneChosenFromItsContactsInfo() throws Exception {
        PhoneBook.storeAppUser(77950501L, "Hasmik Avetisyan", "+37477950501");
        long now = System.currentTimeMillis();
        MessagingService.getInstance().onIncomingMessage("ca779505001", "37477950501", OWN, "hi", false, now - 2000);
        MessagingService.getInstance().onIncomingMessage("ca779505002", "37477950502", OWN, "hello", false, now - 1000);
        HomeActivity home = ChatsHome.signedIn("77950500");
        ConversationFragment chat = ChatsHome.open(home, "Hasmik Avetisyan");
        int placeholder = background(chat);
        // The default background must be opaque with a green channel above 0xD0, read from the
        // bitmap's centre pixel; the hex string serves as the failure message.
        assertTrue(Integer.toHexString(placeholder), Color.alpha(placeholder) == 255 && Color.green(placeholder) > 0xD0);

        ChatsHome.find(chat.getActivity().getWindow().getDecorView(), ConversationToolBar.class).getChildAt(0).performClick();
        Activity info = AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ChatsHome.infoRow(info, info.getString(R.string.chat_bg), true);
        Activity choose = AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ListView choices = ChatsHome.find(choose.getWindow().getDecorView(), ListView.class);
        // Position 1 of the chooser's list; storage then holds "def_colour" for this chat only,
        // while the other chat's background stays null.
        choices.performItemClick(null, 1, 1); // a plain colour
        idleMainLooper();
        assertEquals("def_colour", ZangiEngine.getInstance().getStorageService().getConversationByJid("37477950501").getBackground());
        assertNull(ZangiEngine.getInstance().getStorageService().getConversationByJid("37477950502").getBackground());
        // The chat that is already open redraws in the app's extra_tab_bg_color, read from the
        // same pixel.
        assertEquals(home.getColor(R.color.extra_tab_bg_color), background(chat));
    }

    /** The colour the chat's background draws in the middle of the screen. */
    private static int background(ConversationFragment chat) {
        View view = ChatsHome.find(chat.getView(), ConversationBackgroundImageView.class);
        // A 200 by 200 ARGB bitmap, so the pixel at 100,100 is its centre.
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(100, 100);
    }

    private static String last(List<String> texts) {
        // The info row's value is its last text; an empty list throws here.
        return texts.get(texts.size() - 1);
    }
}
