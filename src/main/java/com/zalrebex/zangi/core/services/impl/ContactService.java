/*
 * Keeps the contact list. syncContacts reads the phone numbers in the device address book, writes
 * them to the storage service, deletes stored contacts the address book no longer lists, reloads
 * ContactCache, then sends every number to the server's checkNumbers call; numbers the server
 * returns are marked as app users by updateZangiNumbers. Lookups read ContactCache while holding
 * its lock, matching a number by exact form or by digits, and getContactByExtId and getNumber fall
 * back on storage. Changes are written to storage and then refresh() reloads the cache and posts
 * CONTACT_LIST_CHANGED.
 */
package com.zalrebex.zangi.core.services.impl;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.common.EventCenter;
import com.zalrebex.zangi.core.common.PhoneNumberUtils;
import com.zalrebex.zangi.core.contactcache.ContactCache;
import com.zalrebex.zangi.core.conversation.storage.DatabaseProvider;
import com.zalrebex.zangi.core.enums.ContactFilterType;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.sms.ConversationMember;
import com.zalrebex.zangi.core.model.sms.SmsConversation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The contact service: reads the phone's address book (ContactsContract) into the storage service,
 * asks the server which numbers belong to app users, and answers lookups from the contact cache
 * (ContactCache), falling back on storage.
 */
public class ContactService implements ZangiContactService {

    private static ContactService instance;

    /**
     * Set before the sync task is queued and cleared in that task's finally block; volatile so the
     * clearing done on the executor's thread is seen by the thread that checks it.
     */
    private volatile boolean syncing;

    private ContactService() {
    }

    /**
     * Lazily created; synchronized so two first callers cannot make two instances.
     */
    public static synchronized ContactService getInstance() {
        if (instance == null) {
            instance = new ContactService();
        }
        return instance;
    }

    // ---- caches and storage

    public ContactCache getContactCache() {
        return ContactCache.INSTANCE;
    }

    public com.zalrebex.zangi.core.common.contacts.ContactsCache getContactsCache() {
        return com.zalrebex.zangi.core.common.contacts.ContactsCache.getInstance();
    }

    /** The favourites as the contacts list groups them; refresh() rebuilds them. */
    public Refreshable getFavoritesCache() {
        // A bound method reference: each call returns a new Refreshable whose refresh() runs
        // ContactCache.INSTANCE.rebuildWrappers.
        return ContactCache.INSTANCE::rebuildWrappers;
    }

    public interface Refreshable {
        void refresh();
    }

    public StorageService getContactStorage() {
        return ZangiEngine.getInstance().getStorageService();
    }

    /**
     * Private shorthand for the same service getContactStorage returns.
     */
    private static StorageService storage() {
        return ZangiEngine.getInstance().getStorageService();
    }

    // ---- lookups

