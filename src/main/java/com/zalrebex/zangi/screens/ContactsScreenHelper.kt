package com.zalrebex.zangi.screens

import com.zalrebex.zangi.core.contactcache.ContactCache

/**
 * Readies the contacts cache for the contact lists: builds it from storage when it has not been
 * built yet.
 */
object ContactsScreenHelper {
    fun prepare() {
        if (ContactCache.allWrappers.isEmpty()) {
            ContactCache.reload()
        }
    }
}
