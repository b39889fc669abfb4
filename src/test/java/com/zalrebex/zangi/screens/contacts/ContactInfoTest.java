/*
 * Covers a contact's info screen and what starts from it. The first test checks the shown number,
 * the message button opening a ConversationFragment for the contact, and free call opening the
 * calling screen with a session to the contact's number. It also checks that the ended call is
 * listed on the recents tab under the contact's name and that a tap on the number calls again.
 * Other tests add a missed caller's number to an existing contact through the recents entry,
 * picker and an edit intent, start a group with the contact preselected, and build initials
 * avatars for entries not in contacts. After each test every call session is released before
 * sign-out, so none carries into the next test.
 */
package com.zalrebex.zangi.screens.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.x2one.flow.R;
import com.zalrebex.zangi.AppHost;
import com.zalrebex.zangi.AvatarManager;
import com.zalrebex.zangi.PhoneBook;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.events.SignalEvent;
import com.zalrebex.zangi.core.model.ContactInfo;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.core.signal.SignalState;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.launcher.ActivityLauncher;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ContactInfoActivity;
import com.zalrebex.zangi.screens.ConversationManager;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.recent.RecentItemView;
import com.zalrebex.zangi.screens.sms.ConversationFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import kotlin.Triple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A contact opened from the contacts tab: its numbers, message and free call. */
@RunWith(RobolectricTestRunner.class)
public class ContactInfoTest {

    @After
    public void signOut() throws Exception {
        // Releases every open call session, including any left by a test that failed mid-call.
        for (SignalState session : SignalState.getSessions()) {
            SignalState.releaseSession(session);
        }
        ActivityLauncher.setActive(false);
        ContactsHome.signOut();
    }

    @Test
    public void showsTheNumbersAndOpensTheChatAndTheCallScreen() throws Exception {
        ContactsHome.signUp("12015550171");
        PhoneBook.install();
        // Granted up front so the app's checks for audio recording permission pass when the call
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PhoneBook.add(9171, "Dana Fox", "+1 201-555-0171");
        HomeActivity home = ContactsHome.openContactsTab("Dana Fox");
        ZangiEngine.getInstance().getConnectionService().connect(); // the engine signs in, as at a later start
        ContactsTabFragment tab = ContactsHome.tab(home);
        ContactsHome.await(() -> ContactsHome.row(tab, "Dana Fox").getLabelTextView().isShown());

        ContactsHome.row(tab, "Dana Fox").performClick();
        ContactInfoActivity info = (ContactInfoActivity) AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The number appears only once the screen has loaded the contact, so the test waits for
        // it.
        ContactsHome.await(() -> ContactsHome.find(info.getWindow().getDecorView(), "+1 201-555-0171") != null);
        assertTrue(AppHost.visibleTexts(info).containsAll(List.of("Dana Fox", info.getString(R.string.free_call),
                info.getString(R.string.message_from_message))));

        ContactsHome.tap(info, info.getString(R.string.message_from_message));
        FragmentActivity chat = (FragmentActivity) AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(chat.getSupportFragmentManager().getFragments().get(0) instanceof ConversationFragment);
        // The opened conversation's jid resolves back to Dana Fox, so the chat is with this
        // contact.
        String jid = ConversationManager.INSTANCE.getCurrentConversation().getConversationJid();
        assertEquals("Dana Fox", ContactService.getInstance().getContactByNumber(jid).getName());

        ContactsHome.tap(info, info.getString(R.string.free_call));
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallingFragmentActivity.class.getName(), call.getComponent().getClassName());
        // The session id travels as an intent extra; keeping only digits makes "+1 201-555-0171"
        // and "12015550171" compare equal.
        String callee = SignalState.getSession(call.getStringExtra("com.x2one.flow.AV_SESSION_ID")).getRemoteNumber();
        assertEquals("12015550171", callee.replaceAll("[^0-9]", ""));

