package com.zalrebex.zangi.screens.contacts

import android.content.BroadcastReceiver
import android.content.Intent
import android.os.AsyncTask
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.adapter.ContactInfoAdapter
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.model.ContactInfo
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.recent.RecentGroup
import com.zalrebex.zangi.core.services.impl.ProfileNames
import com.zalrebex.zangi.core.services.impl.ServiceRegistry
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.listeners.ContactsListener
import com.x2one.flow.R
import java.lang.ref.WeakReference

class ContactInfoScreen : BaseScreenFragment(), ContactInfoAdapter.NumbersListener, ContactsListener, AlertScreen.AlertListener {

    private lateinit var parentLayoutV: LinearLayout
    private lateinit var contactListDivider: View
    private lateinit var inviteToZangiLayout: LinearLayout
    private lateinit var inviteToZangiDivider: View
    private lateinit var createNewContactLayout: LinearLayout
    private lateinit var addToFavoriteLayout: LinearLayout
    private lateinit var addToFavoriteDivider: View
    private lateinit var blockContactLayout: LinearLayout
    private lateinit var blockDivider: View

    private var numbersAdapter: ContactInfoAdapter? = null
    private lateinit var infoNumbersRecyclerView: RecyclerView


    private var contactReceiver: BroadcastReceiver? = null
    private var blockReceiver: BroadcastReceiver? = null
    private var isBlockedDialog = false
    private var isBlock = false
    private var longClick = false

    private var isGroupMode = false
    private var isFromGroupAdd = false


    private var menu: Menu? = null
    private var contact: ZangiContact? = null
    private var chatRoom: Chat? = null
    private var numbers: ArrayList<Number>? = null
    private var isTalking = false
    private var isVideoCall = false
    private var mute = false
    private var isZangiUserByNumber = false





    private var reciverNumber: ZangiNumber? = null

    internal var recentInfo: RecentGroup? = null
    lateinit var tvPhoneOrEmailNotInContacts: TextView

    internal var blockInfo: ContactInfo? = null
    private  lateinit var contactName: TextView
    private var avatarImage: ImageView? = null


    override fun getNameResourceId() = R.string.contact_info_page


    private fun setListeners() {
        // The receiver holds this screen only through a WeakReference, so a registered receiver
        // does not by itself keep the fragment reachable.
        contactReceiver = ContactReceiver(WeakReference<ContactsListener>(this@ContactInfoScreen)).registerReceiver(context)
        blockReceiver = BlockListener(this).registerReceiver(context)
    }


    private fun populateFromContact() {
        if (contact == null || contact?.numbers == null) {
            return
        }
        var name: String? = contact?.name ?: ""
        var trimmedName = ""
        var isZangi = true
        // a leading "0" or "+" is cut off before the name is matched against the Zangi id
        if ((name.startsWith("0") || name.startsWith("+")) && name.length > 1) {
            trimmedName = name.substring(1, name.length - 1)
        }
        if (contact?.ppUriSuffix != null) {
            if (TextUtils.isEmpty(name) || (!TextUtils.isEmpty(trimmedName) && contact!!.ppUriSuffix!!.contains(trimmedName))) {
                val profile: Profile? = Engine.getInstance().profileService.getProfile(contact?.ppUriSuffix)
                if (profile != null) {
                    name = ProfileNames.getDisplayName(profile, contact?.displayNumber)
                }
            }
        }
        if (!TextUtils.isEmpty(name)) {
            contactName.text = name
        }
        initParentLayout(parentLayoutV)
        if (!contact!!.isFavorite) {
            val service = ServiceRegistry.chatService
            // For a non-favorite contact, the favorite row is shown only when the chat service
            // finds a contact with this extId. If the service is null, the row is left as it was.
            val favoriteContact = if (service != null) service.getContactByExtId(contact!!.extId) else null
            if (favoriteContact != null) {
                ViewUtils.show(addToFavoriteLayout)
                ViewUtils.show(addToFavoriteDivider)
            }
        } else {
            ViewUtils.hide(addToFavoriteLayout)
            ViewUtils.hide(addToFavoriteDivider)
        }
        // The block row offers "unblock" when the contact's ppUriSuffix (or the blockInfo key) is
        // in the chat service's blocked numbers, and "block" otherwise.
        if (hasEmailNumber()) {
            setRowText(blockContactLayout, R.string.unblock_contact)
        } else {
            setRowText(blockContactLayout, R.string.block_contact)
        }
        ViewUtils.show(contactListDivider)
        initNumbersList(contact?.numbers)
        loadAvatar(contact as ZangiContact)
        // isZangi stays true for a Zangi contact. Otherwise it stays true only when
        // onlyZangiNumbersList is non-null and non-empty.
        if (!contact!!.isZangi) {
            if (contact?.onlyZangiNumbersList != null) {
                val onlyZangiNumbersList = contact?.onlyZangiNumbersList
                if (onlyZangiNumbersList!!.isEmpty()) {
                    isZangi = false
                }
            } else {
                isZangi = false
            }
        }
        updateCallButtons(isZangi)
        updateChatButtons(isZangi)
        val contactNumbers = contact?.numbers
        if (contactNumbers != null) {
            for (nb in contactNumbers) {
                // A profile load is started for every number on the main executor. Results arrive
                // asynchronously and are not awaited here.
                ProfileNames.LoadProfileTask(nb.fullNumber, null).executeOnExecutor(ZangiApplication.getMainExecutor())
            }
        }
    }

