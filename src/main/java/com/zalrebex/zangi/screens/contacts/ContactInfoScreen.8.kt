package com.zalrebex.zangi.screens.contacts

import android.content.Intent
import android.graphics.Bitmap
import android.provider.ContactsContract
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.actions.ContactAction
import com.zalrebex.zangi.adapter.ContactInfoAdapter
import com.zalrebex.zangi.adapter.NumbersBottomSheetAdapter
import com.zalrebex.zangi.addcontact.AddContact
import com.zalrebex.zangi.core.common.AvatarDefaults
import com.zalrebex.zangi.core.model.ContactInfo
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.recent.RecentGroup
import com.zalrebex.zangi.core.services.impl.ServiceRegistry
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.items.AddContactItem
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.listeners.ContactsListener
import com.zalrebex.zangi.show
import com.zalrebex.zangi.utils.DateTimeUtils
import com.zalrebex.zangi.utils.DimensionUtils
import com.x2one.flow.R
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Date
import java.util.GregorianCalendar

class ContactInfoScreen : BaseScreenFragment(), ContactInfoAdapter.NumbersListener, ContactsListener, AlertScreen.AlertScreenDelegate {

    private var contact: ZangiContact? = null
    private var recentInfo: RecentGroup? = null
    private var blockInfo: ContactInfo? = null
    private var showAllNumbers = true
    private var addContactRequested = false
    private var numberEmailPairs: ArrayList<Pair<String, String>>? = null

    private lateinit var contactImage: ImageView
    private lateinit var collapsingToolbarTopBackground: View
    private lateinit var collapsingToolbarBottomBackground: View
    private lateinit var contactStatus: TextView
    lateinit var tvPhoneOrEmailNotInContacts: TextView
    private lateinit var callButtonLayout: Button
    private lateinit var videoCallButtonLayout: Button
    private lateinit var chatButtonLayout: Button
    private lateinit var zangiOutButtonLayout: Button
    private lateinit var createGroupLayout: LinearLayout
    private lateinit var chatBackgroundLayout: LinearLayout
    private lateinit var sharedMediaLayout: LinearLayout
    private lateinit var blockContactLayout: LinearLayout
    private lateinit var inviteToZangiLayout: LinearLayout
    private lateinit var createNewContactLayout: LinearLayout
    private lateinit var createGroupDivider: View
    private lateinit var chatBackgroundDivider: View
    private lateinit var sharedMediaDivider: View
    private lateinit var blockContactDivider: View
    private lateinit var inviteToZangiDivider: View
    private lateinit var createNewContactDivider: View
    private var avatarBitmap2: Bitmap? = null
    private var blockChecked = false
    private var flagEnabled = false

    companion object {
        /**
         * Starts empty; holding the screen weakly keeps this static field from keeping a finished
         * fragment in memory.
         */
        var instance: WeakReference<ContactInfoScreen> = WeakReference<ContactInfoScreen>(null)
    }

    private fun setContactImage(isPhoto: Boolean, bitmap: Bitmap?) {
        // A null bitmap keeps the previous image and toolbar backgrounds as they were.
        if (bitmap == null)
            return
        // A real photo fills the view and gets both toolbar backgrounds; a placeholder is centred
        // without them.
        if (isPhoto) {
            contactImage.scaleType = ImageView.ScaleType.CENTER_CROP
            collapsingToolbarTopBackground.show()
            collapsingToolbarBottomBackground.show()
        } else {
            contactImage.scaleType = ImageView.ScaleType.CENTER
            collapsingToolbarTopBackground.hide()
            collapsingToolbarBottomBackground.hide()
        }
        contactImage.setImageBitmap(bitmap)
    }

