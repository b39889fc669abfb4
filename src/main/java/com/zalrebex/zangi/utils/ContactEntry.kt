package com.zalrebex.zangi.utils

/**
 * A contact or chat offered as a target (forwarding, transfer): its name, number or jid, and
 * the address-book id when it is a contact.
 */
data class ContactEntry(
    var name: String?,
    var number: String?,
    var extId: Long? = null,
    var isGroup: Boolean = false
)
