/*
 * Drives the multi-select contacts picker from two places. From the contacts tab's favourites row
 * it picks a favourite, and from the privacy settings' blocked contacts entry it picks numbers to
 * block. Each test taps contacts, confirms with the fragment's floating button and waits for the
 * picker to finish. Results are then checked through ContactService and BlockListService.
 */
package com.zalrebex.zangi.screens.contacts;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;

import com.x2one.flow.R;
import com.zalrebex.zangi.AppHost;
import com.zalrebex.zangi.PhoneBook;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.services.impl.BlockListService;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.settings.more.settings.PrivacySettingsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The multi-select picker: favourites picked from the contacts tab's row, blocked numbers picked from the privacy settings. */
@RunWith(RobolectricTestRunner.class)
public class ContactPickerTest {

    @After
    public void signOut() throws Exception {
        // Unblocks the number the second test blocks so it does not stay blocked for later tests.
        BlockListService.getInstance().removeFromBlockList("12015550203");
        ContactsHome.signOut();
    }

    @Test
    public void picksFavouritesForTheTab() throws Exception {
        PhoneBook.install();
        PhoneBook.add(9201, "Nina Olsen", "+1 201-555-0201");
        PhoneBook.add(9202, "Omar Park", "+1 201-555-0202");
        HomeActivity home = ContactsHome.openContactsTab("Omar Park");
        ContactsTabFragment tab = ContactsHome.tab(home);
        // The first row returned by rows(tab, 8) opens the favourites picker.
        ContactsHome.rows(tab, 8).get(0).performClick();
        FragmentActivity picker = (FragmentActivity) AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        MultiSelectContactsFragment fragment = (MultiSelectContactsFragment) picker.getSupportFragmentManager().getFragments().get(0);
        RecyclerView list = picker.findViewById(R.id.recycler_view_send_contact);
        ContactsHome.await(() -> ContactsHome.find(list, "Omar Park") != null);
        ContactsHome.tap(picker, "Omar Park");
        // The floating button confirms the picks and the picker then finishes itself.
        fragment.getFloatingActionButton().performClick();
        ContactsHome.await(picker::isFinishing);

        AppHost.back(picker);
        // Omar is listed first as a favourite, then again in the full list after Nina.
        ContactsHome.await(() -> ContactsHome.rowNames(tab).equals(List.of("Omar Park", "Nina Olsen", "Omar Park")));
        assertTrue(ContactService.getInstance().getContactByExtId(9202L).isFavorite());
    }

    @Test
    public void picksNumbersToBlock() throws Exception {
        PhoneBook.install();
        PhoneBook.add(9203, "Pia Quinn", "+1 201-555-0203");
        PhoneBook.add(9204, "Rex Stone", "+1 201-555-0204");
        ContactsHome.openContactsTab("Rex Stone");
        // The privacy settings are shown as a started activity, which AppHost.follow then creates.
        ZangiEngine.getInstance().getScreenService().showFragment(PrivacySettingsFragment.class);
        FragmentActivity privacy = (FragmentActivity) AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ContactsHome.tap(privacy, privacy.getString(R.string.blocked_contacts));
        FragmentActivity picker = (FragmentActivity) AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        MultiSelectContactsFragment fragment = (MultiSelectContactsFragment) picker.getSupportFragmentManager().getFragments().get(0);
        ContactsHome.await(() -> ContactsHome.find(picker.findViewById(R.id.recycler_view_send_contact), "Pia Quinn") != null);
        ContactsHome.tap(picker, "Pia Quinn");
        SearchView search = (SearchView) ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        search.setQuery("Rex", false); // hides the picked contact
        // The picked contact is hidden by the filter but must stay picked, as the block check
        // below expects.
        ContactsHome.await(() -> ContactsHome.find(picker.findViewById(R.id.recycler_view_send_contact), "Pia Quinn") == null);
        fragment.getFloatingActionButton().performClick();
        ContactsHome.await(picker::isFinishing);
        assertTrue(BlockListService.getInstance().isBlocked("+12015550203"));
        // Rex stayed visible but was never tapped, so his number is not blocked.
        assertFalse(BlockListService.getInstance().isBlocked("+12015550204"));
    }
}