    private fun setContactStatus(state: Int, lastSeen: Long) {
        var status = ""
        // Any state other than 0 or 1, or state 0 with lastSeen -1, leaves the status text empty.
        when (state) {
            // lastSeen holds the seconds elapsed since the contact was last online
            0 -> if (lastSeen != -1L) {
                val calendar = GregorianCalendar()
                // Converts the elapsed seconds to milliseconds before subtracting, e.g. lastSeen
                // 90 puts the time 90,000 ms before now.
                calendar.time = Date(System.currentTimeMillis() - lastSeen * 1000L)
                status = DateTimeUtils.getFriendlyDateString(calendar, false)
            }
            1 -> status = resources.getString(R.string.online)
        }
        contactStatus.text = status
    }

    private fun loadNumberEmailPairs(contact: Any?) {
        // Any other type leaves numberEmailPairs as it was, which may still be null.
        if (contact is ZangiContact) {
            numberEmailPairs = ArrayList()
            for (number in contact.numbers) {
                // Numbers with no value are left out, so the list can be shorter than
                // contact.numbers.
                if (number.number != null) {
                    numberEmailPairs?.add(Pair(number.number, number.email))
                }
            }
        }
    }

    private fun updateButtons(isOnline: Boolean) {
        // All four buttons first follow the online state; the checks below then override single
        // buttons, so this call must come first.
        setButtonsEnabled(isOnline)
        if (hasEmailNumber()) {
            // A number with an email keeps calling available even when the contact is offline.
            callButtonLayout.isEnabled = true
        }
        if (hasNonZangiNumber() && !AvatarDefaults.CallAvailability.isAvailable() && canChatWithContact()) {
            zangiOutButtonLayout.isEnabled = true
            chatButtonLayout.isEnabled = true
        } else {
            // This button stays off whenever the condition fails, whatever the online state.
            zangiOutButtonLayout.isEnabled = false
        }
    }

    private fun canChatWithContact(): Boolean {
        // True when the contact has at least one number without an email; a null contact or number
        // list counts as false.
        val hasNumberWithoutEmail = contact?.numbers?.firstOrNull { !it.isHaveEmail } != null
        val hasNumberWithoutEmailInBlock = blockInfo?.numbers?.any { !it.isHaveEmail } ?: false
        return hasNumberWithoutEmail || hasNumberWithoutEmailInBlock
    }

    private fun updateSectionVisibility(isZangiContact: Boolean) {
        val contact = resolveContact()

        if (isZangiContact) {
            createGroupLayout.show()
            createGroupDivider.show()
            chatBackgroundLayout.show()
            chatBackgroundDivider.show()
            sharedMediaLayout.show()
            sharedMediaDivider.show()
            blockContactLayout.show()
            blockContactDivider.show()
            inviteToZangiLayout.hide()
            inviteToZangiDivider.hide()
            // The create-contact row is only ever hidden here, never shown.
            if (resolveContact() != null) {
                createNewContactLayout.hide()
                createNewContactDivider.hide()
            }
        } else {
            createGroupLayout.hide()
            createGroupDivider.hide()
            chatBackgroundLayout.hide()
            chatBackgroundDivider.hide()
            sharedMediaLayout.hide()
            sharedMediaDivider.hide()
            blockContactLayout.hide()
            blockContactDivider.hide()
            inviteToZangiLayout.show()
            inviteToZangiDivider.show()
            if (resolveContact() != null) {
                createNewContactLayout.hide()
                createNewContactDivider.hide()
            }
        }

        // The not-in-contacts label depends only on whether a contact resolves, not on
        // isZangiContact.
        if (contact == null) {
            tvPhoneOrEmailNotInContacts.show()
        } else {
            tvPhoneOrEmailNotInContacts.hide()
        }
    }

    private fun setButtonsEnabled(enabled: Boolean) {
        callButtonLayout.isEnabled = enabled
        videoCallButtonLayout.isEnabled = enabled
        chatButtonLayout.isEnabled = enabled
        zangiOutButtonLayout.isEnabled = enabled
    }

