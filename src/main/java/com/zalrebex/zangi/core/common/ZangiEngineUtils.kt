package com.zalrebex.zangi.core.common

/**
 * Number helpers under the engine's names; the rules are PhoneNumberUtils'.
 */
object ZangiEngineUtils {

    /** The user's calling code, e.g. "374". */
    @JvmStatic
    fun getZipCode(): String = PhoneNumberUtils.getZipCode()

    @JvmStatic
    fun getCountryCode(): String = PhoneNumberUtils.getCountryCode()

    @JvmStatic
    fun formatNumber(number: String?, countryCode: String?, e164: Boolean): String? =
        PhoneNumberUtils.formatNumber(number, countryCode, e164)

    /** The number is a valid phone number in the user's country. */
    @JvmStatic
    fun isValid(number: String?): Boolean = PhoneNumberUtils.isValidNumber(number)

    @JvmStatic
    fun getNumberFromJid(jid: String?): String? = PhoneNumberUtils.getNumberFromJid(jid)
}
