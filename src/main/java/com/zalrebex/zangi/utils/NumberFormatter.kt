/*
 * Maps a number written in international form ("+..." or "00...") to the ISO region of its calling
 * code, taking the first stored country with that code. Any other input, or a code with no stored
 * country, gives "-1". Callers share one instance through getInstance.
 */
package com.zalrebex.zangi.utils

import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.services.impl.CommonStorageService

/**
 * The region a number names itself.
 */
class NumberFormatter private constructor() {

    /** The ISO region of a number written with its calling code ("+..." or "00..."), else "-1". */
    fun format(number: String?): String {
        val text = number?.trim() ?: return "-1"
        if (!text.startsWith("+") && !text.startsWith("00")) {
            return "-1"
        }
        // The "00" start is dropped only after punctuation goes, so "00 374 91" becomes "37491".
        val digits = text.replace(Regex("[^0-9]"), "").removePrefix(if (text.startsWith("00")) "00" else "")
        val code = PhoneNumberUtils.getCountryCode("+$digits")
        if (!digits.startsWith(code)) {
            return "-1"
        }
        val countries = code.toIntOrNull()?.let { CommonStorageService.getInstance().getCountriesByCode(it) }
        return if (countries.isNullOrEmpty()) "-1" else countries[0].iso
    }

    companion object {
        private val instance = NumberFormatter()

        @JvmStatic
        fun getInstance(): NumberFormatter = instance
    }
}
