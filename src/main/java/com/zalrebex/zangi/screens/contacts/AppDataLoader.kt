package com.zalrebex.zangi.screens.contacts

import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.model.ContactInfo
import com.zalrebex.zangi.screens.listeners.ContactsListener

/**
 * Loads what a contact screen shows for a number or user name: the stored contact when there is
 * one, else the bare number with what the contact service knows of it.
 */
class AppDataLoader {

    fun getContactInfo(listener: ContactsListener, key: String?) {
        if (key == null) return
        ZangiApplication.getMainExecutor().execute {
            val service = Engine.getInstance().contactService
            val contact = service.getContactByNumber(key)
            var info: ContactInfo? = null
            if (contact == null) {
                info = ContactInfo()
                info.key = key
                info.displayNumber = key
                val number = service.getZangiNumber(PhoneNumberUtils.formatNumber(key, PhoneNumberUtils.getDefaultCountryCode(), false))
                if (number != null) {
                    info.numbers = arrayListOf(number)
                    info.zangi = number.isZangi
                }
            }
            ZangiApplication.getMainHandler().post {
                listener.setContactInfo(contact, info, null, true)
            }
        }
    }
}
