package com.zalrebex.zangi.core.common.validation

/**
 * Tells numbers from names.
 */
object NumberValidator {
    /** Only digits (at least one). */
    @JvmStatic
    fun isNumber(text: String?): Boolean = !text.isNullOrEmpty() && text.all { it in '0'..'9' }
}
