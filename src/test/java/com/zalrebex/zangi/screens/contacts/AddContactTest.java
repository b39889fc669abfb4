/*
 * Opens the add-contact screen from the contacts tab's floating button, fills in a first name and
 * a phone number, and confirms. It then checks the rows written to the PhoneBook fake and that the
 * tab lists the new name once the user goes back. ContactsHome supplies the shared steps: opening
 * the tab, finding views by text, tapping and waiting.
 */
package com.zalrebex.zangi.screens.contacts;

import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;

import com.x2one.flow.R;
import com.zalrebex.zangi.AppHost;
import com.zalrebex.zangi.PhoneBook;
import com.zalrebex.zangi.addcontact.AddContact;
import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.screens.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** A contact added from the home button on the contacts tab: written to the phone's contacts, then listed. */
@RunWith(RobolectricTestRunner.class)
public class AddContactTest {

    @After
    public void signOut() throws Exception {
        // Resets the shared sign-in and contacts state so the next test starts fresh.
        ContactsHome.signOut();
    }

    @Test
    public void savedContactIsWrittenToThePhoneAndListed() throws Exception {
        PhoneBook.install();
        // With 9181 taken, the contact saved below gets id 9182, as asserted.
        PhoneBook.add(9181, "Ivan Jones", "+1 201-555-0181");
        HomeActivity home = ContactsHome.openContactsTab("Ivan Jones");
        AppConstants.lastClickTime = SystemClock.elapsedRealtime() - 1000;
        home.findViewById(R.id.fabButton).performClick();
        // AppHost.follow starts the activity named by the intent the button fired.
        AddContact add = (AddContact) AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        ((EditText) ContactsHome.find(add.getWindow().getDecorView(), add.getString(R.string.first_name))).setText("Kate");
        ContactsHome.tap(add, add.getString(R.string.add_phone));
        // The number field exists only after the add-phone tap has added its row.
        ContactsHome.await(() -> add.findViewById(R.id.number_adapter_contact_number) != null);
        ((EditText) add.findViewById(R.id.number_adapter_contact_number)).setText("+1 201-555-0182");
        shadowOf(add).clickMenuItem(R.id.confirm_contact);
        idleMainLooper();

        assertTrue(add.isFinishing());
        assertEquals("Kate", PhoneBook.names.get(9182L));
        // Index 1 because Ivan's phone is entry 0; the new number is stored as a mobile number
        // under id 9182.
        assertArrayEquals(new Object[]{9182L, "+1 201-555-0182", Phone.TYPE_MOBILE}, PhoneBook.phones.get(1));
        PhoneBook.awaitReading(); // one under way would drop the reading the tab asks for when it comes back
        // Going back returns to the same HomeActivity instance, whose tab must then show Kate.
        assertSame(home, AppHost.back(add));
        ContactsHome.await(() -> ContactsHome.rowNames(ContactsHome.tab(home)).contains("Kate"));
    }
}
