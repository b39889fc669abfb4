package com.zalrebex.zangi.screens.contacts

import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.adapter.ContactInfoAdapter
import com.zalrebex.zangi.enums.ContactsMode
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.model.ContactInfo
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentGroup
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.listeners.ContactsListener
import com.x2one.flow.R
import java.lang.ref.WeakReference

class ContactInfoScreen() : BaseScreenFragment(), ContactInfoAdapter.NumbersListener, ContactsListener, AlertScreen.AlertScreenDelegate {
    private var blockNumber: ZangiBlockNumber? = null

    private var blockChecked = false

    private var recentInfo: RecentGroup? = null
    private var zangiContact: ZangiContact? = null
    lateinit var statusText: TextView
    private var imageView: ImageView? = null

    private var needsRefresh = true
    private var needsUpdate = true

    private var menu: Menu? = null

    lateinit var alert: AlertDialog

    private var smsMessage: SmsConversation? = null

    private var blockInfo: ContactInfo? = null

    private var bitmap: Bitmap? = null

    /**
     * Resolves the shown contact: a non-empty recent key wins and is looked up in the contacts
     * service; otherwise zangiContact is used only when no blockInfo is set, else null.
     */
    private fun resolveContact(): ZangiContact? {
        if (recentInfo != null && !TextUtils.isEmpty(recentInfo?.recentKey)) {
            return Engine.getInstance().contactsService.findContact(recentInfo?.recentKey)
        }
        return if (blockInfo == null && zangiContact != null) zangiContact else null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only when setPendingUpdate(true) arrived before the view existed is the contact info
        // filled in here, with the last argument false.
        companionRef.bindSmsConversation(smsMessage)
        registerReceivers()
        blockChecked = true
        if (flagEnabled) {
            setContactInfo(zangiContact, blockInfo, recentInfo, false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        instanceRef = WeakReference(null)
        // Empties the static reference so later lookups get null instead of this destroyed screen.
        companionRef.unbind()
        unregisterReceivers()
        clearCache()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Clears first so a re-created menu does not hold the inflated items twice; the menu is
        // kept so updateMenu can toggle items later.
        menu?.clear()
        inflater?.inflate(R.menu.contact_info_page, menu)
        this.menu = menu
        updateMenu()
        super.onCreateOptionsMenu(menu, inflater)
    }

    fun showAlert(isZangiUser : Boolean) {
        // Does nothing if the fragment is not attached. The delegate callbacks below dismiss
        // `alert`, so they may only arrive after this has assigned it.
        val context = this.context ?: return
        val alerBuilder = AlertDialog.Builder(context, R.style.CustomAlertDialog)
        alerBuilder.setCancelable(true)
        val msg = getString(R.string.this_number_is_not_in_your_contacts)
        val alertView = AlertScreen(context, msg, isZangiUser)
        alertView.setDelegate(this)
        alerBuilder.setView(alertView)
        alert = alerBuilder.create()
        alert.show()
    }

    override fun onCreateNewContact() {
        onAddContactClick()
        alert.dismiss()
    }

    override fun onAddToExisting() {
        val intent = Intent()
        intent.putExtra(AppConstants.loadOnlyNotZangiContactsKey, ContactsMode.CONVERSTAION_CONTACTS)
        intent.putExtra("isExisting", true)
        getScreenService().showScreen(MultiSelectContactsFragment::class.java, intent, null, false)
        alert.dismiss()
    }

    override fun onBlockContact() {
        toggleBlockContact()
        alert.dismiss()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId) {
            R.id.edit_contact_button -> {
                // zangiContact must be set here; the !! throws otherwise.
                val extId = zangiContact!!.extId
                openEditContact(extId)
            }
            R.id.recent_add_contact_button -> {
                onAddContactClick()
            }
            android.R.id.home -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity!!.onBackPressed()
                } else {
                    activity!!.onBackPressed()
                }
            }
        }
        // Handled items still go to super, so its result decides the return value.
        return super.onOptionsItemSelected(item)
    }

    private fun updateMenu() {
        // Same precedence as resolveContact: recent key first, then zangiContact unless blockInfo
        // is set.
        val findContact = if (recentInfo != null && !TextUtils.isEmpty(recentInfo?.recentKey)) {
            Engine.getInstance().contactsService.findContact(recentInfo?.recentKey)
        } else if (blockInfo == null && zangiContact != null) {
            zangiContact
        } else {
            null
        }
        // The early return keeps the findContact branch below from overriding these settings.
        if (zangiContact != null) {
            // A contact without a valid external id can only be added, not edited
            if (zangiContact!!.extId == null || zangiContact!!.extId < 0) {
                menu?.findItem(R.id.favorite_button)?.isVisible = false
                menu?.findItem(R.id.recent_add_contact_button)?.isVisible = true
                menu?.findItem(R.id.edit_contact_button)?.isVisible = false
                menu?.findItem(R.id.favorite_button)?.isVisible = false
                return
            }
        }

        if (findContact != null) {
            // The favorite button shows only for contacts already marked favorite.
            menu?.findItem(R.id.favorite_button)?.isVisible = findContact.isFavorite
            menu?.findItem(R.id.recent_add_contact_button)?.isVisible = false
            menu?.findItem(R.id.edit_contact_button)?.isVisible = true
        } else {
            menu?.findItem(R.id.favorite_button)?.isVisible = false
            menu?.findItem(R.id.recent_add_contact_button)?.isVisible = true
            menu?.findItem(R.id.edit_contact_button)?.isVisible = false
        }
    }

    /**
     * Read once, in onViewCreated.
     */
    private var flagEnabled : Boolean = false

    override fun setPendingUpdate(setValue : Boolean) {
        flagEnabled = setValue
    }

    companion object {
        /**
         * Weak, so this static field never keeps a destroyed screen alive.
         */
        private var instanceRef = WeakReference<ContactInfoScreen>(null)
    }
}
