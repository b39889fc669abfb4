/*
 * Checks the settings tab's hidden server row. Clicked although not shown, it opens the servers
 * list. Picking the first entry stores its host under the RTMP key and closes the list. The engine
 * then unregisters and registers again.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.x2one.flow.R;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.items.ServerItem;
import com.zalrebex.zangi.screens.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The servers list (ServersListFragment, the settings tab's hidden debug row): a chosen server restarts the engine. */
@RunWith(RobolectricTestRunner.class)
public class ServersListTest {
    private final ConfigurationService config = (ConfigurationService) ZangiEngine.getInstance().getConfigurationService();

    @After
    public void signOut() {
        AppHost.signOut();
    }

    @Test
    public void chosenServerIsStoredAndTheEngineSignsInAgain() throws Exception {
        View tab = SettingsTabTest.openSettingsTab((HomeActivity) AppHost.signedInHome("1", "2015550146"));
        View row = tab.findViewById(R.id.server_layout);
        // The row is hidden, but performClick works regardless of visibility, so the test can
        // still open the list.
        assertFalse(row.isShown());
        row.performClick();
        idleMainLooper();
        Activity servers = AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The engine is registered before the choice, so the false below shows that picking the
        // server stopped it.
        assertTrue(ZangiWrapper.isRegistered());

        ListView list = servers.findViewById(R.id.server_list);
        assertEquals("127.0.0.1", ((ServerItem) list.getAdapter().getItem(0)).getName());
        list.performItemClick(list.getChildAt(0), 0, 0); // loopback: the engine stand-in calls no address anyway
        assertEquals("127.0.0.1", config.getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", ""));
        assertTrue(servers.isFinishing());
        assertFalse(ZangiWrapper.isRegistered());
        // Waits for the engine to register again with the stored host.
        MyAccountTest.await(ZangiWrapper::isRegistered);
        assertTrue(ZangiWrapper.isStarted());
    }
}
