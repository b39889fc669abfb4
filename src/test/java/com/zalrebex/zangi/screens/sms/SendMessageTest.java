package com.zalrebex.zangi.screens.sms;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.x2one.flow.R;
import com.zalrebex.zangi.AppHost;
import com.zalrebex.zangi.adapter.HomeTabsAdapter;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.screens.ConversationBottomSheet;
import com.zalrebex.zangi.screens.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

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
        assertEquals(Gravity.END, side(chat.getView(), "yes, at one"));

        // Chat settings, "my messages on the left": the chat, left and opened again, shows the sent message on the left.
        chat.getActivity().onBackPressed();
        idleMainLooper();
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(3).select();
        idleMainLooper();
        ((HomeTabsAdapter) ((ViewPager) home.findViewById(R.id.pager)).getAdapter()).getFragment(3).getView().findViewById(R.id.chat_settings_container).performClick();
        idleMainLooper();
        Activity settings = AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        settings.findViewById(R.id.switch_left_right).performClick();
        AppHost.back(settings);
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(0).select();
        chat = ChatsHome.open(home, "+" + PEER);
        assertEquals(Gravity.START, side(chat.getView(), "yes, at one"));
    }

    /** The side (layout gravity) of the message bubble showing text. */
    private static int side(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            for (View v = view; ; v = (View) v.getParent()) {
                if (v.getLayoutParams() instanceof LinearLayout.LayoutParams && ((LinearLayout.LayoutParams) v.getLayoutParams()).gravity != -1) {
                    return ((LinearLayout.LayoutParams) v.getLayoutParams()).gravity;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            int side = side(((ViewGroup) view).getChildAt(i), text);
            if (side != 0) {
                return side;
            }
        }
        return 0;
    }
}
