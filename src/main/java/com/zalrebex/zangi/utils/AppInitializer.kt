package com.zalrebex.zangi.utils

import android.content.Context
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.services.BadgeManager
import com.zalrebex.zangi.core.services.impl.ContactService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * What a signed-in app sets up once per process: the phone's contacts are read into storage and
 * the contact cache, and the app badge shows the unread count. Before registration nothing is done,
 * so the call after the registration does it.
 */
object AppInitializer {

    private val initialized = AtomicBoolean(false)

    @JvmStatic
    fun init(context: Context) {
        if (PhoneNumberUtils.getUserNumber().isEmpty() || !initialized.compareAndSet(false, true)) {
            return
        }
        ContactService.getInstance().preload()
        ContactService.getInstance().syncContacts()
        BadgeManager.updateCount(null)
    }

    @JvmStatic
    fun initialize(context: Context) = init(context)
}