    private fun populateFromRecent() {
        val recentInfo = recentInfo ?: return
        if (TextUtils.isEmpty(recentInfo.getEmail())) {
            tvPhoneOrEmailNotInContacts.text = getString(R.string.this_number_is_not_in_your_contacts)
        } else {
            tvPhoneOrEmailNotInContacts.text = getString(R.string.this_email_is_not_in_your_contacts)
        }
        contact = ZangiContact()
        val list = ArrayList<ZangiNumber>()
        // The number is normalized with the default country code. Lookup and the server request
        // use this form, while the shown number keeps the raw recent number.
        val zPhoneNumber = PhoneNumberUtils.formatNumber(recentInfo.getNumber(), PhoneNumberUtils.getDefaultCountryCode(), false)
        var number = Engine.getInstance().contactService.getZangiNumber(zPhoneNumber)
        // The server is asked whenever the number is unknown locally or not marked Zangi. A valid
        // answer may later reload this screen's contact.
        if (number == null || !number.isZangi) {
            requestZangiNumberInfo(zPhoneNumber)
        }
        // An unknown number gets a fresh entry labelled as mobile.
        if (number == null) {
            number = ZangiNumber()
            number.label = getString(R.string.title_mobile)
        }
        number.number = recentInfo.getNumber()
        number.email = recentInfo.getEmail()
        val profile: Profile? = Engine.getInstance().profileService.getProfile(recentInfo.getNumber())
        // The name is picked in this order: email if present, else number; then the profile's
        // first name; then the last name. For example, first "Ann" and last "Lee" gives "Ann Lee",
        // while an empty first name with last "Lee" gives "Lee".
        var displayName: String? = if (TextUtils.isEmpty(recentInfo.getEmail())) {
            recentInfo.getNumber()
        } else {
            recentInfo.getEmail()
        }
        if (profile != null) {
            contact?.firstName = profile.firstName
            if (!TextUtils.isEmpty(profile.firstName)) {
                displayName = profile.firstName
            }
            contact?.lastName = profile.lastName
            if (!TextUtils.isEmpty(profile.lastName)) {
                displayName = if (!TextUtils.isEmpty(profile.firstName))
                    profile.firstName + " " + profile.lastName else profile.lastName
            }
        }
        contact?.ppUriSuffix = zPhoneNumber
        contact?.displayNumber = displayName
        if (!TextUtils.isEmpty(displayName)) {
            contact?.name = displayName
        } else if (TextUtils.isEmpty(contact?.name)) {
            contact?.name = recentInfo.getNumber()
        }
        // contactChanged compares extId against the changed ids, so this built contact matches
        // only a change reported as -1.
        contact?.extId = -1L
        contactName.text = displayName
        // The favorite row is offered only when the number belongs to a saved contact that is not
        // yet a favorite.
        val savedContact = Engine.getInstance().contactService.getContactByNumber(zPhoneNumber)
        if (savedContact != null && !savedContact.isFavorite) {
            ViewUtils.show(addToFavoriteLayout)
            ViewUtils.show(addToFavoriteDivider)
        } else {
            ViewUtils.hide(addToFavoriteLayout)
            ViewUtils.hide(addToFavoriteDivider)
        }
        list.add(number)
        contact?.setNumbers(list)
        // The adapter gets its own list, but it holds the same ZangiNumber object as the contact's
        // list.
        val shownNumbers = ArrayList<ZangiNumber>()
        shownNumbers.add(number)
        initNumbersList(shownNumbers)
        ViewUtils.show(contactListDivider)
    }

