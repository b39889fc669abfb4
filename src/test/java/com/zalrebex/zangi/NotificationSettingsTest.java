/*
 * Changes switches on the notification and chat settings screens of a signed-in account and checks
 * each one against the code that reads it. The cases are message notifications and their channels,
 * a group message's text, the chat-sound reset, and the quick-chat flag shared by two screens.
 * They also cover the join-notice setting on the server, a gallery background that cannot be read,
 * and the ringtone and vibration of an incoming call. Messages and calls come in through
 * ZangiWrapper, and awaitNotification and ringAndEnd poll with short sleeps and looper idling
 * because the work they wait for runs on other threads.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.x2one.flow.R;
import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.common.Constants;
import com.zalrebex.zangi.core.common.PrefUtils;
import com.zalrebex.zangi.core.conversation.storage.DatabaseProvider;
import com.zalrebex.zangi.core.events.SignalEvent;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.stubs.server.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
        // Each of these clicks turns one message switch off from its default of on: preview,
        // in-app sound and in-app vibration.
        screen.findViewById(R.id.show_preview_layout).performClick();
        screen.findViewById(R.id.message_inapp_sound_layout).performClick();
        screen.findViewById(R.id.message_inapp_vibrate_layout).performClick();
        screen.findViewById(R.id.message_sound_layout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(AppConstants.dialogWidth, dialog.getWindow().getAttributes().width);
        // Item 1 is picked from the sound list; the reopened screen later shows it as the phone's
        // default sound.
        dialog.getListView().performItemClick(null, 1, 1);
        idleMainLooper();
        // Finishing the screen and opening it again makes the switches read from stored settings
        // rather than from the old views.
        screen.finish();

        screen = SettingsTabTest.tap(tab.findViewById(R.id.notification_container));
        assertFalse(((SwitchCompat) screen.findViewById(R.id.check_box_show_preview_status)).isChecked());
        assertFalse(((SwitchCompat) screen.findViewById(R.id.check_box_message_inapp_sound_status)).isChecked());
        assertFalse(((SwitchCompat) screen.findViewById(R.id.check_box_message_inapp_vibrate_status)).isChecked());
        assertEquals(screen.getString(R.string.phone_default_text), ((TextView) screen.findViewById(R.id.choosen_message_sound_text)).getText().toString());

        ZangiWrapper.receiveMessage("12015550199", "12015550141", "the secret plan", false);
        Notification shown = awaitNotification();
        // With preview off, the notification shows the generic sent-you-a-message string instead
        // of the message body.
        assertEquals(screen.getString(R.string.send_you_message_text), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A sound turned off stays off; the channel the message is in (which decides on this Android version) has neither sound nor vibration.
        assertEquals(Uri.parse(""), shown.sound);
        NotificationManager manager = screen.getSystemService(NotificationManager.class);
        assertNull(manager.getNotificationChannel(shown.getChannelId()).getSound());
        assertFalse(manager.getNotificationChannel(shown.getChannelId()).shouldVibrate());

        // A group's message is not shown either, collapsed or expanded.
        ContentValues group = new ContentValues();
        group.put("g_name", "Hikers");
        group.put("g_uid", "gid1-12015550199");
        DatabaseProvider.getWritableDatabase(screen).insert("t_group", null, group); // a group the user is in
        // Earlier notifications are cleared because awaitNotification returns as soon as any
        // exist; without this it would return the previous message's notification.
        manager.cancelAll();
        ZangiWrapper.receiveMessage("12015550198", "gid1-12015550199", "meet at 5", true);
        Notification shownForGroup = awaitNotification();
        // endsWith, because the group notification's text may have something in front of the
        // generic string.
        assertTrue(shownForGroup.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(screen.getString(R.string.send_you_message_text)));
        // No text lines means no expanded list that would reveal the message.
        assertNull(shownForGroup.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));

        // Sound on again: the next message's channel has the sound chosen (the phone's).
        screen.findViewById(R.id.message_inapp_sound_layout).performClick();
        manager.cancelAll();
        ZangiWrapper.receiveMessage("12015550199", "12015550141", "and another", false);
        shown = awaitNotification();
        // Sound is on again, but vibration stays off because the vibrate switch was not touched
        // again.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), manager.getNotificationChannel(shown.getChannelId()).getSound());
        assertFalse(manager.getNotificationChannel(shown.getChannelId()).shouldVibrate());
    }

    @Test
    public void resetTurnsTheChatSoundBackOn() throws Exception {
        View tab = SettingsTabTest.openSettingsTab((HomeActivity) AppHost.signedInHome("1", "2015550146"));
        Activity screen = SettingsTabTest.tap(tab.findViewById(R.id.notification_container));
        // Chat sounds are switched off first, so the reset has something to undo.
        screen.findViewById(R.id.chat_in_app_sounds).performClick();
        screen.findViewById(R.id.reset_notification_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        screen.finish();

        screen = SettingsTabTest.tap(tab.findViewById(R.id.notification_container));
        assertTrue(((SwitchCompat) screen.findViewById(R.id.check_box_chat_in_app_sounds)).isChecked());
    }

    @Test
    public void quickChatSwitchedInChatSettingsIsWhatMessagesAndNotificationSettingsRead() throws Exception {
        View tab = SettingsTabTest.openSettingsTab((HomeActivity) AppHost.signedInHome("1", "2015550142"));
        Activity chats = SettingsTabTest.tap(tab.findViewById(R.id.chat_settings_container));
        chats.findViewById(R.id.show_quick_chat_dialog).performClick();
        // Reading with a default of false can only pass if the chat settings switch stored true;
        // the later read uses a default of true to prove that false was stored.
        assertTrue(PrefUtils.getBoolean(Constants.QUICK_CHAT_ENABLED, false));
        Activity notifications = SettingsTabTest.tap(tab.findViewById(R.id.notification_container));
        assertTrue(((SwitchCompat) notifications.findViewById(R.id.check_box_quick_dialog)).isChecked());

        // Turning preview off on the notification screen also turns quick chat off, as the flag
        // read next shows.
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
        // The switch starts on; after each change the server is polled until the user's
        // joinNotification setting holds the new value as a string.
        assertTrue(join.isChecked());
        join.setChecked(false);
        MyAccountTest.await(() -> "false".equals(StubServer.userSetting("12015550145", "joinNotification")));
        join.setChecked(true);
        MyAccountTest.await(() -> "true".equals(StubServer.userSetting("12015550145", "joinNotification")));
    }

    @Test
    public void aGalleryBackgroundThatCannotBeReadIsNotLoaded() throws Exception {
        View tab = SettingsTabTest.openSettingsTab((HomeActivity) AppHost.signedInHome("1", "2015550145"));
        AppHost.grantStorage();
        Activity choose = SettingsTabTest.tap(SettingsTabTest.tap(tab.findViewById(R.id.chat_settings_container)).findViewById(R.id.chat_background));
        ((ListView) ((ViewGroup) choose.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 2, 2);
        // Item 2 starts a picker, and the result given back points at a cache file that is never
        // written, so loading fails and a toast reports it.
        Intent pick = shadowOf(choose).getNextStartedActivity();
        shadowOf(choose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(choose.getCacheDir(), "gone.jpg"))));
        idleMainLooper();
        assertEquals(choose.getString(R.string.background_not_loaded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callSoundVibrationAndRingtoneAreWhatAnIncomingCallUses() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every data source gets empty media info so players can be prepared, and each MediaPlayer
        // created is collected so its source can be read later.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        DataSource phoneRingtone = DataSource.toDataSource(RuntimeEnvironment.getApplication(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        // The vibrator must report that it exists, otherwise isVibrating could never become true.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).setHasVibrator(true);
        HomeActivity home = (HomeActivity) AppHost.signedInHome("1", "2015550144");
        ZangiEngine.getInstance().getConnectionService().connect();
        // By default a call rings with the phone's ringtone and vibrates.
        assertEquals(phoneRingtone, ringAndEnd(players, true));

        Activity screen = SettingsTabTest.tap(SettingsTabTest.openSettingsTab(home).findViewById(R.id.notification_container));
        screen.findViewById(R.id.call_inapp_sound_layout).performClick();
        screen.findViewById(R.id.call_inapp_vibrate_layout).performClick();
        // With call sound and vibration both off, no looping player starts and the phone does not
        // vibrate.
        assertNull(ringAndEnd(players, false));
        screen.findViewById(R.id.call_inapp_sound_layout).performClick();
        screen.findViewById(R.id.call_sound_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Sound back on and item 0 picked from the ringtone list: a looping ringtone other than
        // the phone's plays, with vibration still off.
        DataSource appRingtone = ringAndEnd(players, false);
        assertNotNull(appRingtone);
        assertNotEquals(phoneRingtone, appRingtone);
    }

    /** An incoming call: the sound of the ringtone it plays (null for none), asserting whether the phone vibrates; then the caller hangs up. */
    private static DataSource ringAndEnd(List<MediaPlayer> players, boolean vibrates) throws Exception {
        // Only players created after this point belong to this call.
        int before = players.size();
        String session = ZangiWrapper.incomingCall("12015550198", false);
        Vibrator vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);
        // The loop always runs at least 25 rounds, about 0.5 s. When vibration is expected it runs
        // up to 250 rounds, about 5 s, until vibration starts; vibration first seen after round 40
        // ends the loop there.
        for (int i = 0; i < 25 || i < 250 && vibrates && !shadowOf(vibrator).isVibrating(); i++) { // the call's ringing runs on a worker thread
            Thread.sleep(20);
            idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertEquals(vibrates, shadowOf(vibrator).isVibrating());
        DataSource ringtone = null;
        // The ringtone is the last looping player; non-looping players keep the earlier value, so
        // null means that none looped.
        for (MediaPlayer player : players.subList(before, players.size())) {
            ringtone = player.isLooping() ? shadowOf(player).getDataSource() : ringtone;
        }
        ZangiWrapper.endCall(session, SignalEvent.TERMINATED);
        // A second of looper time lets the call finish ending before the next ring or check.
        idleMainLooper(1, TimeUnit.SECONDS);
        return ringtone;
    }

    private static Notification awaitNotification() throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 250 rounds of 20 ms, about 5 s, and returns the most recently posted
        // notification.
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
