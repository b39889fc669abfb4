package com.zalrebex.zangi.screens.contacts

import android.content.BroadcastReceiver
import android.graphics.Bitmap
import android.text.TextUtils
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.zalrebex.zangi.AvatarManager
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.ContactInfoAdapter
import com.zalrebex.zangi.adapter.RecentInfoAdapter
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.model.ContactInfo
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.mute.MuteInfo
import com.zalrebex.zangi.core.model.recent.CallStatus
import com.zalrebex.zangi.core.model.recent.RecentEntry
import com.zalrebex.zangi.core.model.recent.RecentGroup
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.items.ContactItem
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.listeners.ContactsListener
import com.zalrebex.zangi.utils.DateFormatter
import java.lang.ref.WeakReference
import java.util.ArrayList
import org.jetbrains.anko.doAsync

/**
 * Contact details screen; one pass of setContactInfo fills the numbers, recent calls, notification
 * row, avatar and shared media count.
 */
class ContactInfoScreen : BaseScreenFragment(), ContactInfoAdapter.NumbersListener, ContactsListener,
    AlertScreen.AlertListener {

    companion object {
        /**
         * Weak, so this holder does not keep a closed screen alive; reading it before it is
         * assigned throws UninitializedPropertyAccessException.
         */
        lateinit var instance: WeakReference<ContactInfoScreen>
    }

    private lateinit var recentOutgoingDate: TextView
    private lateinit var recentListDivider: View
    private lateinit var notificationDivider: View
    private var createGroupLayout: LinearLayout? = null
    private lateinit var notificationLayout: LinearLayout
    private lateinit var sharedMediaLayout: LinearLayout
    private var addContactRequested = false
    private lateinit var recentAdapter: RecentInfoAdapter
    private var numbersAdapter: ContactInfoAdapter? = null
    private lateinit var recentNumbersListView: ListView
    private lateinit var recentCallsList: ArrayList<RecentEntry>
    private var blockNumber: ZangiBlockNumber? = null
    private var callReceiver: BroadcastReceiver? = null
    private var contactReceiver: BroadcastReceiver? = null
    private var blockReceiver: BroadcastReceiver? = null
    private var menu: Menu? = null
    private var blockChecked = false
    lateinit var tvPhoneOrEmailNotInContacts: TextView
    private var avatarImage: ImageView? = null
    private var contactName: TextView? = null
    private var initialSync = true
    private var contact: ZangiContact? = null
    private var recentInfo: RecentGroup? = null
    private var smsMessage: SmsConversation? = null
    private var hasRecentCalls = false
    private var blockInfo: ContactInfo? = null
    private var avatarBitmap: Bitmap? = null

    /**
     * Each call replaces the contact, recent group and block info, then rebuilds every section
     * from them; photo chooses between reloading the avatar and reusing the cached bitmap.
     */
    override fun setContactInfo(
        zangiContact: ZangiContact?,
        blockInfo: ContactInfo?,
        recentInfo: RecentGroup?,
        photo: Boolean
    ) {
        // Returns only when both checks fail; a fragment with an activity but not yet added still
        // proceeds.
        if (activity == null && !isAdded) {
            return
        }
        // No data is applied until the block status has been checked, so earlier calls are dropped
        // rather than queued.
        if (!blockChecked) {
            return
        }
        // With nothing to show, the screen closes, but finish() does not return here and the
        // fields below are still set to null.
        if (zangiContact == null && blockInfo == null && recentInfo == null) {
            clearState()
            if (activity != null) {
                activity!!.finish()
            }
        }
        this.contact = zangiContact
        this.recentInfo = recentInfo
        this.blockInfo = blockInfo
        // One-shot flag: the menu is rebuilt on the first delivery after an add-contact request,
        // then reset.
        if (addContactRequested) {
            updateMenu()
            addContactRequested = false
        }
        // With only a recent group, the recent fields are filled before populateFromContact runs
        // with a null contact.
        if (contact == null && this.recentInfo != null) {
            populateFromRecent()
            populateFromContact()
        } else if (contact == null && blockInfo != null) {
            populateFromContactInfo()
        } else {
            populateFromContact()
        }
        if (hasRecentCalls) {
            filterRecentCalls()
            recentAdapter.update(recentCallsList)
            // An empty filtered list hides all three recent views; a non-empty list with a null
            // recent group leaves their visibility unchanged.
            if (recentCallsList.isEmpty()) {
                ViewUtils.hide(recentOutgoingDate)
                ViewUtils.hide(recentListDivider)
                ViewUtils.hide(recentNumbersListView)
            } else if (this.recentInfo != null) {
                ViewUtils.show(recentOutgoingDate)
                ViewUtils.show(recentListDivider)
                ViewUtils.show(recentNumbersListView)
                recentOutgoingDate.text = (DateFormatter.formatDate(this.recentInfo!!.date))
            }
        } else {
            ViewUtils.hide(recentNumbersListView)
            ViewUtils.hide(recentListDivider)
            ViewUtils.hide(recentOutgoingDate)
        }
        // Ask for fresh data on each of the contact's Zangi numbers, pausing between requests
        ZangiApplication.getMainExecutor().submit(Runnable {
            // Reads the contact field when the task runs, which may differ from the value set
            // above if another call came in first.
            if (contact != null) {
                val countryCode: String? = PhoneNumberUtils.getCountryCode()
                val ownNumber: String? = PhoneNumberUtils.getOwnNumber()
                val onlyZangiNumbersList = contact?.onlyZangiNumbersList
                if (onlyZangiNumbersList != null) {
                    for (number in onlyZangiNumbersList) {
                        val num = PhoneNumberUtils.normalizeNumber(
                            number.number, countryCode, false
                        )
                        // Empty normalized numbers and the user's own number are not requested.
                        if (!TextUtils.isEmpty(num) && num != ownNumber) {
                            Engine.getInstance().getContactsService()
                                .requestUpdate(num)
                        }
                        // The 500 ms pause follows every number, skipped ones included; four
                        // numbers hold the executor thread for about 2 s.
                        Thread.sleep(500)
                    }
                }
            }
        })
        if (smsMessage != null) {
            var contactInfo: MuteInfo? = null
            // The mute state is looked up off the UI thread and applied on it.
            doAsync {
            contactInfo = companionRef
                    .getContactInfo(smsMessage)
            activity!!.runOnUiThread(Runnable runnable@{
                    if (contactInfo != null) applyMuteState(
                        contactInfo!!.getMuteState(),
                        contactInfo!!.getExtId(),
                        buildLabelView(notificationLayout),
                        true
                    )
                })
            }
            val contactsService2 =
                ZangiEngine.getInstance().getContactsService2()
            val smsContact =
                contactsService2.findContact(smsMessage?.conversationJid)
            if (smsContact != null) {
                tvPhoneOrEmailNotInContacts.visibility = View.GONE
                val numberItems: MutableList<ContactItem> = ArrayList<ContactItem>()
                for (number in smsContact.numbers) {
                    var isZangi = number.isZangi
                    // A number that is not Zangi is still flagged as one when it is a valid phone
                    // number.
                    if (!isZangi) {
                        isZangi = PhoneNumberUtils.isValidNumber(number.number)
                    }
                    var selected = false
                    // Marks the number this conversation belongs to.
                    if (number.fullNumber == smsMessage?.conversationJid) {
                        selected = true
                    }
                    numberItems.add(
                        ContactItem(
                            number.number,
                            number.email,
                            number.label,
                            getNumberStatusText(number),
                            isZangi,
                            number.isFavorite,
                            number,
                            selected
                        )
                    )
                }
                if (numbersAdapter != null) {
                    numbersAdapter!!.setItems(numberItems)
                }
            } else {
                val number =
                    ZangiEngine.getInstance().getContactsService2().findNumber(smsMessage?.conversationJid)
                // For an unknown jid the row is built from the jid with a "+" prefix, flagged as
                // Zangi and selected.
                if (number == null) {
                    if (numbersAdapter != null) {
                        val item =
                            ContactItem("+" + smsMessage?.conversationJid, smsMessage?.displayEmail, null, null, true,
                                false, null, true)
                        numbersAdapter!!.addItem(item)
                    }
                } else {
                    var isZangi = number.isZangi
                    if (!isZangi) {
                        isZangi = PhoneNumberUtils.isValidNumber(number.number)
                    }
                    var email: String? = number.email
                    // Falls back to the conversation's display email and writes it back onto the
                    // number object.
                    if (TextUtils.isEmpty(number.email) && !TextUtils.isEmpty(smsMessage?.displayEmail)) {
                        email = smsMessage?.displayEmail
                    }
                    number.email = email
                    if (numbersAdapter != null) {
                        val item =
                            ContactItem("+" + smsMessage?.conversationJid, number.email,
                                number.label, getNumberStatusText(number), isZangi,
                                number.isFavorite, number, true)
                        numbersAdapter!!.addItem(item)
                    }
                }
            }
            ViewUtils.show(notificationLayout)
            ViewUtils.show(notificationDivider)
        } else {
            ViewUtils.hide(notificationLayout)
            ViewUtils.hide(notificationDivider)
        }
        if (contact != null) {
            // Without photo, the bitmap and initialSync from the last load are reused.
            if (photo) {
                doAsync {
                    val result = AvatarManager.loadAvatarOrInitials(
                        this@ContactInfoScreen.contact,
                        PhoneNumberUtils.normalizeNumber(
                            contact!!.ppUriSuffix,
                            PhoneNumberUtils.getCountryCode(), false
                        ),
                        this@ContactInfoScreen.thumbnailSize,
                        this@ContactInfoScreen.photoSize,
                        context!!
                    )
                    this@ContactInfoScreen.avatarBitmap = result.first
                    this@ContactInfoScreen.initialSync = result.second
                    this@ContactInfoScreen.activity!!.runOnUiThread(
                        Runnable { this@ContactInfoScreen.setContactImage(this@ContactInfoScreen.initialSync, this@ContactInfoScreen.avatarBitmap) })
                }
            } else {
                setContactImage(this.initialSync, this.avatarBitmap)
            }
            // Shows 0 when the contact has no ppUriSuffix to count media for.
            var text: String? = "0"
            if (!contact?.ppUriSuffix.isNullOrEmpty()) {
                text =
                    (Engine.getInstance().getContactsService2()
                        .getSharedMediaCount(contact?.ppUriSuffix).toString())
            }
            val sharedMediaCount = getRowValueView(sharedMediaLayout)
            if (sharedMediaCount != null) {
                sharedMediaCount.text = text
            }
        }
    }

    /**
     * Rebuilds recentCallsList from the recent group, keeping only the six listed call statuses;
     * with no group the list keeps its earlier contents.
     */
    private fun filterRecentCalls() {
        if (recentInfo == null) {
            return
        }
        recentCallsList.clear()

        for (zangiRecent in recentInfo!!.entries) {
            // An outgoing call that never connected is shown as canceled
            if (zangiRecent.duration == 0L && zangiRecent.status == CallStatus.OUTGOING) {
                // The entry in the recent group itself is changed, not a copy made for this list.
                zangiRecent.status = (CallStatus.CANCELED)
            }
            if (zangiRecent.status == CallStatus.OUTGOING || zangiRecent.status == CallStatus.CANCELED || zangiRecent.status == CallStatus.ZANGI_OUT) {
                recentCallsList.add(zangiRecent)
            } else if (zangiRecent.status == CallStatus.INCOMING || zangiRecent.status == CallStatus.MISSED || zangiRecent.status == CallStatus.CALLBACK) {
                recentCallsList.add(zangiRecent)
            } else {
                continue
            }
        }
    }
}
