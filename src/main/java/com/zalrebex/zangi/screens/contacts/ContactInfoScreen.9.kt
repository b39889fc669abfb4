package com.zalrebex.zangi.screens.contacts

import android.content.DialogInterface
import android.content.Intent
import android.util.Pair
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.actions.ActivityLauncher
import com.zalrebex.zangi.adapter.ContactInfoAdapter
import com.zalrebex.zangi.adapter.NumbersBottomSheetAdapter
import com.zalrebex.zangi.enums.ContactAction
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.common.CallAvailability
import com.zalrebex.zangi.core.common.PermissionHelper
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.model.ContactInfo
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.listeners.ContactsListener
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.sms.ConversationFragment
import com.zalrebex.zangi.utils.DialogUtils
import com.x2one.flow.R
import java.lang.ref.WeakReference

/**
 * Contact details screen. It starts calls, video calls, messages and shared media for one contact,
 * and handles block and favorite. When no contact is set, most actions fall back to a contact
 * built from blockInfo.
 */
class ContactInfoScreen : BaseScreenFragment(), ContactInfoAdapter.NumbersListener, ContactsListener,
        AlertScreen.AlertListener {
    private lateinit var addToFavoriteLayout: LinearLayout

    private lateinit var numbersLayout: LinearLayout

    private lateinit var callButtonLayout: Button

    private lateinit var videoCallButtonLayout: Button

    private lateinit var blockContactLayout: LinearLayout

    private lateinit var blockContactDivider: View

    private var numberEmailPairs: ArrayList<kotlin.Pair<String, String>>? = null

    private var menu: Menu? = null

    /**
     * Passed to every NumbersBottomSheetAdapter this screen builds. startCall sets it false before
     * building its sheet, while message, free call and video call set it true.
     */
    private var showAllNumbers: Boolean = true

    private val collapsingHeightDelegate: Lazy<*>

    private val collapsingXDelegate: Lazy<*>

    private val collapsingYDelegate: Lazy<*>

    private val callButtonContainer: Lazy<*>

    private val blockButtonContainer: Lazy<*>

    private val addButtonDelegate: Lazy<*>

    private val editButtonDelegate: Lazy<*>

    private val nameEndSizeDelegate: Lazy<*>

    private val callOutTitleRes: Int

    private val secondaryTitleRes: Int

    private val avatarView: Lazy<*>

    private val avatarSize: Lazy<*>

    private var contact: ZangiContact? = null

    private var smsMessage: SmsConversation? = null

    private var blockInfo: ContactInfo? = null

    private var isLoaded: Boolean = false

    private lateinit var contentLayout: RelativeLayout

    /**
     * Only Zangi numbers are sent. Numbers that getUserNameFromNumber cannot turn into a user name
     * are dropped by mapNotNull, so the array may be shorter than the contact's list, or empty.
     * isLoaded is set only after the activity has been launched.
     */
    private fun openSharedMedia() {
        val tCountry: String = PhoneNumberUtils.getZipCode()
        if (contact != null) {
            val contactNumbers = contact?.onlyZangiNumbersList
            if (contactNumbers != null) {
                val numbers = contactNumbers.map { it.number }
                val listMapTo = numbers.mapNotNull {
                    PhoneNumberUtils.getUserNameFromNumber(it, tCountry, false)
                }
                val requestedNumers = listMapTo.toTypedArray()
                val intent = Intent(activity, SharedMediaActivity::class.java)
                intent.putExtra(AppConstants.userPhoneNumberForMediaKey, requestedNumers)
                startActivity(intent)
                isLoaded = true
            }
        }
    }

    /**
     * User names are collected from all numbers, not just Zangi ones, with duplicates and nulls
     * skipped. When the row label reads block_contact, the user picks numbers first. Any other
     * label passes the whole list straight to applyNumbers.
     */
    private fun toggleBlockContact() {
        val numbers = ArrayList<String>()
        if (contact != null) {
            val tCountry = PhoneNumberUtils.getZipCode()
            contact!!.numbers.forEach {
                val numberUserName = PhoneNumberUtils.getUserNameFromNumber(it.number, tCountry, false)
                if (numberUserName != null && !numbers.contains(numberUserName)) {
                    numbers.add(numberUserName)
                }
            }
        }
        if (getRowText(blockContactLayout) == activity!!.getString(R.string.block_contact)) {
            showNumbersFor(numbers, getRowTextView(blockContactLayout))
        } else {
            applyNumbers(numbers, getRowTextView(blockContactLayout))
        }
    }

    private fun checkCallPermission() {
        // The same request code 1001 serves both voice call paths. A true return starts the call
        // at once; otherwise it waits for onResult and starts only when permission is granted.
        val isAlertShown = PermissionHelper.checkPermissions(activity, 1001, true, object : PermissionHelper.PermissionResultCallback {
            override fun onResult(permissionsList: ArrayList<Pair<String, Boolean>>, isPermissionGranted: Boolean) {
                if (isPermissionGranted) {
                    startCall()
                }
            }
        })
        if (isAlertShown) {
            startCall()
        }
    }

    private fun checkVideoCallPermission() {
        // Video uses its own request code 1009, with the same rule: a true return starts at once,
        // otherwise it waits for a granted result.
        val isAlertShown = PermissionHelper.checkPermissions(activity, 1009, true, object : PermissionHelper.PermissionResultCallback {
            override fun onResult(permissionsList: ArrayList<Pair<String, Boolean>>, isPermissionGranted: Boolean) {
                if (isPermissionGranted) {
                    startVideoCall()
                }
            }
        })
        if (isAlertShown) {
            startVideoCall()
        }
    }

    private fun checkFreeCallPermission() {
        val isAlertShown = PermissionHelper.checkPermissions(activity, 1001, true, object : PermissionHelper.PermissionResultCallback {
            override fun onResult(permissionsList: ArrayList<Pair<String, Boolean>>, isPermissionGranted: Boolean) {
                if (isPermissionGranted) {
                    startFreeCall()
                }
            }
        })
        if (isAlertShown) {
            startFreeCall()
        }
    }

    /**
     * Nothing happens when numberEmailPairs is null or empty. With one pair, its first value is
     * dialled as the number and its second as the zip code. The sheet appears only for two or more
     * pairs.
     */
    private fun startCall() {
        showAllNumbers = false
        var contactToCall: ZangiContact? = contact
        if (contact == null || numberEmailPairs == null) {
            val block = blockInfo ?: return
            val anotherAttempt = ZangiContact()
            anotherAttempt.numbers = block.numbers
            anotherAttempt.extId = block.extId
            anotherAttempt.name = block.ppUri
            contactToCall = anotherAttempt
        }
        if (numberEmailPairs != null && !numberEmailPairs!!.isEmpty()) {
            if (numberEmailPairs!!.size == 1) {
                val number = numberEmailPairs?.get(0)?.first
                val zipcode = numberEmailPairs?.get(0)?.second
                ActivityLauncher.startCallOut(activity, number, zipcode, object : ConversationFragment.BooleanCallback {
                    // A blocked result sets the row back to block_contact, so the next toggle
                    // offers the number chooser.
                    override fun callback(isBlocked: Boolean) {
                        if (isBlocked) {
                            setRowLabel(blockContactLayout, R.string.block_contact)
                        }
                    }
                })
                return
            } else {
                val adapter = NumbersBottomSheetAdapter(activity, contactToCall,
                        NumbersBottomSheetAdapter.Mode.ALL, showAllNumbers)
                showNumbersBottomSheet(ContactAction.CALL_OUT, resources.getText(R.string.call_out) as String, adapter)
            }
        }
    }

    /**
     * With SMS disabled and no Zangi numbers, a warning is shown. Confirming it uses the screen's
     * own contact, not the blockInfo fallback, and passes true as the last callContact argument.
     */
    private fun startMessage() {
        showAllNumbers = true
        var contactToCall: ZangiContact? = contact
        if (contactToCall == null) {
            val block = blockInfo ?: return
            val anotherAttempt = ZangiContact()
            anotherAttempt.numbers = block.numbers
            anotherAttempt.extId = block.extId
            anotherAttempt.name = block.name
            contactToCall = anotherAttempt
        }

        val availableNumbers = contactToCall.onlyZangiNumbersList
        if (!CallAvailability.isSmsEnabled() && (availableNumbers == null || availableNumbers.isEmpty())) {
            DialogUtils.showAlertDialog(context, R.string.sms_warning,
                    R.string.sms_warning_message,
                    R.string.ok,
                    R.string.cancel,
                    DialogInterface.OnClickListener { dialog, whichButton ->
                        dialog.cancel()
                        val currContact = contact
                        if (currContact != null && currContact.numbers != null && currContact.numbers.size == 1) {
                            callContact(contact!!.numbers[0].number, contact?.name, contact, false, true)
                        } else {
                            val adapter = NumbersBottomSheetAdapter(activity, contact,
                                    NumbersBottomSheetAdapter.Mode.ALL, false)
                            showNumbersBottomSheet(ContactAction.MESSAGE, resources.getText(R.string.message_from_message) as String, adapter)
                        }
                    }, true)
        } else {
            if (availableNumbers.isEmpty()) {
                return
            }
            if (availableNumbers.size == 1) {
                // Set when the screen was opened with an SMS conversation. Going back returns to
                // it instead of opening another conversation.
                if (smsMessage != null) {
                    activity!!.onBackPressed()
                    return
                }
                if (PhoneNumberUtils.isValidNumber(availableNumbers[0].number)) {
                    callContact(availableNumbers[0].number, contactToCall.name, contact, false, false)
                } else {
                    val fullNumber = availableNumbers[0].fullNumber
                    val digits = PhoneNumberUtils.getNumberFromFullNumber(fullNumber)
                    val number = PhoneNumberUtils.getNumberFromFullNumber(digits)
                    callContact(number, contactToCall.name, contactToCall, false, false)
                }
            } else {
                val adapter = NumbersBottomSheetAdapter(activity, contactToCall,
                        NumbersBottomSheetAdapter.Mode.ALL, showAllNumbers)
                showNumbersBottomSheet(ContactAction.MESSAGE, resources.getText(R.string.message_from_message) as String, adapter)
            }
        }
    }

    private fun startVideoCall() {
        // Video aborts when canStartCall(true) is false. startFreeCall calls canStartCall(false)
        // but goes on whatever it returns.
        if (!ActivityLauncher.canStartCall(true)) {
            return
        }

        val message = resources.getText(R.string.video_call) as String
        startActionForNumbers(ContactAction.FREE_VIDEO_CALL, message)
    }

    private fun startFreeCall() {
        ActivityLauncher.canStartCall(false)

        val message = resources.getText(R.string.free_call) as String
        startActionForNumbers(ContactAction.FREE_CALL, message)
    }

    /**
     * A contact with one number is dialled directly, whether or not that number is a Zangi one.
     * With several numbers, the call skips the sheet only when exactly one of them is a Zangi
     * number. Otherwise the chooser is shown.
     */
    private fun startActionForNumbers(action: ContactAction, message: String) {
        showAllNumbers = true
        var contactToCall: ZangiContact? = contact
        if (contactToCall == null) {
            val block = blockInfo ?: return
            val anotherAttempt = ZangiContact()
            anotherAttempt.numbers = block.numbers
            anotherAttempt.extId = block.extId
            contactToCall = anotherAttempt
        }
        val numbers = contactToCall.numbers
        if (numbers == null || numbers.isEmpty()) {
            return
        }

        val currentCountry = PhoneNumberUtils.getZipCode()
        if (numbers.size == 1) {
            if (PhoneNumberUtils.isValidNumber(numbers[0].number)) {
                callNumber(numbers[0].number, currentCountry, numbers[0].email)
            } else {
                // Numbers that fail isValidNumber are rebuilt from fullNumber before dialling.
                callNumber(PhoneNumberUtils.getNumberFromFullNumber(numbers[0].fullNumber), currentCountry, numbers[0].email)
            }
        } else {
            val availableNumbers = contactToCall.onlyZangiNumbersList
            if (availableNumbers == null || availableNumbers.isEmpty() ||
                    availableNumbers.size != 1) {
                val adapter = NumbersBottomSheetAdapter(activity, contactToCall,
                        NumbersBottomSheetAdapter.Mode.ALL, showAllNumbers)
                showNumbersBottomSheet(action, message, adapter)
                return
            }
            callNumber(availableNumbers[0].number, currentCountry, availableNumbers[0].email)
        }
    }

    /**
     * Order matters. The favorite is stored first, then the in-memory flag is set and the cache
     * refreshed, so lists that read favoritesCache see the change. The menu item and the add row
     * are updated last. A null contact is a no-op.
     */
    private fun addToFavorite() {
        if (contact == null) {
            return
        }
        NotificationEngine.getInstance().favoriteService.setFavorite(contact, 1)
        contact?.isFavorite = true
        ZangiEngine.getInstance().contactService.favoritesCache.refresh()
        if (menu != null) {
            val favoriteButton = menu!!.findItem(R.id.favorite_button)
            if (favoriteButton != null) {
                favoriteButton.isVisible = true
            }
        }
        ViewUtils.hideView(addToFavoriteLayout)
    }

    private fun checkFavoritePermission() {
        // Request code 1007. chooseBackground runs at once on a true return, otherwise only after
        // permission is granted.
        val isAlertShown = PermissionHelper.checkPermissions(activity,
                1007, true, object : PermissionHelper.PermissionResultCallback {
            override fun onResult(permissionsList: ArrayList<Pair<String, Boolean>>, isPermissionGranted: Boolean) {
                if (isPermissionGranted) {
                    chooseBackground()
                }
            }
        })
        if (isAlertShown) {
            chooseBackground()
        }
    }

    companion object {
        /**
         * A weak reference, so it never keeps the fragment alive. get() may return null at any
         * time.
         */
        var instance: WeakReference<ContactInfoScreen> = WeakReference(null)
    }
}