    private static String digits(String number) {
        // Keeps only ASCII digits: "+1 (202) 555-0100" gives "12025550100"; null gives an empty
        // string, which callers treat as no digits.
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    /**
     * Exact comparison against the email, raw, full and E.164 forms first, then digit-only
     * comparison against the E.164 and full forms. The digit step is skipped when number has no
     * digits, since otherwise "" would equal digits(null) and an email would match any entry
     * lacking those forms. Example: "+1 202-555-0100" matches an entry with E.164 "+12025550100"
     * because both reduce to "12025550100". number must be non-null.
     */
    private static boolean matches(ZangiNumber n, String number) {
        String d = digits(number);
        return number.equals(n.getEmail()) || number.equals(n.getNumber()) || number.equals(n.getFullNumber())
                || number.equals(n.getE164Number())
                || !d.isEmpty() && (d.equals(digits(n.getE164Number())) || d.equals(digits(n.getFullNumber())));
    }

    /**
     * Cache first, then storage; a null id returns null without reading either.
     */
    public ZangiContact getContactByExtId(Long extId) {
        if (extId == null) {
            return null;
        }
        ZangiContact contact = ContactCache.INSTANCE.getContactById(extId);
        return contact != null ? contact : storage().getContactByExtId(extId);
    }

    /**
     * findContactByExtId and findContactById are aliases; both take the external id.
     */
    public ZangiContact findContactByExtId(Long extId) {
        return getContactByExtId(extId);
    }

    public ZangiContact findContactById(Long extId) {
        return getContactByExtId(extId);
    }

    @Override
    public ZangiContact getContactByNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        // The number-keyed map answers an exact key; only on a miss is every cached contact
        // scanned with matches(), returning the first match in cache order. Both steps run while
        // holding the cache's lock.
        synchronized (ContactCache.INSTANCE.getLock()) {
            ZangiContact byNumber = ContactCache.INSTANCE.getContactsByNumber().get(number);
            if (byNumber != null) {
                return byNumber;
            }
            for (ZangiContact contact : ContactCache.INSTANCE.getContacts()) {
                for (ZangiNumber n : contact.getNumbers()) {
                    if (matches(n, number)) {
                        return contact;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public ZangiContact getContact(String number) {
        return getContactByNumber(number);
    }

    public ZangiContact findContact(String number) {
        return getContactByNumber(number);
    }

    public ZangiContact findContactByNumber(String number) {
        return getContactByNumber(number);
    }

    @Override
    public boolean hasContact(String number) {
        return getContactByNumber(number) != null;
    }

    /**
     * Emails share the number lookup, since matches() also compares the text against each entry's
     * email.
     */
    public ZangiContact getContactByEmail(String email) {
        return getContactByNumber(email);
    }

    /** The contact showing the app user's profile ppUriSuffix. */
    public ZangiContact getContactByPpUriSuffix(String ppUriSuffix) {
        if (TextUtils.isEmpty(ppUriSuffix)) {
            return null;
        }
        // Returns the first cached contact in list order; getContactsCount counts every one.
        synchronized (ContactCache.INSTANCE.getLock()) {
            for (ZangiContact contact : ContactCache.INSTANCE.getContacts()) {
                if (ppUriSuffix.equals(contact.getPpUriSuffix())) {
                    return contact;
                }
            }
        }
        return null;
    }

    /** How many contacts show the profile ppUriSuffix. */
    public int getContactsCount(String ppUriSuffix) {
        int count = 0;
        // A null ppUriSuffix matches nothing, giving 0.
        synchronized (ContactCache.INSTANCE.getLock()) {
            for (ZangiContact contact : ContactCache.INSTANCE.getContacts()) {
                if (ppUriSuffix != null && ppUriSuffix.equals(contact.getPpUriSuffix())) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The stored number entry of the number (any form), or null. */
    public ZangiNumber getNumber(String number) {
        // The matching entry is picked from the found contact; storage is asked when no contact is
        // found, and also when a contact came from the by-number map but none of its entries
        // passes matches().
        ZangiContact contact = getContactByNumber(number);
        if (contact != null) {
            for (ZangiNumber n : contact.getNumbers()) {
                if (matches(n, number)) {
                    return n;
                }
            }
        }
        return storage().getNumber(number);
    }

    public ZangiNumber getZangiNumber(String number) {
        return getNumber(number);
    }

    @Override
    public List<ZangiContact> searchContacts(String text, int filter, boolean withNumbers) {
        List<ZangiContact> found = new ArrayList<>();
        if (text == null) {
            return found;
        }
        // Names match case-insensitively by substring in the default locale, so an empty or blank
        // text matches every named contact. Numbers are checked only when withNumbers is set and
        // the text has digits: the query's digits must occur in an entry's raw or E.164 digits,
        // e.g. "555" finds "202-555-0100". A filter equal to ContactFilterType.ZANGI's value keeps
        // only app users; any other value keeps every hit.
        String query = text.toLowerCase(Locale.getDefault()).trim();
        String queryDigits = digits(text);
        synchronized (ContactCache.INSTANCE.getLock()) {
            for (ZangiContact contact : ContactCache.INSTANCE.getContacts()) {
                boolean hit = contact.getName() != null && contact.getName().toLowerCase(Locale.getDefault()).contains(query);
                if (!hit && withNumbers && !queryDigits.isEmpty()) {
                    for (ZangiNumber n : contact.getNumbers()) {
                        if (digits(n.getNumber()).contains(queryDigits) || digits(n.getE164Number()).contains(queryDigits)) {
                            hit = true;
                            break;
                        }
                    }
                }
                if (hit && (filter != ContactFilterType.ZANGI.getValue() || contact.isZangi())) {
                    found.add(contact);
                }
            }
        }
        return found;
    }

    @Override
    public List<ZangiContact> getZangiContacts() {
        synchronized (ContactCache.INSTANCE.getLock()) {
            // A copy, so callers iterate it without holding the lock.
            return new ArrayList<>(ContactCache.INSTANCE.getZangiContacts());
        }
    }

    @Override
    public List<ZangiContact> getAllContacts() {
        synchronized (ContactCache.INSTANCE.getLock()) {
            return new ArrayList<>(ContactCache.INSTANCE.getContacts());
        }
    }

    public List<ZangiContact> getFavoriteContacts(ContactFilterType filter) {
        List<ZangiContact> favorites = new ArrayList<>();
        // Works on the copy from getAllContacts: ZANGI keeps only app users, NON_ZANGI only the
        // others, and any other filter, null included, keeps every favourite.
        for (ZangiContact contact : getAllContacts()) {
            if (contact.isFavorite() && (filter != ContactFilterType.ZANGI || contact.isZangi())
                    && (filter != ContactFilterType.NON_ZANGI || !contact.isZangi())) {
                favorites.add(contact);
            }
        }
        return favorites;
    }

    // ---- changes

    /** Stores the contact and rebuilds the cache. */
    public void updateContact(ZangiContact contact) {
        if (contact == null) {
            return;
        }
        // Written to storage before refresh() so the reload reads the change; CONTACT_CHANGED
        // carries the external id.
        storage().updateContact(contact, false);
        refresh();
        EventCenter.post(EventCenter.EventName.CONTACT_CHANGED, contact.getExtId());
    }

    /** The profile of the number changed: its contact, if any, shows it from now on. */
    public void updateContact(String number) {
        ZangiContact contact = getContactByNumber(number);
        if (contact != null) {
            // The profile suffix becomes the number's digits, e.g. "+12025550100" gives
            // "12025550100".
            contact.setPpUriSuffix(digits(number));
            updateContact(contact);
        }
    }

    public void updateNumber(ZangiNumber number, boolean refreshCache) {
        if (number == null) {
            return;
        }
        storage().saveNumber(number);
        // With refreshCache false the cache keeps its old data until a later refresh().
        if (refreshCache) {
            refresh();
        }
    }

    /** The E.164 numbers belong to app users: their entries and contacts are marked so. */
    public void updateZangiNumbers(List<String> e164Numbers) {
        if (e164Numbers == null || e164Numbers.isEmpty()) {
            return;
        }
        List<String> found = new ArrayList<>();
        for (ZangiContact contact : getAllContacts()) {
            boolean changed = false;
            for (ZangiNumber n : contact.getNumbers()) {
                // An entry qualifies when the list holds its E.164 form as written or as digits
                // only, so a server answer of "12025550100" matches an entry stored as
                // "+12025550100". Entries already marked are skipped, so a contact counts as
                // changed only for newly marked numbers.
                if (!n.isZangi() && (e164Numbers.contains(n.getE164Number()) || e164Numbers.contains(digits(n.getE164Number())))) {
                    n.setZangi(true);
                    n.setValid(true);
                    n.setZangiUserName(digits(n.getE164Number()));
                    changed = true;
                }
            }
            if (changed) {
                contact.setZangi(true);
                // Set only when empty, so a contact keeps an existing profile suffix.
                if (TextUtils.isEmpty(contact.getPpUriSuffix())) {
                    contact.setPpUriSuffix(contact.getOnlyZangiNumbersList().get(0).getZangiUserName());
                }
                storage().updateContact(contact, false);
                found.add(contact.getPpUriSuffix());
            }
        }
        // One cache reload after the whole pass; profiles are then requested for each changed
        // contact's suffix, whether newly set or kept.
        refresh();
        for (String user : found) {
            ProfileNames.getInstance().requestProfile(user); // the new app users' names and pictures
        }
    }

    public void removeFavorite(ZangiContact contact) {
        if (contact == null) {
            return;
        }
        contact.setFavorite(false);
        // Each number's favourite flag is cleared along with the contact's.
        for (ZangiNumber n : contact.getNumbers()) {
            n.setFavorite(false);
        }
        storage().updateContact(contact, false);
        refresh();
    }

    /** Takes the member out of the group (null: the user leaves it). */
    public void removeMember(SmsConversation conversation, ConversationMember member) {
        MessagingService.getInstance().removeMember(conversation, member);
    }

    /** Rebuilds the contact cache from storage. */
    public void refresh() {
        ContactCache.INSTANCE.reload();
        EventCenter.post(EventCenter.EventName.CONTACT_LIST_CHANGED, new android.content.Intent());
    }

    /** The contacts tab opened or came back: the phone's contacts are read again (a contact may have been added there). */
    public void refreshContacts() {
        syncContacts();
    }

    public void reloadContacts() {
        syncContacts();
    }

    /** Loads the cache once, if it is still empty. */
    public void preload() {
        // Only when the cache holds no contacts, so with an empty address book every call reloads
        // again.
        if (ContactCache.INSTANCE.getContacts().isEmpty()) {
            refresh();
        }
    }

    // ---- the phone's address book

    /** Reads the address book into storage (off the main thread), then asks which numbers are app users. */
    public void syncContacts() {
        Context context = ZangiApplication.getContext();
        // Without READ_CONTACTS permission, or while a sync is running, the call returns at once
        // and stored data stays as it is.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED || syncing) {
            return;
        }
        syncing = true;
        ZangiApplication.getMainExecutor().execute(() -> {
            // The finally clears syncing on every exit: the early return, normal completion or an
            // exception thrown by the work.
            try {
                List<ZangiContact> contacts = readAddressBook(context.getContentResolver());
                // A null list means the query gave no cursor; storage is then left alone instead
                // of being treated as an empty address book, which would delete every stored
                // contact.
                if (contacts == null) {
                    return;
                }
                // A contact deleted from the address book leaves the list too.
                List<Long> kept = new ArrayList<>();
                for (ZangiContact contact : contacts) {
                    kept.add(contact.getExtId());
                }
                // Deletes go straight to the contacts and numbers tables by external id; with no
                // database nothing is deleted.
                SQLiteDatabase db = DatabaseProvider.getWritableDatabase(context);
                // A contact with no phone number never appears in the read list, so its stored
                // copy is deleted here too.
                for (ZangiContact stored : storage().getAllContacts()) {
                    if (db != null && !kept.contains(stored.getExtId())) {
                        String[] id = {String.valueOf(stored.getExtId())};
                        db.delete("contacts", "extId = ?", id);
                        db.delete("numbers", "contact_id = ?", id);
                    }
                }
                // Runs after the deletions, so storage ends up holding exactly the contacts just
                // read.
                for (ZangiContact contact : contacts) {
                    ZangiContact stored = storage().getContactByExtId(contact.getExtId());
                    contact.setFavorite(stored != null && stored.isFavorite()); // the address book has no favourites: they stay
                    storage().updateContact(contact, false);
                }
                // The cache is reloaded before the server check, so the list shows the address
                // book even if the check fails.
                refresh();
                checkAppUsers(contacts);
            } finally {
                syncing = false;
            }
        });
    }

    /**
     * Reads the phone rows sorted by display name and groups them by contact id in first-seen
     * order; each row adds one number entry. Rows with an empty number are skipped, so a contact
     * whose numbers are all empty is left out. Returns null only when the query gives no cursor.
     */
    static List<ZangiContact> readAddressBook(ContentResolver resolver) {
        Map<Long, ZangiContact> byId = new LinkedHashMap<>();
        String[] projection = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE};
        try (Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")) {
            if (cursor == null) {
                return null; // the address book did not answer
            }
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String name = cursor.getString(1);
                String raw = cursor.getString(2);
                if (TextUtils.isEmpty(raw)) {
                    continue;
                }
                ZangiContact contact = byId.get(id);
                if (contact == null) {
                    contact = new ZangiContact();
                    contact.setExtId(id);
                    // Without a display name the contact is named by its number. The name splits
                    // at the first whitespace run: "first middle last" gives first name "first"
                    // and last name "middle last"; one word gives an empty last name.
                    contact.setName(name == null ? raw : name);
                    String[] parts = contact.getName().trim().split("\\s+", 2);
                    contact.setFirstName(parts[0]);
                    contact.setLastName(parts.length > 1 ? parts[1] : "");
                    byId.put(id, contact);
                }
                ZangiNumber number = new ZangiNumber();
                number.setNumber(raw);
                // Normalised with the device's country code; when that gives null, the raw digits
                // are used. The full number is always the digit-only E.164 form, e.g.
                // "+12025550100" gives "12025550100".
                String e164 = PhoneNumberUtils.normalizeNumber(raw, PhoneNumberUtils.getCountryCode(), true);
                number.setE164Number(e164 != null ? e164 : digits(raw));
                number.setFullNumber(digits(number.getE164Number()));
                // The label is the address book's numeric phone type written as text.
                number.setLabel(String.valueOf(cursor.getInt(3)));
                number.setContactExtId(id);
                contact.getNumbers().add(number);
            }
        }
        return new ArrayList<>(byId.values());
    }

    /** CHECK_NUMBERS: the contacts' numbers that belong to app users are marked as such. */
    private void checkAppUsers(List<ZangiContact> contacts) {
        List<String> numbers = new ArrayList<>();
        for (ZangiContact contact : contacts) {
            for (ZangiNumber n : contact.getNumbers()) {
                // Every non-empty full number goes into one checkNumbers call, duplicates
                // included.
                if (!TextUtils.isEmpty(n.getFullNumber())) {
                    numbers.add(n.getFullNumber());
                }
            }
        }
        if (numbers.isEmpty()) {
            return;
        }
        ServiceResult<List<String>> result = ZangiHTTPServices.getInstance().checkNumbers(numbers, true);
        // Only a non-null, ok result with a body marks anything; otherwise the numbers stay
        // unmarked until the next sync.
        if (result != null && result.isOk() && result.getBody() != null) {
            updateZangiNumbers(result.getBody());
        }
    }
}
