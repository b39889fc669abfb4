package com.zalrebex.zangi.screens.sms;

import com.zalrebex.zangi.AppHost;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.screens.ConversationBottomSheet;
import com.zalrebex.zangi.screens.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A text typed in a chat and sent: stored, shown, and delivered once the engine acknowledges it. */
@RunWith(RobolectricTestRunner.class)
public class SendMessageTest {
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
        MessagingService.getInstance().onIncomingMessage("sm1", PEER, "37477930100", "lunch?", false, System.currentTimeMillis() - 1000);
        HomeActivity home = ChatsHome.signedIn("77930100");
        ConversationFragment chat = ChatsHome.open(home, "+" + PEER);

        ConversationBottomSheet sheet = ChatsHome.find(chat.getView(), ConversationBottomSheet.class);
        sheet.getMessageInput().setText("  yes, at one ");
        sheet.getSendButton().performClick();
        ZangiMessage sent = MessagingService.getInstance().getLastMessage(PEER);
        assertEquals("yes, at one", sent.getMsg());
        assertFalse(sent.isIncoming() || sent.isDelivered());
        assertEquals("", sheet.getMessageInput().getText().toString());

        ChatsHome.await(() -> MessagingService.getInstance().getMessageById(sent.getMsgId()).isDelivered());
        assertEquals(MessagingService.STATUS_DELIVERED, MessagingService.getInstance().getMessageById(sent.getMsgId()).getStatus());
        List<String> texts = new ArrayList<>();
        ChatsHome.texts(chat.getView(), texts);
        int row = texts.indexOf("yes, at one");
        assertTrue(texts.toString(), row > texts.indexOf("lunch?") && texts.get(row + 1).endsWith("\u2713\u2713"));
        assertEquals("yes, at one", ChatsHome.rows(home).get(0).get(1));
    }
}
