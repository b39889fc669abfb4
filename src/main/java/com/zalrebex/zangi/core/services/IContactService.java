package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.model.contact.ZangiContact;

import java.util.List;

/**
 * Contact lookups. Implemented by core.services.impl.ContactService.
 */
public interface IContactService {

    boolean hasContact(String number);

    ZangiContact getContactByNumber(String number);

    ZangiContact getContact(String number);

    /** Contacts whose name or number contains the text; filter 1 keeps app users first. */
    List<ZangiContact> searchContacts(String text, int filter, boolean withNumbers);
}
