package com.zalrebex.zangi.screens.helpers

import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.core.model.ContactInfo
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentGroup
import com.zalrebex.zangi.screens.listeners.ContactsListener
import java.lang.ref.WeakReference

/**
 * Feeds the contact info screen. It holds what the screen was opened with; refresh reads the
 * contact again from the contact service (it may have been saved, changed or deleted meanwhile)
 * and hands the result to the screen on the main thread. A deleted contact with nothing else to
 * show reaches the screen as all-null, which closes it.
 */
class ContactInfoHost(listener: ContactsListener, private var contact: ZangiContact?, private val blockInfo: ContactInfo?,
                      private val recentInfo: RecentGroup?, hasRecentCalls: Boolean) {

    private val listenerRef = WeakReference(listener)

    init {
        // The screen shows this data once its views exist.
        listener.setPendingUpdate(true)
    }

    fun refresh(photo: Boolean) {
        refresh(photo, false)
    }

    /**
     * With reload the stored contact is looked up again even when one is held, and a contact that
     * is no longer stored is dropped.
     */
    fun refresh(photo: Boolean, reload: Boolean) {
        ZangiApplication.getMainExecutor().execute {
            val current = findContact(reload)
            contact = current
            ZangiApplication.getMainHandler().post {
                listenerRef.get()?.setContactInfo(current, blockInfo, recentInfo, photo)
            }
        }
    }

    private fun findContact(reload: Boolean): ZangiContact? {
        val service = Engine.getInstance().contactService
        val held = contact
        if (held != null && held.extId >= 0) {
            return service.getContactByExtId(held.extId) ?: if (reload) null else held
        }
        val number = recentInfo?.getNumber() ?: blockInfo?.key ?: held?.ppUriSuffix
        val stored = if (number != null) service.getContactByNumber(number) else null
        return stored ?: if (reload) null else held
    }
}
