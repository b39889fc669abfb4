/*
 * Checks how the recent tab groups calls. Three missed calls (OTHER, CALLER, OTHER) give two rows,
 * with OTHER first and a count of two, because its newest call is the latest. Tapping CALLER's row
 * starts a call to CALLER. After that call ends, CALLER's group moves to the top, showing the
 * outgoing status with count two (its missed call and its outgoing call), and OTHER drops to
 * second.
 */
package com.zalrebex.zangi.screens.phone;

import android.Manifest;
import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.x2one.flow.R;
import com.zalrebex.zangi.core.signal.SignalState;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.recent.RecentItemView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.zalrebex.zangi.screens.phone.CallsHome.CALLER;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The recent tab: the call log grouped by number, the group of the newest call first; a tap calls back. */
@RunWith(RobolectricTestRunner.class)
public class RecentsTest {
    private static final String OTHER = "12015550778";

    @After
    public void tearDown() {
        CallsHome.clear();
    }

    @Test
    public void callsAreGroupedByNumberNewestFirstAndATapCallsBack() throws Exception {
        HomeActivity home = CallsHome.open();
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(1).select();
        CallsHome.missedCall(OTHER);
        CallsHome.missedCall(CALLER);
        CallsHome.missedCall(OTHER);
        RecyclerView list = home.findViewById(R.id.recent_list);
        String missed = home.getString(R.string.status_missed);
        assertRows(list, new String[][]{{"+1 201-555-0778", missed + " (2)"}, {"+1 201-555-0777", missed}});

        // The microphone permission is granted before the tap that starts the call back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        list.getChildAt(1).performClick();
        Activity call = CallsHome.next();
        assertEquals(CALLER, SignalState.getActiveSession().getRemoteNumber());
        call.findViewById(R.id.call_end_button).performClick();
        CallsHome.pass(500);
        assertRows(list, new String[][]{{"+1 201-555-0777", home.getString(R.string.status_outgoing) + " (2)"}, {"+1 201-555-0778", missed + " (2)"}});
    }

    /** The name and last-call line of each row, top to bottom. */
    private static void assertRows(RecyclerView list, String[][] rows) {
        // A RecyclerView creates its child rows only in layout, so the list is measured and laid
        // out at 1080 by 2000 before its children are counted.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        // The row count must match exactly, so an extra group fails as well as a wrong one.
        assertEquals(rows.length, list.getChildCount());
        for (int i = 0; i < rows.length; i++) {
            RecentItemView row = (RecentItemView) list.getChildAt(i);
            assertEquals(rows[i][0], row.getTvDisplayNumber().getText().toString());
            assertEquals(rows[i][1], row.getTvRecentCallCount().getText().toString());
        }
    }
}
