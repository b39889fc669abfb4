/*
 * Runs a whole sign-out. A signed-in home screen first receives a message, so that a notification
 * and a stored conversation exist. The user then opens My account, taps sign out and picks the
 * delete-history option. Once the process is recorded as killed, the test checks that
 * conversations and notifications are gone and that the wrapper and home screen have stopped. The
 * identity and registration flag must be cleared while the last-identity key keeps the number, and
 * the next started activity must be RegistrationActivity.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.x2one.flow.R;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.StorageService;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.register.RegistrationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing out from my account (LogoutTask): the identity goes, the engine stops, and the app starts over. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    private final ConfigurationService config = (ConfigurationService) ZangiEngine.getInstance().getConfigurationService();

    @After
    public void signOut() {
        AppHost.signOut();
    }

    @Test
    public void signOutDeletingHistoryStartsRegistrationAgain() throws Exception {
        HomeActivity home = (HomeActivity) AppHost.signedInHome("1", "2015550144");
        ZangiWrapper.receiveMessage("12015550198", "12015550144", "see you", false);
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification shows that the incoming message was handled, so the conversation check
        // that follows has something to find.
        MyAccountTest.await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        assertFalse(StorageService.getInstance().getAllConversations().isEmpty());

        Activity account = SettingsTabTest.tap(SettingsTabTest.openSettingsTab(home).findViewById(R.id.my_accaunt));
        account.findViewById(R.id.sign_out_btn).performClick();
        // withText compares text exactly, so the label is upper-cased here to match the dialog's
        // button; if no view matches, history is null and the click throws NullPointerException.
        View history = withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), account.getString(R.string.delete_history).toUpperCase());
        history.performClick();
        // Logout ends by killing its own process, which Robolectric records rather than
        // performing; waiting for that record marks the end of the task before any state is
        // checked.
        MyAccountTest.await(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));

        assertTrue(StorageService.getInstance().getAllConversations().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertFalse(ZangiWrapper.isStarted());
        assertTrue(home.isFinishing());
        assertEquals("", config.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""));
        assertFalse(config.getBoolean("isRegistred", true));
        assertEquals("12015550144", config.getString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""));
        Activity restarted = AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(restarted instanceof RegistrationActivity);
    }

    /**
     * Depth-first search that returns the first TextView, in child order, whose text equals the
     * given string exactly, or null when none matches; dialog buttons are TextViews, so they are
     * found too.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
