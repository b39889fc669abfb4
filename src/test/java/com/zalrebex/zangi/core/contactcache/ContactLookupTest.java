package com.zalrebex.zangi.core.contactcache;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.zalrebex.zangi.AppHost;
import com.zalrebex.zangi.AvatarManager;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.api.ServerMethod;
import com.zalrebex.zangi.core.enums.ContactFilterType;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.services.impl.ZangiHTTPServices;
import com.zalrebex.zangi.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kotlin.Pair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The contact cache filled by the contact service from the phone's address book, and its lookups. */
@RunWith(RobolectricTestRunner.class)
public class ContactLookupTest {

    /** The phone's address book: rows of contact id, name, number. */
    public static class PhoneBook extends ContentProvider {
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = projection[i].equals(Phone.CONTACT_ID) ? row[0] : projection[i].equals(Phone.DISPLAY_NAME) ? row[1]
                            : projection[i].equals(Phone.NUMBER) ? row[2] : Phone.TYPE_MOBILE;
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Syncs the address book again until the cache shows what is awaited (a sync runs in the background). */
    private static void syncUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ContactService.getInstance().syncContacts();
            Thread.sleep(50);
            idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Makes the number an app user on the API server (PIN sign-up, as registration does). */
    private static void signUp(String number) throws Exception {
        ZangiHTTPServices http = ZangiHTTPServices.getInstance();
        assertTrue(http.request(ServerMethod.GET_VERIFY, List.of(new Pair<>("number", number)), String.class).isOk());
        assertTrue(http.request(ServerMethod.SET_VERIFY, List.of(new Pair<>("username", number),
                new Pair<>("pin", StubServer.pinFor(number))), String.class).isOk());
    }

    @Test
    public void phoneContactsAreFoundByNumberExtIdAndAsFavourites() throws Exception {
        AppHost.startOutsideServers();
        signUp("37477400102");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        PhoneBook.rows.clear();
        PhoneBook.rows.add(new Object[]{77400101L, "Anna Petrosyan", "+374 77 400101"});
        PhoneBook.rows.add(new Object[]{77400102L, "Aram Sargsyan", "+374 77 400102"});

        syncUntil(() -> AvatarManager.INSTANCE.findContactByNumber("+37477400101") != null
                && ContactCache.INSTANCE.getZangiContacts().contains(ContactCache.INSTANCE.getContactById(77400102L)));
        ZangiContact anna = AvatarManager.INSTANCE.findContactByNumber("37477400101");
        assertEquals("Anna Petrosyan", anna.getName());
        assertSame(anna, ContactCache.INSTANCE.getContactById(77400101L));
        assertSame(anna, ZangiEngine.getInstance().getContactService().getContactByNumber("+374 77 400101"));
        assertFalse(anna.isZangi());

        // Made a favourite the way the favourites picker does it.
        anna.setFavorite(true);
        ZangiEngine.getInstance().getStorageService().addFavorite(anna, 1);
        ZangiEngine.getInstance().getContactService().getContactStorage().save();
        assertTrue(names(StoragePaths.getInstance().getFavoriteContacts(ContactFilterType.ALL)).contains("Anna Petrosyan"));
        assertFalse(names(StoragePaths.getInstance().getFavoriteContacts(ContactFilterType.ZANGI)).contains("Anna Petrosyan"));

        // The number is changed in the address book: after the next sync only the new one finds her, still a favourite.
        PhoneBook.rows.set(0, new Object[]{77400101L, "Anna Petrosyan", "+374 77 400103"});
        syncUntil(() -> AvatarManager.INSTANCE.findContactByNumber("37477400103") != null);
        assertNull(AvatarManager.INSTANCE.findContactByNumber("37477400101"));
        assertNull(ZangiEngine.getInstance().getContactService().getContactByNumber("37477400101"));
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
