/*
 * Drives one outgoing call through the UI, starting from home's second tab. The floating button
 * opens the dialer, and five key taps plus the call button open the calling screen. The test
 * checks the status text at Calling, at Ringing after pass(1500) and at In call after pass(2500).
 * Once connected, the duration text must be shown and must change across pass(6000). The end
 * button finishes the screen, and the recent list's first group must then hold the dialed number
 * as an outgoing call.
 */
package com.zalrebex.zangi.screens.phone;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.x2one.flow.R;
import com.zalrebex.zangi.core.model.recent.CallStatus;
import com.zalrebex.zangi.core.model.recent.RecentGroup;
import com.zalrebex.zangi.adapter.RecentGroupAdapter;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.zalrebex.zangi.screens.phone.CallsHome.next;
import static com.zalrebex.zangi.screens.phone.CallsHome.await;
import static com.zalrebex.zangi.screens.phone.CallsHome.pass;
import static com.zalrebex.zangi.screens.phone.CallsHome.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** A call dialed on the recent tab's keypad: Calling, Ringing, In call; hanging up closes the screen and logs the call. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {

    @After
    public void tearDown() {
        // Runs after each test, also when it fails.
        CallsHome.clear();
    }

    @Test
    public void dialedCallConnectsAndEndsIntoRecents() throws Exception {
        HomeActivity home = CallsHome.open();
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(1).select();
        home.findViewById(R.id.fabButton).performClick();
        Activity dialer = next();
        // Keys 1, 2, 0, 1, 5 in order: the calling screen shows them as "+12015", while the recent
        // group stores "12015" without the plus.
        for (int key : new int[]{R.id.dialer_key_1, R.id.dialer_key_2, R.id.dialer_key_0, R.id.dialer_key_1, R.id.dialer_key_5}) {
            dialer.findViewById(key).performClick();
        }
        dialer.findViewById(R.id.dialer_call_button).performClick();
        CallingFragmentActivity call = (CallingFragmentActivity) next();

        assertEquals(call.getString(R.string.call_status_calling), text(call, R.id.call_status_text));
        assertEquals("+12015", text(call, R.id.call_number_text));
        pass(1500);
        assertEquals(call.getString(R.string.call_status_ringing), text(call, R.id.call_status_text));
        pass(2500);
        assertEquals(call.getString(R.string.call_status_in_call), text(call, R.id.call_status_text));
        assertTrue(call.findViewById(R.id.call_duration_text).isShown());
        CharSequence duration = text(call, R.id.call_duration_text);
        pass(6000);
        // Compares against the text read before pass(6000), so a duration that stops changing
        // fails here.
        assertNotEquals(duration, text(call, R.id.call_duration_text));

        call.findViewById(R.id.call_end_button).performClick();
        // The recent list is read only once the calling screen is finishing.
        await(call::isFinishing);
        RecyclerView recents = home.findViewById(R.id.recent_list);
        RecentGroup row = ((RecentGroupAdapter) recents.getAdapter()).getGroup(0);
        assertEquals("12015", row.getNumber());
        assertEquals(CallStatus.OUTGOING, row.getCallStatus());
        CallsHome.assertNextCallRings();
    }
}
