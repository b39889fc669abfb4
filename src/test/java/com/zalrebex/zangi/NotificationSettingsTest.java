package com.zalrebex.zangi;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.x2one.flow.R;
import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.common.Constants;
import com.zalrebex.zangi.core.common.PrefUtils;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.stubs.server.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Chat and notification settings: what a switch stores is what the code that uses it reads. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

    @After
    public void signOut() {
        AppHost.signOut();
    }

    @Test
    public void previewAndSoundReachTheMessageNotification() throws Exception {
        View tab = SettingsTabTest.openSettingsTab((HomeActivity) AppHost.signedInHome("1", "2015550141"));
        Activity screen = SettingsTabTest.tap(tab.findViewById(R.id.notification_container));
        screen.findViewById(R.id.show_preview_layout).performClick();
        screen.findViewById(R.id.message_inapp_sound_layout).performClick();
        screen.findViewById(R.id.message_inapp_vibrate_layout).performClick();
        screen.findViewById(R.id.message_sound_layout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(AppConstants.counter, dialog.getWindow().getAttributes().width);
        dialog.getListView().performItemClick(null, 1, 1);
        idleMainLooper();
        screen.finish();

        screen = SettingsTabTest.tap(tab.findViewById(R.id.notification_container));
        assertFalse(((SwitchCompat) screen.findViewById(R.id.check_box_show_preview_status)).isChecked());
        assertFalse(((SwitchCompat) screen.findViewById(R.id.check_box_message_inapp_sound_status)).isChecked());
        assertFalse(((SwitchCompat) screen.findViewById(R.id.check_box_message_inapp_vibrate_status)).isChecked());
        assertEquals(screen.getString(R.string.phone_default_text), ((TextView) screen.findViewById(R.id.choosen_message_sound_text)).getText().toString());

        ZangiWrapper.receiveMessage("12015550199", "12015550141", "the secret plan", false);
        Notification shown = awaitNotification();
        assertEquals(screen.getString(R.string.send_you_message_text), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sound type and vibration go with the notification channel on this Android version; a sound turned off stays off.
        assertEquals(Uri.parse(""), shown.sound);
    }

    @Test
    public void quickChatSwitchedInChatSettingsIsWhatMessagesAndNotificationSettingsRead() throws Exception {
        View tab = SettingsTabTest.openSettingsTab((HomeActivity) AppHost.signedInHome("1", "2015550142"));
        Activity chats = SettingsTabTest.tap(tab.findViewById(R.id.chat_settings_container));
        chats.findViewById(R.id.show_quick_chat_dialog).performClick();
        assertTrue(PrefUtils.getBoolean(Constants.QUICK_CHAT_ENABLED, false));
        Activity notifications = SettingsTabTest.tap(tab.findViewById(R.id.notification_container));
        assertTrue(((SwitchCompat) notifications.findViewById(R.id.check_box_quick_dialog)).isChecked());

        notifications.findViewById(R.id.show_preview_layout).performClick();
        assertFalse(PrefUtils.getBoolean(Constants.QUICK_CHAT_ENABLED, true));
        chats.finish();
        chats = SettingsTabTest.tap(tab.findViewById(R.id.chat_settings_container));
        assertFalse(((SwitchCompat) chats.findViewById(R.id.check_box_quick_dialog)).isChecked());
    }

    @Test
    public void joinNoticeSwitchIsStoredOnTheServer() throws Exception {
        View tab = SettingsTabTest.openSettingsTab((HomeActivity) AppHost.signedInHome("1", "2015550145"));
        Activity screen = SettingsTabTest.tap(tab.findViewById(R.id.notification_container));
        SwitchCompat join = screen.findViewById(R.id.check_box_join_notification);
        assertTrue(join.isChecked());
        join.setChecked(false);
        MyAccountTest.await(() -> "false".equals(StubServer.userSetting("12015550145", "joinNotification")));
        join.setChecked(true);
        MyAccountTest.await(() -> "true".equals(StubServer.userSetting("12015550145", "joinNotification")));
    }

    private static Notification awaitNotification() throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 250; i++) {
            Thread.sleep(20);
            idleMainLooper(20, TimeUnit.MILLISECONDS);
            List<Notification> all = shadowOf(manager).getAllNotifications();
            if (!all.isEmpty()) {
                return all.get(all.size() - 1);
            }
        }
        throw new AssertionError("no notification");
    }
}
