package com.zalrebex.zangi.core.common

/**
 * The user's settings under the name the conversation code uses; the values are AppSettings'.
 */
object PrefUtils {

    @JvmStatic
    fun getBoolean(key: String, defaultValue: Boolean): Boolean = AppSettings.getBoolean(key, defaultValue)
}
