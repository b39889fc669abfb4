package com.zalrebex.zangi.screens.sms;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.zangi.AppHost;
import com.zalrebex.zangi.PhoneBook;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.screens.ConversationBottomSheet;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.gifs.GifsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** What a chat shares besides text: a GIF picked from the GIF search, a contact card picked from the phone's contacts. */
@RunWith(RobolectricTestRunner.class)
public class SharedItemsTest {
    private static final String PEER = "37477970101";

    @Before
    public void start() {
        AppHost.freshProcess();
    }

    @After
    public void signOut() {
        ChatsHome.signOut();
    }

    @Test
    public void contactPickedFromThePhonesContactsIsSentAsACard() throws Exception {
        MessagingService.getInstance().onIncomingMessage("si2", PEER, "37477970100", "her number?", false, System.currentTimeMillis() - 1000);
        PhoneBook.install();
        PhoneBook.add(77970102L, "Lilit Hovhannisyan", "+374 77 970102");
        HomeActivity home = ChatsHome.signedIn("77970100");
        ConversationFragment chat = ChatsHome.open(home, "+" + PEER);
        ConversationBottomSheet sheet = ChatsHome.find(chat.getView(), ConversationBottomSheet.class);
        sheet.getOpenMenuContainerBtn().performClick();
        idleMainLooper();
        sheet.getMenuBtnContainer().getChildAt(4).performClick(); // the contact button
        idleMainLooper();

        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, 77970102L)));
        idleMainLooper();
        ZangiMessage card = MessagingService.getInstance().getLastMessage(PEER);
        assertEquals(ZangiMessage.MessageType.CONTACT, card.getMsgType());
        assertEquals("Lilit Hovhannisyan", card.getMsg());
        ContactMessageInfo[] numbers = new ObjectMapper().readValue(card.getMsgInfo(), ContactMessageInfo[].class);
        assertEquals("37477970102", numbers[0].getFullNumber());
        ChatsHome.await(() -> MessagingService.getInstance().getMessageById(card.getMsgId()).isDelivered());
    }

    /** The emoji panel's GIF page. */
    private static GifsFragment gifs(FragmentManager manager) {
        for (Fragment f : manager.getFragments()) {
            GifsFragment found = f instanceof GifsFragment ? (GifsFragment) f : gifs(f.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void gifPickedFromTheEmojiPanelsSearchIsSent() throws Exception {
        MessagingService.getInstance().onIncomingMessage("si1", PEER, "37477970100", "show me", false, System.currentTimeMillis() - 1000);
        HomeActivity home = ChatsHome.signedIn("77970100");
        ConversationFragment chat = ChatsHome.open(home, "+" + PEER);
        ConversationBottomSheet sheet = ChatsHome.find(chat.getView(), ConversationBottomSheet.class);
        sheet.getEmotionsButton().performClick();
        idleMainLooper();
        ViewPager pages = ChatsHome.find(chat.getView(), ViewPager.class);
        pages.setCurrentItem(2);
        idleMainLooper();
        View gifPage = gifs(home.getSupportFragmentManager()).getView();
        ChatsHome.find(gifPage, EditText.class).setText("hello");
        GridView grid = ChatsHome.find(gifPage, GridView.class);
        ChatsHome.await(() -> grid.getAdapter().getCount() == 1);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        grid.layout(0, 0, 1080, 1000);
        grid.getChildAt(0).performClick();
        ChatsHome.await(() -> MessagingService.getInstance().getLastMessage(PEER).isGif());
        ZangiMessage sent = MessagingService.getInstance().getLastMessage(PEER);
        assertEquals("hello-wave", sent.getFileRemotePath());
        ChatsHome.await(() -> MessagingService.getInstance().getMessageById(sent.getMsgId()).isDelivered());
    }
}
