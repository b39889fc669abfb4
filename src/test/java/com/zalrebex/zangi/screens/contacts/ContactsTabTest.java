package com.zalrebex.zangi.screens.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;

import com.x2one.flow.R;
import com.zalrebex.zangi.PhoneBook;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.items.ContactTabAdapterItem;
import com.zalrebex.zangi.screens.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The contacts tab lists the phone's contacts, app users marked, and its search narrows the list; Back closes the search. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

    @After
    public void signOut() throws Exception {
        ContactsHome.signOut();
    }

    @Test
    public void listsThePhonesContactsAndSearchFiltersThem() throws Exception {
        ContactsHome.signUp("12015550161");
        PhoneBook.install();
        PhoneBook.add(9161, "Alice Carter", "+1 201-555-0161");
        PhoneBook.add(9162, "Bruno Diaz", "+1 201-555-0162");
        PhoneBook.add(9163, "Carla Evans", "+1 201-555-0163");
        List<String> profilesLoaded = new ArrayList<>(); // the app's screens are told of each app user's profile once it is loaded
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                profilesLoaded.add(intent.getStringExtra("com.x2one.flow.PROFILE_PICTURE_USER_NUMBER"));
            }
        }, new IntentFilter("com.x2one.flow.PROFILE_PICTURE_INTENT"));
        HomeActivity home = ContactsHome.openContactsTab("Carla Evans");
        ContactsTabFragment tab = ContactsHome.tab(home);
        // The list is read again as Alice's profile comes in (which puts every row back): the search waits for that.
        ContactsHome.await(() -> ContactsHome.row(tab, "Alice Carter") != null
                && ContactsHome.row(tab, "Alice Carter").getLabelTextView().isShown() && profilesLoaded.contains("12015550161"));

        assertEquals(List.of("Alice Carter", "Bruno Diaz", "Carla Evans"), ContactsHome.rowNames(tab));
        List<String> letters = new ArrayList<>();
        for (ContactTabAdapterItem header : ContactsHome.rows(tab, 2)) {
            letters.add(String.valueOf(header.getLetterTextView().getText()));
        }
        assertEquals(List.of("A", "B", "C"), letters); // one letter header per first letter
        assertTrue(ContactsHome.row(tab, "Alice Carter").getLabelTextView().isShown());
        ContactTabAdapterItem bruno = ContactsHome.row(tab, "Bruno Diaz");
        assertTrue(bruno.get_labelTextView() == null || !bruno.getLabelTextView().isShown());

        Toolbar toolbar = home.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        search.setQuery("bru", false);
        ContactsHome.await(() -> ContactsHome.rowNames(tab).equals(List.of("Bruno Diaz")));
        search.setQuery("nobody", false);
        ContactsHome.await(() -> tab.getView().findViewById(R.id.tv_no_found).isShown());
        assertEquals(View.GONE, ContactsHome.list(tab).getVisibility());

        // Deleted from the phone: gone from the list once the tab reads the phone's contacts again.
        search.setQuery("", false);
        PhoneBook.names.remove(9162L);
        PhoneBook.phones.remove(1);
        PhoneBook.add(9164, "\u0130lkay \u0130nce", "+1 201-555-0164"); // each capital \u0130 lowercases to two characters
        PhoneBook.awaitReading();
        ContactService.getInstance().refreshContacts(); // as the tab does when it comes back
        PhoneBook.awaitReading(); // the reading puts every row back twice (read, then app users marked): the search waits for both
        ContactsHome.await(() -> ContactsHome.rowNames(tab).equals(List.of("Alice Carter", "Carla Evans", "\u0130lkay \u0130nce")));
        search.setQuery("ce", false); // found and highlighted in either name
        ContactsHome.await(() -> ContactsHome.rowNames(tab).equals(List.of("Alice Carter", "\u0130lkay \u0130nce")));

        toolbar.getMenu().findItem(R.id.search).expandActionView(); // the search opened and typed in: Back closes it, home stays
        search.setQuery("car", false);
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(toolbar.getMenu().findItem(R.id.search).isActionViewExpanded() || home.isFinishing());
    }
}
