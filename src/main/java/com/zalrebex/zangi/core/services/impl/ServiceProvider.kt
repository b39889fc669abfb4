package com.zalrebex.zangi.core.services.impl

/**
 * The other name of ServiceRegistry's service lookup: the contact service.
 */
object ServiceProvider {
    @JvmStatic
    val contactsService: ContactService?
        get() = ContactService.getInstance()
}
