package com.zalrebex.zangi.core.common.contacts;

import com.zalrebex.zangi.core.contactcache.ContactCache;
import com.zalrebex.zangi.core.model.contact.ContactWrapper;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The contacts list's view of the one contact cache (core.contactcache.ContactCache): the list rows
 * (ContactWrapper) rather than the contacts themselves.
 */
public class ContactsCache {

    private static final ContactsCache instance = new ContactsCache();

    private ContactsCache() {
    }

    public static ContactsCache getInstance() {
        return instance;
    }

    public Object getLock() {
        return ContactCache.INSTANCE.getLock();
    }

    /** Every row: invite, create group, profile, favourites, then the contacts under their letters. */
    public List<ContactWrapper> getContacts() {
        synchronized (getLock()) {
            return new ArrayList<>(ContactCache.INSTANCE.getAllWrappers());
        }
    }

    /** One row per contact, for picking contacts. */
    public List<ContactWrapper> getContactsForSelection() {
        List<ContactWrapper> rows = new ArrayList<>();
        synchronized (getLock()) {
            for (ZangiContact contact : ContactCache.INSTANCE.getContacts()) {
                ContactWrapper row = new ContactWrapper();
                row.setContactObj(contact);
                rows.add(row);
            }
        }
        return rows;
    }

    public int getZangiContactsCount() {
        synchronized (getLock()) {
            return ContactCache.INSTANCE.getZangiContacts().size();
        }
    }

    /** The contacts by their address-book id. */
    public Map<Long, ZangiContact> getContactsMap() {
        return ContactCache.INSTANCE.getContactsByExtId();
    }

    /** The favourite rows are built again from the stored favourites. */
    public void reloadFavorites() {
        ContactCache.INSTANCE.rebuildWrappers();
    }

    /** Everything is loaded again from storage. */
    public void refresh() {
        ContactCache.INSTANCE.reload();
    }
}
