package com.zalrebex.zangi.screens.contacts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.widget.NestedScrollView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.AvatarManager
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.adapter.ContactInfoAdapter
import com.zalrebex.zangi.core.common.EventCenter
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.model.ContactInfo
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.mute.Mute
import com.zalrebex.zangi.core.model.recent.RecentGroup
import com.zalrebex.zangi.core.model.sms.InstantMessage
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.services.impl.ServiceProvider
import com.zalrebex.zangi.items.ContactItem
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.helpers.ContactInfoHost
import com.zalrebex.zangi.screens.listeners.ContactsListener
import com.x2one.flow.R
import org.jetbrains.anko.doAsync
import java.lang.ref.WeakReference

class ContactInfoScreen : BaseScreenFragment(), ContactInfoAdapter.Listener, ContactsListener, AlertScreen.AlertListener {
    private lateinit var contactStatus: TextView
    private lateinit var headerDivider: View
    private lateinit var numbersDivider: View
    private lateinit var inviteToZangiDivider: View
    private lateinit var createNewContactDivider: View
    private lateinit var createGroupDivider: View
    private lateinit var addToFavoriteDivider: View
    private lateinit var chatBackgroundDivider: View
    private lateinit var sharedMediaDivider: View
    private lateinit var recentDivider: View
    private lateinit var blockContactDivider: View
    private lateinit var inviteToZangiLayout: LinearLayout
    private lateinit var createNewContactLayout: LinearLayout
    private lateinit var createGroupLayout: LinearLayout
    private lateinit var addToFavoriteLayout: LinearLayout
    private lateinit var chatBackgroundLayout: LinearLayout
    private lateinit var sharedMediaLayout: LinearLayout
    private lateinit var blockContactLayout: LinearLayout
    private var isLoaded = false
    private var addContactRequested = false
    private var numbersAdapter: ContactInfoAdapter? = null
    private var callReceiver: BroadcastReceiver? = null
    private var contactReceiver: BroadcastReceiver? = null
    private var avatarImage: ImageView? = null
    private var contactName: TextView? = null
    private var scrollView: NestedScrollView? = null
    private var showAllNumbers = true
    private var isFirstLoad = true
    private val isGroupMode = false
    private var contact: ZangiContact? = null
    private var zangiRecentGroup: RecentGroup? = null
    private var smsMessage: SmsConversation? = null
    private var hasRecentCalls = false
    private var blockInfo: ContactInfo? = null
    private lateinit var contactHelper: ContactInfoHost

    private fun updateNumbers(numbers: List<ZangiNumber>?) {
        if (numbers != null) {
            val items = ArrayList<ContactItem>()
            for (number in numbers) {
                var isZangi = number.isZangi
                if (!isZangi) {
                    isZangi = PhoneNumberUtils.isZangiNumber(number.number)
                }
                // marks the number the screen was opened from
                val isSelected = if (smsMessage != null) {
                    number.fullNumber == smsMessage!!.number
                } else if (zangiRecentGroup == null) {
                    false
                } else if (zangiRecentGroup!!.displayNumber == null || number.fullNumber == null) {
                    false
                } else {
                    zangiRecentGroup!!.displayNumber.contains(number.fullNumber)
                }
                items.add(ContactItem(number.number, number.email, number.label,
                        getNumberType(number), isZangi, number.isFavorite, number, isSelected))
            }
            numbersAdapter?.setItems(items)
        }
    }

    // Hides the contact-only actions and shows the invite and create-contact rows.
    private fun updateLayoutVisibility() {
        hasRecentCalls = false

        ViewUtils.hide(createGroupLayout)
        ViewUtils.hide(createGroupDivider)
        ViewUtils.hide(chatBackgroundLayout)
        ViewUtils.hide(chatBackgroundDivider)
        ViewUtils.hide(sharedMediaLayout)
        ViewUtils.hide(sharedMediaDivider)
        ViewUtils.hide(blockContactLayout)
        ViewUtils.hide(blockContactDivider)
        ViewUtils.hide(addToFavoriteLayout)
        ViewUtils.hide(addToFavoriteDivider)
        ViewUtils.hide(addToFavoriteLayout)
        ViewUtils.hide(addToFavoriteDivider)

        ViewUtils.show(inviteToZangiLayout)
        ViewUtils.show(inviteToZangiDivider)
        ViewUtils.show(createNewContactLayout)
        ViewUtils.show(createNewContactDivider)
    }