    private fun populateFromBlockInfo() {
        resetActionLayouts()
        // isZangi becomes true if any of the blockInfo numbers is a Zangi number.
        var isZangi = false
        if (blockInfo?.numbers != null) {
            val list = blockInfo?.numbers
            for (number in list!!) {
                if (number.isZangi) {
                    isZangi = true
                }
            }
        }
        // The email wording is used when either displayNumber or firstName matches the email
        // pattern.
        if (matchesEmailPattern(blockInfo!!.displayNumber) || matchesEmailPattern(blockInfo!!.firstName)) {
            tvPhoneOrEmailNotInContacts.text = getString(R.string.this_email_is_not_in_your_contacts)
        } else {
            tvPhoneOrEmailNotInContacts.text = getString(R.string.this_number_is_not_in_your_contacts)
        }
        val zPhoneNumber = PhoneNumberUtils.formatNumber(blockInfo?.displayNumber, PhoneNumberUtils.getDefaultCountryCode(), false)
        val number = Engine.getInstance().contactService.getZangiNumber(zPhoneNumber)
        if (number == null || !number.isZangi) {
            requestZangiNumberInfo(zPhoneNumber)
        }
        if (number != null) {
            number.number = blockInfo?.displayNumber
        }
        val profile: Profile? = Engine.getInstance().profileService.getProfile(blockInfo?.displayNumber)
        if (profile != null) {
            blockInfo?.firstName = profile.firstName
        }
        if (blockInfo?.numbers != null) {
            val name = blockInfo?.firstName ?: ""
            if (!TextUtils.isEmpty(name)) {
                contactName.text = name
            }
            val blockedContact = ZangiContact()
            blockedContact.numbers = blockInfo?.numbers
            ViewUtils.show(contactListDivider)
            initNumbersList(blockInfo?.numbers)
            loadAvatar(blockedContact)
        }
        updateCallButtons(isZangi)
        updateChatButtons(isZangi)
        // The invite row is hidden for Zangi users or when there is no key. Otherwise its
        // visibility is left as resetActionLayouts set it.
        if (isZangi || blockInfo?.key == null) {
            ViewUtils.hide(inviteToZangiLayout)
            ViewUtils.hide(inviteToZangiDivider)
        }
        ViewUtils.show(createNewContactLayout)
    }

    /**
     * Each call builds a fresh adapter and replaces the previous one. The listener is passed as a
     * WeakReference, so the adapter does not by itself keep this screen reachable.
     */
    private fun initNumbersList(list: List<ZangiNumber>?) {
        ViewUtils.show(infoNumbersRecyclerView)
        numbersAdapter = ContactInfoAdapter(context)
        numbersAdapter?.setListener(WeakReference<ContactInfoAdapter.NumbersListener>(this))
        infoNumbersRecyclerView.adapter = numbersAdapter
        fillNumbersAdapter(list)
    }

    /**
     * Null or empty text returns false before the matcher runs. find() accepts a match anywhere in
     * the text, not only the whole string.
     */
    private fun matchesEmailPattern(text: String?): Boolean {
        if (TextUtils.isEmpty(text)) {
            return false
        }
        return AppConstants.EMAIL_PATTERN.matcher(text).find()
    }


