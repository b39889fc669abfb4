/*
 * Mutable holder for the display data of one contact or recent-call entry, filled by
 * toContactInfo; getZangiNumbers narrows its numbers to those marked zangi.
 */
package com.zalrebex.zangi.core.model

import com.zalrebex.zangi.core.model.contact.ZangiNumber

class ContactInfo {
    var title: String? = null
    var subtitle: String? = null
    var key: String? = null
    var numbers: List<ZangiNumber>? = null
    var extId: Long = -1
    var name: String? = null
    var ppUriSuffix: String? = null
    var displayNumber: String? = null
    /**
     * Null means unknown: toContactInfo sets it only from a contact.
     */
    var zangi: Boolean? = null
    var ppUri: String? = null
    var recentId: Long? = null
    var action: ContactAction? = null
    var firstName: String? = null
    var email: String? = null

    /** The phone-book contact id; same as extId (-1 means no contact). */
    val contactID: Long
        get() = extId

    /** The picture URI; same as ppUri. */
    val image: String?
        get() = ppUri

    /**
     * Null when numbers is null or empty, otherwise a new list of numbers whose isZangi() is true,
     * possibly empty; three numbers with one zangi give one item.
     */
    fun getZangiNumbers(): List<ZangiNumber>? {
        if (numbers != null && !numbers!!.isEmpty()) {
            val zangiNumbers: MutableList<ZangiNumber> = ArrayList<ZangiNumber>(numbers!!.size)
            for (number in numbers!!) {
                if (number.isZangi()) {
                    zangiNumbers.add(number)
                }
            }
            return zangiNumbers
        }
        return null
    }
}
