/*
 * Opens a contact's info screen from the contacts tab and confirms the block and unblock dialogs
 * in turn, checking BlockListService and the toggled button label. It then marks the contact a
 * favourite, renames it in the phone book so a fresh reading keeps the favourite, and unfavourites
 * it with a long press on its favourites row. Tab rows are checked through ContactsHome's polling
 * helpers.
 */
package com.zalrebex.zangi.screens.contacts;

import android.support.v7.app.AlertDialog;

import com.x2one.flow.R;
import com.zalrebex.zangi.AppHost;
import com.zalrebex.zangi.PhoneBook;
import com.zalrebex.zangi.core.services.impl.BlockListService;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.screens.ContactInfoActivity;
import com.zalrebex.zangi.screens.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** On a contact's info: block and unblock its number, make it a favourite; from the tab, unfavourite it. */
@RunWith(RobolectricTestRunner.class)
public class BlockContactTest {

    @After
    public void signOut() throws Exception {
        // Unblocks even when the test failed between blocking and unblocking, so the number is not
        // left blocked for later tests.
        BlockListService.getInstance().removeFromBlockList("12015550191");
        ContactsHome.signOut();
    }

    /**
     * Presses the positive button of the newest dialog, then idles the main looper so the choice
     * takes effect before the next assertion.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
    }

    @Test
    public void blocksUnblocksAndFavouritesTheContact() throws Exception {
        ContactsHome.signUp("12015550191");
        PhoneBook.install();
        PhoneBook.add(9191, "Leo Moss", "+1 201-555-0191");
        HomeActivity home = ContactsHome.openContactsTab("Leo Moss");
        ContactsTabFragment tab = ContactsHome.tab(home);
        // Clicks only once the row's label is showing.
        ContactsHome.await(() -> ContactsHome.row(tab, "Leo Moss").getLabelTextView().isShown());
        ContactsHome.row(tab, "Leo Moss").performClick();
        ContactInfoActivity info = (ContactInfoActivity) AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        String block = info.getString(R.string.block_contact);
        String unblock = info.getString(R.string.unblock_contact);
        ContactsHome.await(() -> ContactsHome.find(info.getWindow().getDecorView(), block) != null);

        ContactsHome.tap(info, block);
        confirm();
        // BlockListService answers for the number in its + form.
        assertTrue(BlockListService.getInstance().isBlocked("+12015550191"));
        // After blocking, the screen offers unblock, and after unblocking it offers block again.
        assertNotNull(ContactsHome.find(info.getWindow().getDecorView(), unblock));
        ContactsHome.tap(info, unblock);
        confirm();
        assertFalse(BlockListService.getInstance().isBlocked("+12015550191"));
        assertNotNull(ContactsHome.find(info.getWindow().getDecorView(), block));

        ContactsHome.tap(info, info.getString(R.string.add_to_favorites));
        AppHost.back(info);
        // A favourite is listed twice: once among the favourites and once in the full list.
        ContactsHome.await(() -> ContactsHome.rowNames(tab).equals(List.of("Leo Moss", "Leo Moss")));
        // Renamed in the phone: the next reading of the phone's contacts keeps it a favourite.
        PhoneBook.names.put(9191L, "Leon Moss");
        // Waits out any reading under way, since it would drop the one refreshContacts asks for.
        PhoneBook.awaitReading();
        ContactService.getInstance().refreshContacts(); // as the tab does when it comes back
        PhoneBook.awaitReading(); // the rows are put back once more as app users are marked: the long press waits for that
        ContactsHome.await(() -> ContactsHome.rowNames(tab).equals(List.of("Leon Moss", "Leon Moss")));

        // Long-pressing the favourite row and confirming leaves the contact only once in the list,
        // and the service shows it is no longer a favourite.
        ContactsHome.rows(tab, 1).get(0).performLongClick();
        confirm();
        ContactsHome.await(() -> ContactsHome.rowNames(tab).equals(List.of("Leon Moss")));
        assertFalse(ContactService.getInstance().getContactByExtId(9191L).isFavorite());
    }
}