    private fun addToFavoriteCLicked() {

        val contact: ZangiContact? = contact

        // Without a contact, an existing favorite for the key is re-added directly. Otherwise
        // AddContactTask builds and stores a contact in the background.
        if (contact == null) {

            val service = ServiceRegistry.chatService
            if (service!!.getFavorite(blockInfo!!.key) != null) {
                service.addFavorite(blockInfo!!.key)
                return
            }
            addContactTask = AddContactTask(blockInfo)
            addContactTask?.executeOnExecutor(ZangiApplication.getMainExecutor())
            changeContactRLayoutState()

        } else {
            setContactFavorite()
        }

    }

    private fun setContactFavorite() {
        // A contact that is already a favorite is not written again.
        if (contact!!.isFavorite) return

        contact!!.isFavorite = true
        Engine.getInstance().contactService.updateContact(contact)
        ViewUtils.hide(addToFavoriteLayout)
        ViewUtils.hide(addToFavoriteDivider)
    }

    private fun getReciverNumber(): ZangiNumber? {
        var number: ZangiNumber? = null
        // In group mode, a single number is used as is, and several numbers fall back to a lookup
        // by the recent entry's number. The result is null when the list is empty.
        if (isGroupMode) {
            if (recentInfo != null) {
                val numbersList = recentInfo!!.getNumbers()
                if (numbersList != null && !numbersList.isEmpty()) {
                    number = if (numbersList.size == 1) {
                        numbersList[0].toZangiNumber()
                    } else {
                        Engine.getInstance().contactService.getZangiNumber(recentInfo!!.getNumber())
                    }
                }
            }
        } else if (blockInfo != null) {

            val zPhoneNumber = PhoneNumberUtils.formatNumber(blockInfo!!.displayNumber, PhoneNumberUtils.getDefaultCountryCode(), false)
            var isZangi = false


            val service = ServiceRegistry.chatService
            // Without a chat service, a broadcast asks the activity to finish and null is
            // returned.
            if (service != null) {

                val engines = Engine.getInstance()
                val contactService = engines.contactService
                val contact = contactService.getZangiNumber(zPhoneNumber)

                if (contact != null && contact.isZangi) {
                    isZangi = true
                }


            } else {
                LocalBroadcastManager.getInstance(context!!).sendBroadcast(Intent(InternetObserver.IS_FINSH_ACTIVITY))
                return number
            }

            // A blockInfo number whose fullNumber equals the normalized number also counts as
            // Zangi.
            if (blockInfo!!.numbers != null) {
                for (o in blockInfo!!.numbers) {
                    if (zPhoneNumber == o.fullNumber) {
                        if (o.isZangi) {
                            isZangi = true
                        }
                    }
                }
            }

            if (!isZangi) {
                requestZangiNumberInfo(zPhoneNumber)
            }
            // The returned number carries the raw displayNumber, not the normalized form.
            number = ZangiNumber()
            number.number = blockInfo!!.displayNumber
        } else if (contact != null && contact!!.numbers != null) {
            val numbers = contact!!.numbers
            if (!numbers.isEmpty()) {
                number = numbers[0]
            }
        }
        return number
    }


    private fun requestZangiNumberInfo(number: String) {
        val engines = Engine.getInstance()
        val contactService = engines.contactService
        // No request is sent when the chat service is absent.
        val zangiService = ServiceRegistry.chatService ?: return
        zangiService.requestZangiNumbers(number, WeakReference(object : ZangiNumberListener {

            override fun responseZangiNumber(numbers: ArrayList<ZangiNumber>?) {
                if (numbers == null || numbers.isEmpty()) {
                    return
                }
                // The response is handled on the main handler so that screen state is changed on
                // the main thread.
                ZangiApplication.getMainHandler().post {
                    for (z in numbers) {
                        if (z.isValid) {
                            isZangiUserByNumber = true
                            // Only a screen opened from a recent entry, with no contact and no
                            // blockInfo, reloads the contact from a valid result.
                            if (recentInfo != null && contact == null && blockInfo == null) {
                                contactService.updateNumber(contactService.getZangiNumber(z.zangiUserName), false)
                                loadContact(z.zangiUserName)
                            }
                        }
                    }
                }
            }
        }))
    }


