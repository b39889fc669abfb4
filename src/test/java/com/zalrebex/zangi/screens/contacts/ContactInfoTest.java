package com.zalrebex.zangi.screens.contacts;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.x2one.flow.R;
import com.zalrebex.zangi.AppHost;
import com.zalrebex.zangi.AvatarManager;
import com.zalrebex.zangi.PhoneBook;
import com.zalrebex.zangi.core.model.ContactInfo;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.core.signal.SignalState;
import com.zalrebex.zangi.launcher.ActivityLauncher;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ContactInfoActivity;
import com.zalrebex.zangi.screens.ConversationManager;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.sms.ConversationFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PhoneBook.add(9171, "Dana Fox", "+1 201-555-0171");
        HomeActivity home = ContactsHome.openContactsTab("Dana Fox");
        ContactsTabFragment tab = ContactsHome.tab(home);
        ContactsHome.await(() -> ContactsHome.row(tab, "Dana Fox").getLabelTextView().isShown());

        ContactsHome.row(tab, "Dana Fox").performClick();
        ContactInfoActivity info = (ContactInfoActivity) AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ContactsHome.await(() -> ContactsHome.find(info.getWindow().getDecorView(), "+1 201-555-0171") != null);
        assertTrue(AppHost.visibleTexts(info).containsAll(List.of("Dana Fox", info.getString(R.string.free_call),
                info.getString(R.string.message_from_message))));

        ContactsHome.tap(info, info.getString(R.string.message_from_message));
        FragmentActivity chat = (FragmentActivity) AppHost.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(chat.getSupportFragmentManager().getFragments().get(0) instanceof ConversationFragment);
        String jid = ConversationManager.INSTANCE.getCurrentConversation().getConversationJid();
        assertEquals("Dana Fox", ContactService.getInstance().getContactByNumber(jid).getName());

        ContactsHome.tap(info, info.getString(R.string.free_call));
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallingFragmentActivity.class.getName(), call.getComponent().getClassName());
        String callee = SignalState.getSession(call.getStringExtra("com.x2one.flow.AV_SESSION_ID")).getRemoteNumber();
        assertEquals("12015550171", callee.replaceAll("[^0-9]", ""));
    }

    @Test
    public void groupStartedFromAContactTakesOthersAndTheContactUnselectedOnTap() throws Exception {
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
        ContactsHome.await(() -> AppHost.visibleTexts(picker).equals(List.of("Eve Gray", "Eve Gray"))); // the contact preselected
        Menu menu = ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu();

        ContactsHome.row(pick, "Eve Gray").performClick(); // unselects the preselected contact
        menu.performIdentifierAction(R.id.confirm_button, 0);
        assertEquals(picker.getString(R.string.enter_contact_number), ShadowToast.getTextOfLatestToast());
        ContactsHome.row(pick, "Eve Gray").performClick();
        ContactsHome.row(pick, "Finn Hale").performClick();
        menu.performIdentifierAction(R.id.confirm_button, 0);
        List<ZangiNumber> numbers = (List<ZangiNumber>) shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getSerializableExtra("com.x2one.flow.GET_GROUP_CHAT_NUMBERS");
        assertEquals(2, numbers.size());
    }

    /** The header of a number not in contacts (as a chat or block entry hands it over) gets the initials of its name. */
    @Test
    public void aNumberNotInContactsGetsInitials() {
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
        entry.setName(null);
        assertNull(AvatarManager.INSTANCE.loadAvatarOrInitials(entry, "", 120, 60, RuntimeEnvironment.getApplication()).getFirst());
    }
}
