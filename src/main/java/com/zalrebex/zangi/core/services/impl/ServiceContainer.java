/*
 * Hands the contacts screen its rows from the contact cache through one ContactsProvider, held by
 * an eagerly created singleton. Each read runs inside the cache's lock and returns a new list, so
 * callers can change or keep the result without touching the cache's own lists.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.contactcache.ContactCache;
import com.zalrebex.zangi.core.model.contact.ContactWrapper;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the contacts list its rows (ContactWrapper lists) from the contact cache.
 */
public class ServiceContainer {

    private static final ServiceContainer instance = new ServiceContainer();
    private final ContactsProvider contactsProvider = new ContactsProvider();

    private ServiceContainer() {
    }

    public static ServiceContainer getInstance() {
        return instance;
    }

    public ContactsProvider getContactsProvider() {
        return contactsProvider;
    }

    public static final class ContactsProvider {

        /** Every contact with section headers and favourites. */
        public List<ContactWrapper> getAllContacts() {
            synchronized (ContactCache.INSTANCE.getLock()) {
                // The copy is made while the lock is held; it copies the list only, so the
                // wrappers themselves are still shared with the cache.
                return new ArrayList<>(ContactCache.INSTANCE.getAllWrappers());
            }
        }

        /** The app users with section headers and favourites. */
        public List<ContactWrapper> getZangiContacts() {
            synchronized (ContactCache.INSTANCE.getLock()) {
                return new ArrayList<>(ContactCache.INSTANCE.getInternalWrappers());
            }
        }

        /** One row per contact, for picking. */
        public List<ContactWrapper> getSelectableContacts() {
            // Each contact gets a new wrapper holding only that contact; the rows are gathered
            // under the lock and returned after it is released.
            List<ContactWrapper> rows = new ArrayList<>();
            synchronized (ContactCache.INSTANCE.getLock()) {
                for (ZangiContact contact : ContactCache.INSTANCE.getContacts()) {
                    ContactWrapper row = new ContactWrapper();
                    row.setContactObj(contact);
                    rows.add(row);
                }
            }
            return rows;
        }
    }
}
