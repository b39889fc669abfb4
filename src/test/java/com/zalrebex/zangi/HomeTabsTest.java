/*
 * Signs a user in by writing the identity and the registration flag into configuration, starts the
 * home screen through AppHost, and walks the four tabs of its ViewPager. For each tab it checks
 * three things: selecting the tab makes that page current, HomeTabsAdapter holds the expected
 * fragment class resumed and visible, and the action bar shows the tab's title. It then checks
 * what each page shows for an account with no data. The configuration service is the engine's, so
 * the @After step clears its preferences along with the open activities and MainZangiActivity's
 * arguments, so that the next test does not start signed in.
 */
package com.zalrebex.zangi;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.x2one.flow.R;
import com.zalrebex.zangi.adapter.HomeTabsAdapter;
import com.zalrebex.zangi.adapter.RecentGroupAdapter;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.items.ScreenTabMoreItem;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment;
import com.zalrebex.zangi.screens.recent.RecentTabFragment;
import com.zalrebex.zangi.screens.settings.more.settings.MoreSettingsFragment;
import com.zalrebex.zangi.screens.sms.SmsTabFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The home screen's four tabs, built by HomeTabsAdapter from the app's fragments. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {
    /**
     * Taken from the engine singleton, so values written here go into the same configuration
     * service the app itself reads.
     */
    private final ConfigurationService config = (ConfigurationService) ZangiEngine.getInstance().getConfigurationService();

    @After
    public void signOut() {
        AppHost.closeAll();
        config.getSharedPreferences().edit().clear().commit();
        MainZangiActivity.getArguments().clear();
    }

    @Test
    public void eachTabShowsItsScreen() throws Exception {
        // The cast a few lines below expects AppHost.start() to open HomeActivity once both of
        // these values are stored.
        config.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "12015550123", true);
        config.putBoolean("isRegistred", true, true);
        HomeActivity home = (HomeActivity) AppHost.start();
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        ViewPager pager = home.findViewById(R.id.pager);
        HomeTabsAdapter adapter = (HomeTabsAdapter) pager.getAdapter();
        Class<?>[] screens = {SmsTabFragment.class, RecentTabFragment.class, ContactsTabFragment.class, MoreSettingsFragment.class};
        int[] titles = {R.string.indicator_messages, R.string.indicator_recent, R.string.indicator_contacts, R.string.indicator_settings};

        assertEquals(4, tabs.getTabCount());
        // From the last tab back, so that each select changes the tab.
        for (int i = screens.length - 1; i >= 0; i--) {
            tabs.getTabAt(i).select();
            // Runs the main-looper work that selecting the tab queued, so the page is current and
            // resumed before the checks read it.
            idleMainLooper();
            Fragment page = adapter.getFragment(i);
            assertEquals(i, pager.getCurrentItem());
            assertEquals(screens[i], page.getClass());
            // All three must hold: the fragment manager resumed the page, the pager marked it
            // user-visible, and its view is attached and visible.
            assertTrue(page.isResumed() && page.getUserVisibleHint() && page.getView().isShown());
            assertEquals(home.getString(titles[i]), home.getSupportActionBar().getTitle().toString());
        }
        // For an account with no stored messages and no contacts permission, page 0 shows its
        // empty layout, page 1 lists through a RecentGroupAdapter, page 2 shows its permission
        // prompt, and page 3's root view is a ScreenTabMoreItem.
        assertTrue(adapter.getFragment(0).getView().findViewById(R.id.no_messages_layout).isShown());
        RecyclerView recents = adapter.getFragment(1).getView().findViewById(R.id.recent_list);
        assertTrue(recents.getAdapter() instanceof RecentGroupAdapter);
        assertTrue(adapter.getFragment(2).getView().findViewById(R.id.contacts_permission_layout).isShown());
        assertTrue(adapter.getFragment(3).getView() instanceof ScreenTabMoreItem);
    }
}
