/*
 * Robolectric test of the sticker store's free pack. It gets the pack from the store, sends two of
 * its stickers in a chat, and reads the bubbles' pixels and the panel's recent page. A sticker
 * received from another number must then produce a notification that says "Sticker". Small helpers
 * read adapter items as strings, pick the grid that is shown, and collect centre pixels from
 * sticker images in tree order.
 */
package com.zalrebex.zangi.screens.sms;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.x2one.flow.R;
import com.zalrebex.zangi.AppHost;
import com.zalrebex.zangi.adapter.HomeTabsAdapter;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.ConversationBottomSheet;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.stikers.StickersTabActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The sticker store's free pack, got and used: its stickers sent in a chat, shown in the bubbles, listed as recent, notified by name. */
@RunWith(RobolectricTestRunner.class)
public class StickersTest {
    /**
     * Messages are keyed by this bare number, and the chat is opened by "+" followed by it.
     */
    private static final String PEER = "37477950101";

    @Before
    public void start() {
        // Gives every test a fresh process.
        AppHost.freshProcess();
    }

    @After
    public void signOut() {
        // Signs out after each test.
        ChatsHome.signOut();
    }

    @Test
    public void freePackIsGotFromTheStoreAndItsStickersAreSentShownAndRecent() throws Exception {
        MessagingService.getInstance().onIncomingMessage("st1", PEER, "37477950100", "hi", false, System.currentTimeMillis() - 1000);
        HomeActivity home = ChatsHome.signedIn("77950100");
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(3).select();
        idleMainLooper();
        ((HomeTabsAdapter) ((ViewPager) home.findViewById(R.id.pager)).getAdapter()).getFragment(3).getView()
                .findViewById(R.id.stickers_store).performClick();
        idleMainLooper();
        StickersTabActivity store = (StickersTabActivity) AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ListView packs = ChatsHome.find(store.getWindow().getDecorView(), ListView.class);
        // The pack list's adapter is set asynchronously, so the test waits for it.
        ChatsHome.await(() -> packs.getAdapter() != null);
        // Each item reads as the pack name, a middle dot, then its price or state.
        assertEquals(List.of("Dots \u00B7 Free", "Gems \u00B7 0.99 USD"), items(packs));
        packs.performItemClick(null, 1, 1); // sold, and not paid for
        ChatsHome.await(() -> "This pack can't be had".equals(ShadowToast.getTextOfLatestToast()));
        packs.performItemClick(null, 0, 0);
        // Getting the pack changes its state from Free to Downloaded, and the paid pack stays as
        // it was.
        ChatsHome.await(() -> items(packs).get(0).equals("Dots \u00B7 Downloaded"));
        assertEquals("Gems \u00B7 0.99 USD", items(packs).get(1));
        // The store is finished and then backed out of, which returns to the home screen.
        store.finish();
        AppHost.back(store);

        ConversationFragment chat = ChatsHome.open(home, "+" + PEER);
        ChatsHome.find(chat.getView(), ConversationBottomSheet.class).getEmotionsButton().performClick();
        idleMainLooper();
        ViewPager panel = chat.getView().getRootView().findViewById(R.id.chat_smiles_pager);
        assertEquals(4, panel.getAdapter().getCount()); // smileys, recent, GIFs, the pack
        panel.setCurrentItem(3, false);
        idleMainLooper();
        // The grid is found by its first sticker id, since each page of the panel has its own
        // grid.
        GridView pack = grid(panel, "1001_1");
        assertEquals(List.of("1001_1", "1001_2", "1001_3", "1001_4"), items(pack));
        // The first sticker is sent, a second passes, then the third is sent.
        pack.performItemClick(null, 0, 0);
        idleMainLooper(1, TimeUnit.SECONDS);
        pack.performItemClick(null, 2, 2);
        ZangiMessage last = MessagingService.getInstance().getLastMessage(PEER);
        assertEquals(ZangiMessage.MessageType.STICKER, last.getMsgType());
        // The sent message's msgInfo holds the sticker id.
        assertEquals("1001_3", last.getMsgInfo());

        panel.setCurrentItem(1, false);
        idleMainLooper();
        // The recent page lists the newest sticker first.
        assertEquals(List.of("1001_3", "1001_1"), items(grid(panel, "1001_3")));
        // A second press on the emotions button closes the panel.
        ChatsHome.find(chat.getView(), ConversationBottomSheet.class).getEmotionsButton().performClick();
        // The panel closed, both bubbles show their sticker: the red dot, then the green one.
        ChatsHome.await(() -> List.of(0xFFE53935, 0xFF43A047).equals(stickerColours(chat.getView(), new ArrayList<>())));

        // A sticker as a sending app puts it on the wire (its text), from another chat, names itself in the notification.
        ZangiWrapper.receiveMessage("37477950102", "37477950100", last.getMsg(), false);
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        ChatsHome.await(() -> shadowOf(manager).getAllNotifications().stream().anyMatch(
                n -> "Sticker".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
    }

    /**
     * Reads each adapter item through String.valueOf, in adapter order.
     */
    private static List<String> items(AdapterView<?> list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return items;
    }

    /** The shown sticker grid whose first sticker is first. */
    private static GridView grid(View root, String first) {
        // isShown leaves out grids on pages that are not on screen.
        return ChatsHome.find(root, GridView.class, grid -> grid.isShown() && first.equals(grid.getAdapter().getItem(0)));
    }

    /** The centre colour of each sticker bubble's picture, top to bottom. */
    private static List<Integer> stickerColours(View view, List<Integer> colours) {
        // Only ImageViews described as "Sticker" whose drawable is a BitmapDrawable count; for a
        // 16×16 bitmap the pixel read is at (8, 8).
        if (view instanceof ImageView && "Sticker".contentEquals(String.valueOf(view.getContentDescription()))
                && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            android.graphics.Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            colours.add(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
        }
        // Children are walked in order and the same list is filled, so colours come top to bottom.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            stickerColours(((ViewGroup) view).getChildAt(i), colours);
        }
        return colours;
    }
}