    private fun registerReceivers() {
        if (callReceiver == null) {
            callReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (!isAdded) {
                        return
                    }
                    doAsync {
                        val instMessage = intent.getSerializableExtra("com.x2one.flow.INST_MESSAGE_OBJECT") as InstantMessage?
                        if (instMessage != null && isBlockedContact(contact,
                                PhoneNumberUtils.normalizeNumber(instMessage.from), instMessage.status, instMessage.lastActivity)) {

                            activity!!.runOnUiThread {
                                if (activity == null) {
                                    return@runOnUiThread
                                }

                                val blockStatus = getRowText(blockContactLayout)
                                val unblockString = resources.getString(R.string.block_contact)


                                if (blockStatus.contains(unblockString)) {
                                    var entries: List<ZangiNumber>?
                                    entries = if (blockInfo != null) {
                                        blockInfo!!.numbers

                                    } else {
                                        contact?.onlyZangiNumbersList
                                    }

                                    if (entries != null && !entries.isEmpty()) {
                                        if (entries.size == 1) {
                                            val oneNumber = entries[0]
                                            setContactStatus(oneNumber.status, oneNumber.lastActivity)
                                        } else {
                                            if (numbersAdapter != null) {
                                                contactStatus.text = ""
                                                updateNumbers(contact?.numbers)
                                            }
                                        }

                                        if (instMessage.status < 2) {
                                            updateBlockState(true)
                                            applyAvailability(true)
                                        }

                                    } else {
                                        contactStatus.text = ""
                                    }

                                    Logger.d(TAG, "!!!!!isOnline=" + instMessage.status)
                                }
                            }
                        }
                    }
                }
            }
        }

        if (contactReceiver == null) {
            contactReceiver = object : BroadcastReceiver() {
                override fun onReceive(arg0: Context, intent: Intent) {
                    onAvatarUpdate(intent)
                }
            }
        }

        EventCenter.register(this, EventCenter.EventName.UPDATE_RECENT_ITEM, { any ->
                if (zangiRecentGroup != null && zangiRecentGroup?.displayNumber != null) {
                    val recentGroups = recentService.loadRecentGroups(false)
                    val recentSize = recentGroups.size
                    val currentRecentList = recentGroupList
                    if (currentRecentList != null && recentSize == currentRecentList.size) {
                        if (AvatarManager.zangiRecentGroupPosition != null) {
                            val position = AvatarManager.zangiRecentGroupPosition
                            val recent = recentGroups[position!!]
                            val entries = recent.entries
                            zangiRecentGroup?.entries = entries
                            refreshRecentItems()
                            recentAdapter.update(recentEntries)
                        }
                    }
                }
        })

        EventCenter.register(this, EventCenter.EventName.MUTE_CHANGED, { any ->
                val intent = any as Intent
                val state = intent.getSerializableExtra("com.x2one.flow.MUTE_CHANGED_TYPE") as Mute.MuteType
                val tillWhen = intent.getLongExtra("com.x2one.flow.MUTE_CHANGED_TILL_WHEN", 0)
                applyMuteState(state, tillWhen, getRowTextView(notificationLayout), true)
        })

        EventCenter.register(this, EventCenter.EventName.CONTACT_LIST_CHANGED, { any ->
            photoBitmap = null
            AvatarManager.avatarBitmap = null

            val deleteUserId = (any as Intent).getLongExtra("deleteUser", -1)
            val realContact = ServiceProvider.contactsService?.findContactById(deleteUserId)

            if (realContact != null) {
                addContactRequested = true
                setContactInfo(realContact, blockInfo, zangiRecentGroup, true)
                AvatarManager.selectedContact = realContact
            } else {
                addContactRequested = true
                contactHelper.refresh(true, true)
            }
        })

        // runs on the calling thread; loads the contact's numbers before registering
        val thread = Thread {
            contact?.numbers
            val fragmentActivity = activity
            if (fragmentActivity != null) {
                val filter = IntentFilter()
                filter.addAction("com.x2one.flow.updateContactListUI")
                filter.addAction("com.x2one.flow.updateContactAfterNativeChange")
                filter.addAction("com.x2one.flow.UPDATE_SINGLE_CONTACT_AVATAR")

                fragmentActivity.registerReceiver(contactReceiver, filter)
                fragmentActivity.registerReceiver(callReceiver, IntentFilter("com.x2one.flow.INST_MESSAGES_RECEIVED"))

                if (isGroupMode) {
                    fragmentActivity.registerReceiver(recentListReceiver, IntentFilter("com.x2one.flow.UPDATE_RECENT_LIST_UI_KEY"))
                }
            }
        }
        thread.run()
    }

    // Refreshes the shown contact after an avatar or contact list broadcast.
    fun onAvatarUpdate(intent: Intent) {
        if (contact == null && zangiRecentGroup == null && blockInfo == null) {
            closeScreen()
            return
        }

        addContactRequested = true
        var appName: String? = null
        if (intent.action == "com.x2one.flow.UPDATE_SINGLE_CONTACT_AVATAR") {
            appName = intent.getStringExtra("com.x2one.flow.PROFILE_PICTURE_USER_NUMBER")
        }
        if (contact != null) {
            val suff = contact?.ppUriSuffix?.replace("+", "")
            if (appName == suff) {
                contactHelper.refresh(true)
                return
            }
        }
        if (zangiRecentGroup != null) {
            val suff = zangiRecentGroup?.displayNumber?.replace("+", "")
            if (appName == suff) {
                contactHelper.refresh(true)
                return
            }
        }

        if (blockInfo != null) {
            val suff = blockInfo?.email?.replace("+", "")
            if (appName == suff) {
                contactHelper.refresh(true)
                return
            }
        }

        if (contact != null) {
            contactHelper.refresh(true)
        }
    }

    override fun onResume() {
        super.onResume()

        if (isLoaded) {
            isLoaded = false
            var numberOfMedia = "0"
            if (!contact?.ppUriSuffix.isNullOrEmpty()) {
                val engine = Engine.getInstance()
                val contactsService = engine.contactsService
                val count = contactsService.getContactsCount(contact?.ppUriSuffix)
                numberOfMedia = count.toString()
            }

            getRowValueView(sharedMediaLayout)?.text = numberOfMedia
        }
    }

    private fun unregisterReceivers() {
        if (activity == null) return
        callReceiver?.let {
            activity!!.unregisterReceiver(callReceiver)
            callReceiver = null
        }

        contactReceiver?.let {
            activity!!.unregisterReceiver(contactReceiver)
            contactReceiver = null
        }

        EventCenter.unregister(this)
    }

    companion object {
        var instance: WeakReference<ContactInfoScreen> = WeakReference<ContactInfoScreen>(null)
    }

}
