package com.zalrebex.zangi.screens.listeners

import com.zalrebex.zangi.core.model.ContactInfo
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentGroup

/**
 * A screen that shows one contact: it is handed the contact data to show and told when the
 * phone's contacts change.
 */
interface ContactsListener {
    /**
     * Exactly one of contact, blockInfo or recentInfo is normally set; photo asks for the avatar to
     * be loaded again.
     */
    fun setContactInfo(zangiContact: ZangiContact?, blockInfo: ContactInfo?, recentInfo: RecentGroup?, photo: Boolean)

    /**
     * True when data is waiting to be shown once the screen's views exist.
     */
    fun setPendingUpdate(setValue: Boolean)

    fun phoneRcvd(contactsExtId: LongArray)

    fun contactRcvd(contactsExtId: LongArray)

    fun listReady(contactsExtId: LongArray)

    fun contactChanged(contactsExtId: LongArray)

    fun disconnected()

    fun contactDiscarted(contactsExtId: LongArray)
}
