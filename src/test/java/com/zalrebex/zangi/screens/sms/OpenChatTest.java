/*
 * Checks that a chat opened from the chats tab lists its stored messages in time order and uses
 * the chat settings. One incoming and one outgoing message are written through MessagingService,
 * and the chat-sound setting is turned off through AppSettings, all before sign-in. The chat's
 * texts and its isChatSoundEnabled result are then read. Because AppSettings holds the sound
 * setting, the teardown puts it back to "true" before signing out.
 */
package com.zalrebex.zangi.screens.sms;

import com.x2one.flow.R;
import com.zalrebex.zangi.AppHost;
import com.zalrebex.zangi.core.common.AppSettings;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.screens.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Opening a chat from the chats tab: the screen shows the chat's stored messages, with the chat settings (sound). */
@RunWith(RobolectricTestRunner.class)
public class OpenChatTest {

    @Before
    public void start() {
        AppHost.freshProcess();
    }

    @After
    public void signOut() {
        // The setting is restored before sign-out, so tests run later see chat sound on again.
        AppSettings.put("com.x2one.flow.CHAT_SOUND", "true");
        ChatsHome.signOut();
    }

    @Test
    public void openedChatShowsItsStoredMessages() throws Exception {
        long now = System.currentTimeMillis();
        // The incoming message is two seconds old and the reply one second old, so the reply sorts
        // after it.
        MessagingService.getInstance().onIncomingMessage("oc1", "37477920101", "37477920100", "are you there", false, now - 2000);
        ZangiMessage reply = new ZangiMessage();
        reply.setMsgId("oc2");
        reply.setTo("37477920101");
        reply.setMsg("on my way");
        reply.setTime(now - 1000);
        // Stored with no sender, which the test treats as the user's own reply to the peer.
        MessagingService.getInstance().addMessage(reply);
        AppSettings.put("com.x2one.flow.CHAT_SOUND", "false"); // as the notification settings' chat sound switch stores it
        HomeActivity home = ChatsHome.signedIn("77920100");

        ConversationFragment chat = ChatsHome.open(home, "+37477920101");
        List<String> texts = new ArrayList<>();
        ChatsHome.texts(chat.getView(), texts);
        // Both messages must be shown, and the incoming one must come before the reply in the
        // collected texts, so the order follows their times.
        assertTrue(texts.toString(), texts.indexOf("are you there") >= 0 && texts.indexOf("are you there") < texts.indexOf("on my way"));
        assertTrue("an ordinary chat's title, not the app's system chat's", texts.contains(home.getString(R.string.toolbar_tap_for_info)));
        // The stored "false" reaches the chat fragment once it is opened.
        assertFalse(chat.isChatSoundEnabled());
    }
}
