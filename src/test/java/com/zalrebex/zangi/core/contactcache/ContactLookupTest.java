/*
 * Fills a fake address book with two contacts, lets the contact service sync them into
 * ContactCache, and checks lookups by number in several written forms, by external id and as
 * favourites. One of the two numbers is first registered as an app user on the stub API server
 * through the PIN requests, so only that contact should join the app-user contacts. A later number
 * change in the address book must, after another sync, move lookups to the new number while the
 * favourite flag stays. syncUntil repeats syncs because each sync finishes in the background.
 */
package com.zalrebex.zangi.core.contactcache;

import com.zalrebex.zangi.AppHost;
import com.zalrebex.zangi.AvatarManager;
import com.zalrebex.zangi.PhoneBook;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.api.ServerMethod;
import com.zalrebex.zangi.core.enums.ContactFilterType;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.services.impl.ZangiHTTPServices;
import com.zalrebex.zangi.stubs.server.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kotlin.Pair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The contact cache filled by the contact service from the phone's address book, and its lookups. */
@RunWith(RobolectricTestRunner.class)
public class ContactLookupTest {

    @After
    public void emptyThePhoneBook() throws Exception {
        // Removing the fake address book after each test keeps its contacts out of later tests.
        PhoneBook.uninstall();
    }

    /** Syncs the address book again until the cache shows what is awaited (a sync runs in the background). */
    private static void syncUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of about 50 ms, roughly ten seconds: each round requests another sync,
        // sleeps, then drains the main looper, where sync results may be posted.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ContactService.getInstance().syncContacts();
            Thread.sleep(50);
            idleMainLooper();
        }
        // If the condition never held within those rounds, the test fails here instead of at a
        // later, less clear assertion.
        assertTrue(done.getAsBoolean());
    }

    /** Makes the number an app user on the API server (PIN sign-up, as registration does). */
    private static void signUp(String number) throws Exception {
        ZangiHTTPServices http = ZangiHTTPServices.getInstance();
        // GET_VERIFY asks the stub server to issue a PIN for the number; SET_VERIFY then sends it
        // back, read from StubServer.pinFor, and both replies must be ok.
        assertTrue(http.request(ServerMethod.GET_VERIFY, List.of(new Pair<>("number", number)), String.class).isOk());
        assertTrue(http.request(ServerMethod.SET_VERIFY, List.of(new Pair<>("username", number),
                new Pair<>("pin", StubServer.pinFor(number))), String.class).isOk());
    }

    @Test
    public void phoneContactsAreFoundByNumberExtIdAndAsFavourites() throws Exception {
        // The servers outside the app are started before signUp, since its HTTP requests need
        // them.
        AppHost.startOutsideServers();
        signUp("37477400102");
        PhoneBook.install();
        PhoneBook.add(77400101L, "Anna Petrosyan", "+374 77 400101");
        PhoneBook.add(77400102L, "Aram Sargsyan", "+374 77 400102");

        // Both must hold: Anna is found by the plus form of her number, and Aram's cached contact
        // is among the app-user contacts, because his number was signed up.
        syncUntil(() -> AvatarManager.INSTANCE.findContactByNumber("+37477400101") != null
                && ContactCache.INSTANCE.getZangiContacts().contains(ContactCache.INSTANCE.getContactById(77400102L)));
        ZangiContact anna = AvatarManager.INSTANCE.findContactByNumber("37477400101");
        assertEquals("Anna Petrosyan", anna.getName());
        // assertSame shows that every lookup returns the one cached object, so a flag set on it is
        // seen through all of them.
        assertSame(anna, ContactCache.INSTANCE.getContactById(77400101L));
        assertSame(anna, ZangiEngine.getInstance().getContactService().getContactByNumber("+374 77 400101"));
        // Anna's number was never signed up, so she is not marked as an app user.
        assertFalse(anna.isZangi());

        // Made a favourite the way the favourites picker does it.
        anna.setFavorite(true);
        ZangiEngine.getInstance().getStorageService().addFavorite(anna, 1);
        ZangiEngine.getInstance().getContactService().getContactStorage().save();
        // The ALL filter lists her, while the ZANGI filter leaves her out because she is not an
        // app user.
        assertTrue(names(StoragePaths.getInstance().getFavoriteContacts(ContactFilterType.ALL)).contains("Anna Petrosyan"));
        assertFalse(names(StoragePaths.getInstance().getFavoriteContacts(ContactFilterType.ZANGI)).contains("Anna Petrosyan"));

        // The number is changed in the address book: after the next sync only the new one finds her, still a favourite.
        PhoneBook.phones.get(0)[1] = "+374 77 400103";
        syncUntil(() -> AvatarManager.INSTANCE.findContactByNumber("37477400103") != null);
        // Both lookups by the old number must give null, so neither index keeps a stale entry.
        assertNull(AvatarManager.INSTANCE.findContactByNumber("37477400101"));
        assertNull(ZangiEngine.getInstance().getContactService().getContactByNumber("37477400101"));
        // Looking her up by contact id after the resync shows the favourite flag survived the
        // number change.
        assertTrue(ContactCache.INSTANCE.getContactById(77400101L).isFavorite());
    }

    private static List<String> names(List<ZangiContact> contacts) {
        List<String> names = new ArrayList<>();
        for (ZangiContact c : contacts) {
            names.add(c.getName());
        }
        return names;
    }
}