    private fun openEditContact(contactId: Long) {
        // Looks up the row by _ID; when no row matches, nothing is started.
        val cursor = ServiceRegistry.context?.contentResolver?.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + "=" + contactId, null, null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val lookupKey = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                val mIntent = Intent(Intent.ACTION_EDIT)
                val uri = android.content.ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, lookupKey)
                mIntent.data = uri
                // Asks the contacts editor to close once the edit is saved.
                mIntent.putExtra("finishActivityOnSaveCompleted", true)
                startActivity(mIntent)
            }
            // Closed whether or not a row was found.
            cursor.close()
        }
    }

    private fun onAddContactClick() {
        // Set before the null check, so it stays true even when there is nothing to add.
        addContactRequested = true
        if (recentInfo == null && blockInfo == null) {
            return
        }
        if (recentInfo != null) {
            AbstractZangiActivity.startAddContactActivity(
                activity,
                recentInfo?.getNumber(),
                "",
                true
            )
        } else if (blockInfo != null) {
            val contactNumbers = ArrayList<String>()
            var numbers = ArrayList<ZangiNumber>()
            if (blockInfo != null) {
                // This path hands its data to AddContact directly, so the request flag is cleared.
                addContactRequested = false
                if (blockInfo!!.numbers != null) {
                    numbers = blockInfo!!.numbers!! as ArrayList<ZangiNumber>
                    for (number in blockInfo!!.numbers!!) {
                        // The full number wins over the plain number; entries with both empty are
                        // skipped.
                        if (number.fullNumber.isNotEmpty()) {
                            contactNumbers.add(number.fullNumber)
                        } else if (number.number.isNotEmpty()) {
                            contactNumbers.add(number.number)
                        }
                    }
                }
                val addContactItem = AddContactItem(blockInfo?.name, null, contactNumbers, null, null, numbers, null,
                        DimensionUtils.getNumbersWidth(numbers, -1L, context, false), false)
                // The item has to be handed over before the add-contact screen starts.
                AddContact.openAddContact(addContactItem)
            }
            AbstractZangiActivity.startAddContactActivity(activity, true)
        } else {
            AbstractZangiActivity.startAddContactActivity(activity, blockInfo?.ppUri, blockInfo?.name, true)
        }
    }

    private fun onInviteClick() {
        showAllNumbers = false
        // A null or empty list does nothing; one number is invited directly, several open a
        // picker.
        if (numberEmailPairs != null && !numberEmailPairs!!.isEmpty()) {
            if (numberEmailPairs!!.size == 1) {
                callZangiNumber(numberEmailPairs!![0].first)
            } else {
                val adapter = NumbersBottomSheetAdapter(activity, contact, NumbersBottomSheetAdapter.Mode.ALL, showAllNumbers)
                this.showNumbersBottomSheet(ContactAction.INVITE, resources.getText(R.string.invite_by_SMS) as String, adapter)
            }
        }
    }

    private fun onCreateGroupClick() {
        // Without a contact, a temporary one is built from the blocked entry's numbers and extId;
        // with neither, nothing happens.
        val zangiContact = contact ?: run {
            blockInfo?.let {
                ZangiContact().apply {
                    numbers = it.numbers
                    extId = it.extId
                }
            }
        } ?: return
        // No numbers means there is nothing to start a group with.
        if (zangiContact.numbers == null || zangiContact.numbers.isEmpty()) return

        if (zangiContact.numbers != null && zangiContact.numbers.size == 1) {
            callNumberWithId(zangiContact.numbers[0].number, zangiContact.extId)
        } else {
            val list = zangiContact.onlyZangiNumbersList
            if (list != null && list.isNotEmpty() && list.size == 1) {
                callNumberWithId(zangiContact.numbers[0].number, zangiContact.numbers[0].contactExtId)
                return
            }
            val createGroupListAdapter = NumbersBottomSheetAdapter(activity, zangiContact, NumbersBottomSheetAdapter.Mode.ALL, true)
            this.showNumbersBottomSheet(ContactAction.CREATE_GROUP, resources.getText(R.string.choose_number) as String, createGroupListAdapter)
        }
    }

}
