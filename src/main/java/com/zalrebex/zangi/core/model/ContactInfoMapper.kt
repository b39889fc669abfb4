/*
 * Turns a contact, or failing that a recent-call group, into a ContactInfo; a contact wins when
 * both are given, and two nulls give an empty ContactInfo. The JvmName lets Java callers use
 * ContactInfoMapper.toContactInfo.
 */
@file:JvmName("ContactInfoMapper")

package com.zalrebex.zangi.core.model

import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentGroup

fun toContactInfo(contact: ZangiContact?, recentGroup: RecentGroup?): ContactInfo {
    val contactInfo = ContactInfo()
    if (contact != null) {
        contactInfo.zangi = contact.isZangi()
        contactInfo.extId = contact.getExtId()
        contactInfo.title = contact.getName()
        contactInfo.name = contact.getName()
        contactInfo.displayNumber = contact.getDisplayNumber()
        contactInfo.ppUriSuffix = contact.getPpUriSuffix()
        contactInfo.numbers = contact.getNumbers()
    } else if (recentGroup != null) {
        contactInfo.recentId = recentGroup.id
        contactInfo.displayNumber = recentGroup.displayNumber
        contactInfo.name = recentGroup.name
    }

    return contactInfo
}