        // Ended, the call (to the number as the contact holds it) is listed on the recents tab under the contact.
        CallingFragmentActivity screen = (CallingFragmentActivity) AppHost.follow(call);
        screen.findViewById(R.id.call_end_button).performClick();
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(1).select();
        RecyclerView recents = home.findViewById(R.id.recent_list);
        ContactsHome.await(() -> recents.getAdapter() != null && recents.getAdapter().getItemCount() == 1);
        // A RecyclerView creates its child views only in a layout pass, so without measure and
        // layout getChildAt(0) would return null.
        recents.measure(0, 0);
        recents.layout(0, 0, 1080, 2000);
        assertEquals("Dana Fox", ((RecentItemView) recents.getChildAt(0)).getTvDisplayNumber().getText().toString());

        // A tap on the contact's number calls it too.
        ContactsHome.tap(info, "+1 201-555-0171");
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallingFragmentActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("12015550171", SignalState.getSession(again.getStringExtra("com.x2one.flow.AV_SESSION_ID")).getRemoteNumber().replaceAll("[^0-9]", ""));
    }

    @Test
    public void aCallersNumberIsAddedToAnExistingContact() throws Exception {
        PhoneBook.install();
        PhoneBook.add(9173, "Eve Gold", "+1 201-555-0173");
        HomeActivity home = ContactsHome.openContactsTab("Eve Gold");
        ZangiEngine.getInstance().getConnectionService().connect();
        // Simulates a call from 12015550174, a number not in the phone book, and returns its
        // session id.
        String session = ZangiWrapper.incomingCall("12015550174", false);
        Intent[] ringing = new Intent[1];
        // The one-element array lets the lambda store the ringing screen's intent, which is
        // started asynchronously.
        ContactsHome.await(() -> (ringing[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        Activity call = AppHost.follow(ringing[0]);
        // Ending the call while it rings leaves a missed call on recents.
        ZangiWrapper.endCall(session, SignalEvent.TERMINATED);
        ContactsHome.await(call::isFinishing);
        // Clears activities that have finished, including the closed call screen.
        AppHost.destroyFinished();

        // The missed call's info on the recents tab: the banner's dialog, Add to existing contact, the contact picked.
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(1).select();
        RecyclerView recents = home.findViewById(R.id.recent_list);
        ContactsHome.await(() -> recents.getAdapter() != null && recents.getAdapter().getItemCount() == 1);
        recents.measure(0, 0);
        recents.layout(0, 0, 1080, 2000);
        ((RecentItemView) recents.getChildAt(0)).getRecentInfoLayout().performClick();
        ContactInfoActivity info = (ContactInfoActivity) AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        String banner = info.getString(R.string.this_number_is_not_in_your_contacts);
        ContactsHome.await(() -> ContactsHome.find(info.getWindow().getDecorView(), banner) != null);
        ContactsHome.tap(info, banner);
        // The click goes to the parent view of the Add to existing contact label.
        View existing = ContactsHome.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), info.getString(R.string.add_to_existing_contact));
        ((View) existing.getParent()).performClick();
        FragmentActivity picker = (FragmentActivity) AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ContactsHome.await(() -> ContactsHome.find(picker.findViewById(R.id.recycler_view_send_contact), "Eve Gold") != null);
        ContactsHome.tap(picker, "Eve Gold");
        // Registers an activity for ACTION_EDIT on contact 9173 so the edit intent resolves.
        ResolveInfo editor = new ResolveInfo();
        editor.activityInfo = new ActivityInfo();
        editor.activityInfo.packageName = "com.example.contacts";
        editor.activityInfo.name = "com.example.contacts.Editor";
        shadowOf(picker.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_EDIT,
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 9173)), editor);
        // The fragment's second child is the list of matching contacts, and its first item is Eve
        // Gold.
        ListView found = (ListView) ((ViewGroup) picker.getSupportFragmentManager().findFragmentById(R.id.main_layout_general).getView()).getChildAt(1);
        assertEquals("Eve Gold", found.getAdapter().getItem(0));
        found.performItemClick(null, 0, 0);

        // The edit intent targets contact 9173 and carries the caller's number as the phone to
        // insert.
        Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 9173), edit.getData());
        assertEquals("12015550174", edit.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void groupStartedFromAContactTakesOthersAndTheContactUnselectedOnTap() throws Exception {
        // Both numbers are signed up before the group test.
        ContactsHome.signUp("12015550181");
        ContactsHome.signUp("12015550182");
        PhoneBook.install();
        PhoneBook.add(9181, "Eve Gray", "+1 201-555-0181");
        PhoneBook.add(9182, "Finn Hale", "+1 201-555-0182");
        HomeActivity home = ContactsHome.openContactsTab("Finn Hale");
        ContactsTabFragment tab = ContactsHome.tab(home);
        ContactsHome.await(() -> ContactsHome.row(tab, "Eve Gray").getLabelTextView().isShown());
        ContactsHome.row(tab, "Eve Gray").performClick();
        ContactInfoActivity info = (ContactInfoActivity) AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ContactsHome.await(() -> ContactsHome.find(info.getWindow().getDecorView(), info.getString(R.string.create_group)) != null);
        ContactsHome.tap(info, info.getString(R.string.create_group));
        FragmentActivity picker = (FragmentActivity) AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ContactsTabFragment pick = (ContactsTabFragment) picker.getSupportFragmentManager().getFragments().get(0);
        ContactsHome.await(() -> AppHost.visibleTexts(picker).equals(List.of("Eve Gray", "Eve Gray")) // the contact preselected
                && ContactsHome.row(pick, "Finn Hale") != null); // and the rows tapped below
        ContactsHome.await(() -> ContactsHome.row(pick, "Eve Gray").getSelectedImageView().getWidth() > 0); // its row's mark shows
        Menu menu = ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu();

        ContactsHome.row(pick, "Eve Gray").performClick(); // unselects the preselected contact
        // With no contact selected, confirm shows the toast that asks for a number.
        menu.performIdentifierAction(R.id.confirm_button, 0);
        assertEquals(picker.getString(R.string.enter_contact_number), ShadowToast.getTextOfLatestToast());
        ContactsHome.row(pick, "Eve Gray").performClick();
        ContactsHome.row(pick, "Finn Hale").performClick();
        menu.performIdentifierAction(R.id.confirm_button, 0);
        // The extra is the number list handed on to create the group; it is unchecked, cast from
        // Serializable.
        List<ZangiNumber> numbers = (List<ZangiNumber>) shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getSerializableExtra("com.x2one.flow.GET_GROUP_CHAT_NUMBERS");
        // Two numbers, one for Eve Gray and one for Finn Hale, the two contacts tapped back in.
        assertEquals(2, numbers.size());
    }

    /** The header of a number not in contacts (as a chat or block entry hands it over) gets the initials of its name. */
    @Test
    public void aNumberNotInContactsGetsInitials() {
        // A ContactInfo as a chat or block entry builds it, and a ZangiContact with first and last
        // names, are both expected to get a bitmap with a false second flag.
        ContactInfo entry = new ContactInfo();
        entry.setDisplayNumber("+12015550172");
        entry.setName("Gina Hart");
        ZangiContact built = new ZangiContact();
        built.setName("Hugo Ives");
        built.setFirstName("Hugo");
        built.setLastName("Ives");
        for (Object item : new Object[]{entry, built}) {
            Triple<Bitmap, Boolean, String> avatar = AvatarManager.INSTANCE.loadAvatarOrInitials(item, "", 120, 60,
                    RuntimeEnvironment.getApplication());
            assertNotNull(avatar.getFirst());
            assertFalse(avatar.getSecond());
        }
        // Without a name there are no initials, so no bitmap is returned.
        entry.setName(null);
        assertNull(AvatarManager.INSTANCE.loadAvatarOrInitials(entry, "", 120, 60, RuntimeEnvironment.getApplication()).getFirst());
    }
}
