package com.zalrebex.zangi.core.common

import com.zalrebex.zangi.core.services.impl.StorageService

/**
 * The user's settings (the SQLite settings table of the user's database, through the storage
 * service): the same values the storage service reads with isEnabled/getLong.
 */
object AppSettings {

    @JvmStatic
    fun put(key: String, value: String?) {
        StorageService.getInstance().saveSetting(key, value)
    }

    @JvmStatic
    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return StorageService.getInstance().isEnabled(key, defaultValue)
    }
}
