/*
 * Checks that the settings tab's rows open their screens, that data storage counts a chat's sent
 * file and clears it, and that a picked language takes effect now and after a restart. Each test
 * starts from a signed-in home through AppHost and opens tab 3 with openSettingsTab. tap then
 * follows the next started intent to the opened activity. A row that opens a fragment screen is
 * checked through the fragment held in main_layout_general of its BaseFragmentActivity.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.x2one.flow.R;
import com.zalrebex.zangi.adapter.HomeTabsAdapter;
import com.zalrebex.zangi.core.common.PhoneNumberUtils;
import com.zalrebex.zangi.utils.ConversationUtils;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.settings.CreditWebViewFragment;
import com.zalrebex.zangi.screens.settings.forwarding.CallForwardingFragment;
import com.zalrebex.zangi.screens.settings.more.settings.ChatSettingsFragment;
import com.zalrebex.zangi.screens.settings.more.settings.DataStorageActivity;
import com.zalrebex.zangi.screens.settings.more.settings.LanguageSettingsFragment;
import com.zalrebex.zangi.screens.settings.more.settings.MyAccountFragment;
import com.zalrebex.zangi.screens.settings.more.settings.NotificationSettingsFragment;
import com.zalrebex.zangi.screens.settings.more.settings.PrivacySettingsFragment;
import com.zalrebex.zangi.screens.settings.more.settings.WebDeskFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The settings tab (MoreSettingsFragment on ScreenTabMoreItem): each row opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {

    @After
    public void signOut() {
        AppHost.signOut();
    }

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        View tab = openSettingsTab((HomeActivity) AppHost.signedInHome("1", "2015550140"));
        // Pairs of row id and expected class. Activity classes are compared with the opened screen
        // itself, and the others with the fragment it hosts.
        Object[][] rows = {
                {R.id.my_accaunt, MyAccountFragment.class},
                {R.id.chat_settings_container, ChatSettingsFragment.class},
                {R.id.privacy_container, PrivacySettingsFragment.class},
                {R.id.notification_container, NotificationSettingsFragment.class},
                {R.id.data_storage_settings, DataStorageActivity.class},
                {R.id.change_language, LanguageSettingsFragment.class},
                {R.id.about_zangi_fild, WhyZangiFragmentActivity.class},
                {R.id.web_desc, WebDeskFragment.class},
                {R.id.balance_layout, CreditWebViewFragment.class},
                {R.id.call_forwarding, CallForwardingFragment.class},
        };
        for (Object[] row : rows) {
            // The tab view stays usable after each tap, so all rows are tapped from the same view
            // in turn.
            Activity screen = tap(tab.findViewById((Integer) row[0]));
            Class<?> expected = (Class<?>) row[1];
            if (Activity.class.isAssignableFrom(expected)) {
                assertEquals(expected, screen.getClass());
            } else {
                Fragment shown = ((BaseFragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.main_layout_general);
                assertEquals(expected, shown.getClass());
                // Resumed and shown proves the fragment is really on screen, not only added.
                assertTrue(shown.isResumed() && shown.getView().isShown());
            }
        }
        // The FAQ row starts a browser intent, which is checked but not followed.
        tab.findViewById(R.id.faq_fild).performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(tab.getContext().getString(R.string.application_link) + "/faq", browser.getDataString());
    }

    @Test
    public void dataStorageShowsTheFilesChatsHoldAndTheirClearing() throws Exception {
        HomeActivity home = (HomeActivity) AppHost.signedInHome("1", "2015550146");
        AppHost.grantStorage();
        // The incoming message creates the conversation with 12015550191. The 3000-byte file is
        // then sent into it, giving the storage screen a known size to show.
        com.zalrebex.zangi.core.services.impl.MessagingService.getInstance().onIncomingMessage("ds1", "12015550191", "12015550146", "send it", false, System.currentTimeMillis());
        File report = new File(RuntimeEnvironment.getApplication().getFilesDir(), "report.pdf");
        Files.write(report.toPath(), new byte[3000]);
        ConversationUtils.INSTANCE.sendFile(ZangiEngine.getInstance().getStorageService().getConversationByJid("12015550191"), report.getPath(), "report", "pdf", null);

        DataStorageActivity storage = (DataStorageActivity) tap(openSettingsTab(home).findViewById(R.id.data_storage_settings));
        RecyclerView list = (RecyclerView) ((ViewGroup) storage.findViewById(android.R.id.content)).getChildAt(0);
        // The subtitle shows the total readable size. It is computed after the screen opens, so
        // the test waits for it.
        MyAccountTest.await(() -> PhoneNumberUtils.fileSizeReadable(3000).equals(storage.getSupportActionBar().getSubtitle()));
        // The list is measured and laid out by hand so that its child views exist. getChildAt(2)
        // is then the chat's row.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        list.getChildAt(2).performClick(); // the chat's row
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the clearing is confirmed, the total drops to zero and the sent file itself is
        // deleted.
        MyAccountTest.await(() -> PhoneNumberUtils.fileSizeReadable(0).equals(storage.getSupportActionBar().getSubtitle()));
        assertFalse(report.exists());
    }

    @Test
    public void pickedLanguageChangesTheTextsAndIsAppliedAtTheNextStart() throws Exception {
        View tab = openSettingsTab((HomeActivity) AppHost.signedInHome("1", "2015550147"));
        Activity languages = tap(tab.findViewById(R.id.change_language));
        ListView list = (ListView) ((BaseFragmentActivity) languages).getSupportFragmentManager().findFragmentById(R.id.main_layout_general).getView();
        // Two entries, with "Deutsch" at index 1, which is the one clicked below.
        assertEquals(2, list.getAdapter().getCount()); // the languages the app holds strings for
        assertEquals("Deutsch", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        idleMainLooper();
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The language change restarts the app with a cleared task.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        AppHost.closeAll(); // the task cleared, as the system does for the restart
        Activity reopened = AppHost.follow(restart); // home, which shows the language screen again
        reopened.finish();
        // Going back from the reopened language screen reaches home, whose texts must already be
        // German.
        Activity home = AppHost.back(reopened);
        assertTrue(AppHost.visibleTexts(home).toString(), AppHost.visibleTexts(home).contains("Sprache"));

        // The next start (the phone's language again, until the app applies the stored one) shows the texts in German.
        AppHost.closeAll();
        // The configuration is set back to English, as at a fresh start, so "Sprache" shows only
        // if the app itself applies the stored language.
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        Configuration english = resources.getConfiguration();
        english.setLocale(Locale.ENGLISH);
        resources.updateConfiguration(english, resources.getDisplayMetrics());
        assertTrue(AppHost.visibleTexts(AppHost.start()).contains("Sprache"));
    }

    /** Opens the home screen's settings tab; returns its view. */
    static View openSettingsTab(HomeActivity home) {
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(3).select();
        idleMainLooper();
        ViewPager pager = home.findViewById(R.id.pager);
        // Index 3 of the tabs adapter is the settings fragment whose view the rows live in.
        return ((HomeTabsAdapter) pager.getAdapter()).getFragment(3).getView();
    }

    /** Taps a row the user sees; returns the screen it opened. */
    static Activity tap(View row) {
        // Only rows the user can see are tapped here. ServersListTest clicks its hidden row
        // directly instead.
        assertTrue(row.isShown());
        row.performClick();
        idleMainLooper();
        return AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
