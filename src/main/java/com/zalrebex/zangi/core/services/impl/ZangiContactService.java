package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.services.IContactService;

import java.util.List;

/**
 * The contact service as the contact picker names it: the one ContactService.
 */
public interface ZangiContactService extends IContactService {

    static ZangiContactService getInstance() {
        return ContactService.getInstance();
    }

    List<ZangiContact> getZangiContacts();

    List<ZangiContact> getAllContacts();
}
