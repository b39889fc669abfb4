/*
 * Drives the virtual-network screen end to end under Robolectric. A signed-in user opens an
 * invitation link for a network the stub server created, confirms the join dialog, and the test
 * checks the joined layout, the title and the server's member list. The same screen is then
 * reopened with an empty id, which shows the joined network, and the user leaves it; after that,
 * server membership and the stored network list must no longer hold it. Finally, a link whose id
 * matches no network must raise the error dialog. openLink resolves a link as the system would,
 * and confirm presses the latest alert's positive button.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.x2one.flow.R;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.settings.more.settings.VirtualNetworkFragment;
import com.zalrebex.zangi.stubs.server.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Virtual networks (VirtualNetworkFragment): joined through an invitation, shown, left. */
@RunWith(RobolectricTestRunner.class)
public class VirtualNetworkTest {
    private static final String NUMBER = "2015550145";
    /**
     * Cast to the implementation class; it is only read once, to inspect the stored network list
     * after leaving.
     */
    private final ConfigurationService config = (ConfigurationService) ZangiEngine.getInstance().getConfigurationService();

    @After
    public void signOut() {
        // Signing out after the test keeps its signed-in user from carrying into the next test.
        AppHost.signOut();
    }

    @Test
    public void invitedUserJoinsSeesTheNetworkAndLeaves() throws Exception {
        AppHost.signedInHome("1", NUMBER);
        String token = StubServer.createVirtualNetwork("acme", "ACME staff");
        Activity screen = openLink(token);
        // The link must route to an activity whose main container holds VirtualNetworkFragment,
        // not merely to some activity of the app.
        assertTrue(((BaseFragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.main_layout_general) instanceof VirtualNetworkFragment);
        confirm();
        MyAccountTest.await(() -> screen.findViewById(R.id.virtual_network_joined_layout).isShown());
        // The expected member id is the first argument to signedInHome followed by the number, so
        // "1" and "2015550145" give "12015550145".
        assertEquals(Collections.singletonList("1" + NUMBER), StubServer.virtualNetworkMembers(token));
        assertEquals("ACME staff", ((TextView) screen.findViewById(R.id.virtual_network_title)).getText().toString());

        // Opened again later, without an invitation: the joined network, which can be left.
        AppHost.closeAll();
        // The first screen's intent is reused with its id set to "" to stand for opening without
        // an invitation; the screen must then show the already joined network instead of a join
        // prompt.
        Activity again = AppHost.follow(screen.getIntent().putExtra("id", ""));
        assertTrue(again.findViewById(R.id.virtual_network_joined_layout).isShown());
        again.findViewById(R.id.leave_virtual_network_layout).performClick();
        confirm();
        MyAccountTest.await(() -> StubServer.virtualNetworkMembers(token).isEmpty());
        MyAccountTest.await(() -> !again.findViewById(R.id.virtual_network_joined_layout).isShown());
        // The default "" covers a missing key, which also passes because an empty string contains
        // no network name.
        assertFalse(config.getString("com.x2one.flow.VIRTUAL_NETWORK_LIST", "").contains("ACME"));

        // A link with an id no network has is refused.
        AppHost.closeAll();
        Activity wrong = openLink("nope");
        // The refusal arrives asynchronously, so the test waits until a dialog exists and is
        // showing before reading its message.
        MyAccountTest.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(wrong.getString(R.string.virtual_network_error),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** Opens an invitation link as the system does: with the app's activity that takes it. */
    private static Activity openLink(String id) {
        // ACTION_VIEW with CATEGORY_BROWSABLE makes resolution go through the manifest's link
        // intent filters, as a tapped link would.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/network/" + id)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo opener = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        // Setting the resolved package and class makes the intent explicit, so follow starts
        // exactly the activity the system picked.
        return AppHost.follow(link.setClassName(opener.activityInfo.packageName, opener.activityInfo.name));
    }

    private static void confirm() throws Exception {
        // Waits until the newest dialog is a support-library AlertDialog and is showing; any other
        // kind of dialog keeps the wait going.
        MyAccountTest.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper's queued work lets the click's handling start before the
        // caller's next await.
        idleMainLooper();
    }
}
