package com.zalrebex.zangi.core.common

/**
 * String helpers.
 */
object ZangiStringUtils {
    /** The text used for a missing value. */
    @JvmStatic
    fun emptyValue(): String = ""
}
