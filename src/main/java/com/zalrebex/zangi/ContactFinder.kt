package com.zalrebex.zangi

import com.zalrebex.zangi.core.model.contact.ZangiContact

/**
 * The address-book lookup by chat id (number) that the conversation opener uses: the contact
 * service's findContact.
 */
object ContactFinder {
    @JvmStatic
    fun findContact(jid: String): ZangiContact? = ZangiEngine.getInstance().getContactService().findContact(jid)
}