    private fun setRowText(layout: LinearLayout, textResId: Int) {
        // Every TextView child of the row gets the same string, and other children are skipped.
        val count = layout.childCount
        for (i in 0 until count) {
            val v = layout.getChildAt(i)
            if (v is TextView) {
                v.setText(textResId)
            }
        }
    }

    private var addContactTask: AddContactTask? = null


    /**
     * As an inner class, the task references this fragment. The progress dialog is shown from the
     * constructor, on the caller's thread, before execution starts.
     */
    private inner class AddContactTask : AsyncTask<Any, String, ZangiContact> {

        private var contactInfo: ContactInfo? = null
        private var recentGroup: RecentGroup? = null
        private var contact: ZangiContact? = null

        private val progress: FramentProgressdialog

        constructor(info: ContactInfo?) : super() {
            this.contactInfo = info
            this.progress = FramentProgressdialog.newInstance(context, null, getString(R.string.add_to_favorites), true, false, null)
            this.progress.show(fragmentManager)
        }

        constructor(contactInfo: ContactInfo, recentGroup: RecentGroup) : super() {
            this.contactInfo = contactInfo
            this.recentGroup = recentGroup
            this.progress = FramentProgressdialog.newInstance(context, null, context!!.getString(R.string.add_to_favorites), true, false, null)
            this.progress.show(fragmentManager)
        }

        override fun doInBackground(vararg params: Any): ZangiContact? {
            val engines = Engine.getInstance()
            val service = engines.contactService

            // On the contactInfo path, an existing contact is only flagged as favorite. Otherwise
            // a new contact with one mobile number is built from the key and displayNumber.
            if (contactInfo != null) {
                contact = service.getContactByNumber(contactInfo!!.key)
                if (contact == null) {
                    contact = ZangiContact()
                    contact!!.photoLocalUri = contactInfo!!.image
                    contact!!.ppUriSuffix = contactInfo!!.key
                    contact!!.photoLocalUri = contactInfo!!.image
                    contact!!.displayNumber = contactInfo!!.displayNumber
                    val nums = ArrayList<ZangiNumber>()
                    val zNum = ZangiNumber()
                    zNum.number = contactInfo!!.displayNumber
                    zNum.numberType = contactInfo!!.key
                    zNum.label = getString(R.string.title_mobile)
                    // The first name is copied only when it is not blank after trimming characters
                    // up to ' '.
                    if (contactInfo!!.firstName != null && !contactInfo!!.firstName!!.trim { it <= ' ' }.isEmpty()) {
                        contact!!.firstName = contactInfo!!.firstName
                    }
                    nums.add(zNum)
                    contact!!.numbers = nums
                    contact!!.isFavorite = true
                    service.updateContact(contact)
                    return contact
                } else {
                    if (contact!!.isFavorite) return contact
                    contact!!.isFavorite = true
                    service.updateContact(contact)
                    return contact
                }
            } else if (recentGroup != null && contact == null) {
                val list = recentGroup!!.getNumbers()

                contact = ZangiContact()
                if (list != null) {
                    contact!!.setNumbers(list)
                }
                contact!!.isFavorite = true
                service.updateContact(contact)
                return contact
            }
            return null
        }

        override fun onPostExecute(result: ZangiContact?) {
            // dismissAllowingStateLoss does not throw if the fragment state was already saved.
            progress.dismissAllowingStateLoss()
            // The field stays null only when neither branch ran.
            if (contact == null) return
            if (result != null) {
                showContactInfo()
            }
        }
    }

    private fun changeContactRLayoutState() {
        // This toggles the favorite row's visibility.
        if (ViewUtils.isVisible(addToFavoriteLayout)) {
            ViewUtils.hide(addToFavoriteLayout)

            ViewUtils.hide(inviteToZangiDivider)
        } else {
            ViewUtils.show(addToFavoriteLayout)
            ViewUtils.show(addToFavoriteDivider)
        }
    }

    override fun phoneRcvd(contactsExtId: LongArray) {

    }

    override fun contactRcvd(contactsExtId: LongArray) {

    }

    override fun listReady(contactsExtId: LongArray) {

    }

