package com.zalrebex.zangi.screens

import android.os.Bundle
import com.zalrebex.zangi.screens.contacts.ContactInfoScreen
import java.lang.ref.WeakReference

/**
 * Host of the contact info screen (the contact is handed over through AvatarManager). While it
 * lives, ConversationManager and [instance] hold it so that other flows can close it.
 */
class ContactInfoActivity : BaseFragmentActivity() {

    override fun screenClassName(): String? = ContactInfoScreen::class.java.name

    override fun onCreate(savedInstanceState: Bundle?) {
        val ref = WeakReference(this)
        instance = ref
        ConversationManager.setContactInfoRef(ref)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        if (instance?.get() === this) instance = null
        if (ConversationManager.getContactInfoRef()?.get() === this) ConversationManager.setContactInfoRef(null)
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        var instance: WeakReference<ContactInfoActivity>? = null
    }
}
