/*
 * Builds a contact number entry marked as a valid app user, filling each number field from one
 * E.164 string stripped to its digits.
 */
package com.zalrebex.zangi.utils

import com.zalrebex.zangi.core.model.contact.ZangiNumber

/**
 * Builds number entries.
 */
object ZangiNumberUtils {

    /** The entry of an app user's E.164 number ("+37491234567"). */
    @JvmStatic
    fun createZangiNumber(e164: String?): ZangiNumber {
        val digits = e164?.replace(Regex("[^0-9]"), "") ?: ""
        val number = ZangiNumber()
        number.number = e164
        // When there are no digits, as for null or "+", the E.164 field keeps e164 as given.
        number.e164Number = if (digits.isEmpty()) e164 else "+$digits"
        number.fullNumber = digits
        number.zangiUserName = digits
        number.isZangi = true
        number.isValid = true
        return number
    }
}