    override fun contactChanged(contactsExtId: LongArray) {
        // Only the first matching id triggers a reload. A changed id of -1 matches any screen
        // built from blockInfo.
        for (bId in contactsExtId) {
            if (contact == null && blockInfo == null) break
            val contactId: Long
            if (contact != null) {
                contactId = contact!!.extId
            } else {
                contactId = blockInfo!!.contactID
            }
            if (contactId == bId || blockInfo != null && bId == -1L) {
                ZangiApplication.getMainHandler().post {
                    AppDataLoader().getContactInfo(this@ContactInfoScreen, blockInfo!!.key)
                }
                break
            }
        }
    }

    override fun disconnected() {

    }

    override fun contactDiscarted(contactsExtId: LongArray) {

    }

    override fun onNeutralClick() {}

    override fun onNegativeClick() {}

    override fun onPositiveClick(object1: Any) {
        // When a contact is passed and the dialog was the unblock one, nothing happens. A null
        // contact uses the blockInfo key as a non-Zangi key; otherwise ppUriSuffix and longClick
        // are used.
        val contact = object1 as ZangiContact?
        if (contact != null) {
            if (isBlockedDialog) {
                return
            }
        }
        if (contact == null) {
            if (isBlockedDialog) {
                unBlockContact(blockInfo!!.key, false)
            } else {
                blockContact(blockInfo!!.key, false)
            }
        } else if (isBlockedDialog) {
            unBlockContact(contact.ppUriSuffix, longClick)
        } else {
            blockContact(contact.ppUriSuffix, longClick)
        }
    }

    /**
     * ********************* Block Contact Section *******************************
     */

    private fun blockContactCLicked() {
        // Resetting longClick makes a confirmed block or unblock treat the key as non-Zangi.
        longClick = false
        if (hasEmailNumber()) {
            unBlockContact()
        } else {
            blockContact()
        }
    }

    private fun hasEmailNumber(): Boolean {
        val service = chatService
        if (service != null) {
            if (contact != null && contact!!.ppUriSuffix != null) {
                return service.getBlockedNumbers().contains(contact!!.ppUriSuffix)
            }
            if (blockInfo != null) {
                return service.getBlockedNumbers().contains(blockInfo!!.key)
            }
        }
        return false
    }

    private fun unBlockContact() {
        val block = getString(R.string.unblock_number_block).replace("%@", contactName!!.text.toString())
        showAlertView(null, block, getString(R.string.unblock_block), getString(R.string.unblock_block_button))
        // onPositiveClick reads this flag to choose between unblocking and blocking.
        isBlockedDialog = true
    }

    private fun unBlockContact(key: String?, isZangi: Boolean) {
        var key = key
        val chatService = chatService ?: return
        chatService.deleteFromCloudBlackList(key, isZangi, null)
        key = if (isZangi) {
            key!!.replace("@chat.example", "")
        } else {
            key
        }
        chatService.removeFromBlockList(key)
        // After unblocking, the not-in-contacts text and the name are hidden.
        ViewUtils.hide(tvPhoneOrEmailNotInContacts)
        ViewUtils.hide(contactName)
        setRowText(blockContactLayout, R.string.block_contact)
    }

    private fun blockContactAlert() {
        val message: String
        if (PhoneNumberUtils.isEmail(contact!!.name)) {
            message = getString(R.string.do_you_wish_to_block_the_email).replace("%@", contact!!.name)
        } else {
            message = getString(R.string.do_you_wish_to_block_the_number).replace("%@", contact!!.name)
        }
        val cancelButton = getString(R.string.cancel_button)
        showAlertView(null, message, cancelButton, getString(R.string.block))
        // The flag is cleared so that a positive click blocks instead of unblocking.
        isBlockedDialog = false
    }

    private fun blockContact(number: String?, isZangiUser: Boolean) {
        var number = number
        chatService.addToCloudBlackList(number, isZangiUser, null)
        // The same suffix stripping applies as when unblocking, so both local lists use the same
        // key form.
        number = if (isZangiUser) number!!.replace("@chat.example", "") else number
        chatService.addToBlockList(number)
        setRowText(blockContactLayout, R.string.unblock_contact)
    }

}
