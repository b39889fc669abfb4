package com.zalrebex.zangi.utils

import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.services.impl.CommonStorageService

/**
 * The region of a phone number.
 */
class PhoneNumberHelper private constructor() {

    /** The ISO region of the calling code the number starts with; the user's region otherwise. */
    fun getRegionCode(number: String?): String {
        val code = PhoneNumberUtils.getCountryCode(number)
        val countries = code.toIntOrNull()?.let { CommonStorageService.getInstance().getCountriesByCode(it) }
        return if (countries.isNullOrEmpty()) PhoneNumberUtils.getUserRegionCode() else countries[0].iso
    }

    companion object {
        private val instance = PhoneNumberHelper()

        @JvmStatic
        fun getInstance(): PhoneNumberHelper = instance
    }
}
