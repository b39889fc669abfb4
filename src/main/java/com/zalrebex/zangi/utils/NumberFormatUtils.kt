package com.zalrebex.zangi.utils

/**
 * Formats of the registration fields.
 */
object NumberFormatUtils {

    /** A calling code as shown in the code field: "+374". */
    @JvmStatic
    fun formatCode(code: String?): String = "+" + (code ?: "").replace(Regex("[^0-9]"), "")

    /** A plausible national number: 4 to 15 digits, with phone punctuation only. */
    @JvmStatic
    fun isValidNumber(number: String?): Boolean {
        if (number == null || !number.trim().matches(Regex("[0-9 ()\\-.]+"))) {
            return false
        }
        val digits = number.count { it in '0'..'9' }
        return digits in 4..15
    }
}
