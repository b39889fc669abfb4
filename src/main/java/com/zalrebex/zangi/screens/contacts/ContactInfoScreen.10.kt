package com.zalrebex.zangi.screens.contacts

import android.content.Intent
import android.text.TextUtils
import android.util.Pair
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.actions.ContactAction
import com.zalrebex.zangi.adapter.ContactInfoAdapter
import com.zalrebex.zangi.adapter.NumbersBottomSheetAdapter
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.common.EventBus
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.common.PermissionHelper
import com.zalrebex.zangi.core.common.ZangiEngineUtils
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs
import com.zalrebex.zangi.core.events.ZangiRegistrationEventType
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.recent.RecentGroup
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.listeners.ItemClickListener2
import com.zalrebex.zangi.navigation.ActivityLauncher
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.listeners.ContactsListener
import com.zalrebex.zangi.screens.sms.ConversationFragment
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground
import com.x2one.flow.R
import java.lang.ref.WeakReference
import java.util.ArrayList

class ContactInfoScreen : BaseScreenFragment(),ContactInfoAdapter.NumbersListener,ContactsListener,AlertScreen.AlertListener{

    private var createGroupDivider: View? = null
    private var contentLayout: RelativeLayout? = null
    private lateinit var parentLayoutV: LinearLayout
    private var numbersLayout: LinearLayout? = null
    private lateinit var addToFavoriteLayout: LinearLayout
    private var addContactRequested:Boolean = false
    lateinit var statusText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var parentLayoutR:RelativeLayout
    private val logTag = ContactInfoScreen::class.java.canonicalName
    private var showAllNumbers:Boolean = true
    private val nameEndSizeDelegate = lazy { ViewUtils.dpToPx(22) }
    private val statusSizeDelegate = lazy { ViewUtils.dpToPx(18) }
    private val avatarDelegate = lazy { ViewUtils.dpToPx(80) }
    private var contact: ZangiContact? = null
    private var recentInfo: RecentGroup? = null
    private var smsMessage: SmsConversation? = null

    companion object {
        /**
         * Held weakly so this static handle never keeps a finished fragment alive. It starts
         * empty, so callers must handle get() returning null.
         */
        var instance: WeakReference<ContactInfoScreen> = WeakReference<ContactInfoScreen>(null)
    }

    private fun showNumbersBottomSheet(action: ContactAction, title: String, adapter: NumbersBottomSheetAdapter) {
        val numbersDialog = ActionBottomSheet()
        numbersDialog.setItemClickListener(object : ItemClickListener2 {
            override fun onClick(pos: Int) {
                // The clicked position indexes adapter.zangiNumbers, so the sheet rows must be in
                // the same order as that list. The row's email is passed along with its number.
                handleAction(action, adapter.zangiNumbers[pos].number, adapter.zangiNumbers[pos].email)
            }
        })
        numbersDialog.setAdapter(adapter)
        numbersDialog.setTitle(title)
        numbersDialog.show(activity!!.supportFragmentManager, "Numbers Bottom Sheet")
    }

    private fun handleAction(action: ContactAction, number: String, email: String?) {
        // An empty number ends every action here, so no branch below has to check for it.
        if (TextUtils.isEmpty(number)) {
            return
        }
        when (action) {
            // Voice and video calls take the same path; nothing here tells them apart.
            ContactAction.FREE_CALL -> {
                val zipCode = ZangiEngineUtils.getZipCode()
                callNumber(number, zipCode, email)
            }
            ContactAction.FREE_VIDEO_CALL -> {
                val zipCode = ZangiEngineUtils.getZipCode()
                callNumber(number, zipCode, email)
            }
            ContactAction.MESSAGE -> {
                val formatNumber = ZangiEngineUtils.formatNumber(number, ZangiEngineUtils.getZipCode(), false)
                // If this screen was opened from the conversation with this number, going back
                // returns to it instead of opening a second one.
                if (smsMessage != null && smsMessage?.conversationJid == formatNumber) {
                    activity!!.onBackPressed()
                    return
                }
                updateContact(number, if (contact?.name == null) null else contact!!.name, contact, false, false)
            }
            ContactAction.CALL_OUT -> {
                ActivityLauncher.call(activity, number, email, ConversationFragment.BooleanCallback { result->
                    if(result){
                        setRowText(addToFavoriteLayout, R.string.block_contact)
                    }
                });
            }
            ContactAction.CALL_BACK -> {
                callZangiNumber(number)
            }
            // When permission is already granted, the background opens at once. Otherwise the
            // callback opens it only after the user grants it.
            ContactAction.CHAT_BACKGROUND -> if (PermissionHelper.checkPermission(activity, 1007, true, object : PermissionHelper.PermissionResultCallback {
                        override fun onResult(permissions: ArrayList<Pair<String, Boolean>>?, result: Boolean) {
                            if (result) {
                                openChatBackground(number)
                            }
                        }
                    })) {
                openChatBackground(number);
            }
            ContactAction.ADD_TO_FAVORITE -> {
                setFavoriteState(number, true)
                val contact = contact
                // The favorite row is hidden only once the contact has no number left that is not
                // a favorite.
                if (!contact?.isAnyNotFavoriteNumber!!) {
                    ViewUtils.hide(addToFavoriteLayout)
                }
            }
            ContactAction.INVITE -> {
                inviteNumber(number)
            }
            ContactAction.CREATE_GROUP->{
                openGroupCreation(number, contact?.getExtId())
            }
            else -> {
            }
        }
    }

    private fun chooseBackground() {
        showAllNumbers = true
        val contact = contact
        val recent = recentInfo
        val intent = Intent(activity, ScreenChooseBackground::class.java)
        // The contact's own Zangi numbers take precedence over the recent entry. The return below
        // keeps a contact that has such numbers from falling through to the recent branch.
        if (contact != null && contact.onlyZangiNumbersList != null && !contact.onlyZangiNumbersList.isEmpty()) {
            // With several numbers the user picks one from the sheet. With exactly one, it is used
            // directly.
            if (contact.onlyZangiNumbersList.size > 1) {
                val adapter = NumbersBottomSheetAdapter(activity, contact, NumbersBottomSheetAdapter.ShowMode.ALL, showAllNumbers)
                showNumbersBottomSheet(ContactAction.CHAT_BACKGROUND, resources.getText(R.string.chat_bg) as String, adapter)
                return
            }
            if (contact.onlyZangiNumbersList.size == 1) {
                if (ZangiEngineUtils.isValid(contact.onlyZangiNumbersList[0].number)) {
                    showAlertMessage(activity, R.string.invalid_number)
                    return
                }
                intent.putExtra(AppConstants.NUMBER_EXTRA, contact.onlyZangiNumbersList[0].number)
                startActivity(intent)
            }
            return
        }
        if (recent != null && recent.displayNumber != null && recent.displayNumber.length > 0) {
            if (ZangiEngineUtils.isValid(recentInfo?.displayNumber)) {
                showAlertMessage(activity, R.string.invalid_number)
                return
            }
            intent.putExtra(AppConstants.NUMBER_EXTRA, recent.displayNumber)
            startActivity(intent)
        }
    }

    private fun setFavoriteState(phoneNumber: String, isFavorite: Boolean) {
        val contact = contact
        if (contact != null) {
            val list = contact.numbers
            val phoneNumbers = ArrayList<ZangiNumber>()
            for (model in list) {
                // Both sides are formatted with the local zip code, so differently written forms
                // of the same number match. Every matching entry is marked, not just the first.
                if (ZangiEngineUtils.formatNumber(model.number, ZangiEngineUtils.getZipCode(), false) == ZangiEngineUtils.formatNumber(phoneNumber, ZangiEngineUtils.getZipCode(), false)) {
                    phoneNumbers.add(model)
                }
            }
            for (model in phoneNumbers) {
                model.setFavorite(isFavorite)
            }

            // The contact is saved before the event is posted, so listeners that reload it see the
            // new favorite state. The cache is refreshed last.
            Engine.getInstance().storageService.updateContact(contact, false)
            val ids = ArrayList<Int>()
            ids.add(contact.getExtId().toInt())
            EventBus.INSTANCE.post(EventBus.EventName.ADD_FAVORITE, ids)
            updateNumbers(contact.numbers)

            ZangiEngine.getInstance().contactService.contactsCache.refresh()
        }
    }

    fun callZangiNumber(zangiNumber:String){
        // An unblocked number is checked on screen behind a progress bar. A blocked one goes
        // straight to the call launcher, whose callback relabels the row.
        if(Engine.getInstance().blockContactService.getBlockedNumber(zangiNumber) == null){
            showProgressDialog()
            showProgressLayout(contentLayout, parentLayoutR, progressBar)
            val handleTime = checkNumberOnScreen(zangiNumber, contentLayout, view)
            // A false result means nothing is pending, so the progress is removed at once.
            // Otherwise it stays until something else hides it.
            if(!handleTime){
                hideProgressDialog()
            }
        }else{
            ActivityLauncher.call(activity, zangiNumber, ConversationFragment.BooleanCallback {result->
                if(result){
                    setRowText(addToFavoriteLayout, R.string.block_contact)
                }
            });
        }
    }

    private fun showProgressDialog(){
        // The progress layout is built and attached only once. Later calls reuse it, since hiding
        // it does not detach it.
        if(contentLayout == null){
            contentLayout = RelativeLayout(context)
            // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the overlay fills the parent.
            contentLayout?.layoutParams = RelativeLayout.LayoutParams(-1, -1)

            progressBar = ProgressBar(context)
            val params = RelativeLayout.LayoutParams(ViewUtils.dpToPx(200), ViewUtils.dpToPx(7))
            params.addRule(17)
            progressBar.layoutParams = params
            contentLayout?.addView(progressBar)
            parentLayoutR.addView(contentLayout)
        }

    }

    private fun hideProgressDialog(){
        contentLayout?.let { ViewUtils.hide(it) }
        val tabLayout = HomeActivity.tabLayout
        // Hiding the progress also re-enables the tabs and shows the main layout again.
        tabLayout.isEnabled = true
        setViewVisible(parentLayoutV, true)
    }

    private fun openChatBackground(zangiNumber: String){
        if (ZangiEngineUtils.isValid(zangiNumber)) {
            showAlertMessage(activity, R.string.invalid_number)
            return
        }
        val intent = Intent(activity, ScreenChooseBackground::class.java)
        intent.putExtra(AppConstants.NUMBER_EXTRA, zangiNumber)
        startActivity(intent)
    }

    private fun callNumber(number: String, zipCode: String, email: String?) {
        val formatNumber = ZangiEngineUtils.formatNumber(number, zipCode, true)
        // Blocking is checked against the number formatted with the true flag. An unblocked call
        // dials the raw number and records it, while a blocked one passes the formatted form.
        if (Engine.getInstance().blockContactService.getBlockedNumber(formatNumber) == null) {
            ActivityLauncher.call(activity, number, email)
            callService.saveCallNumber("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true)
        } else {
            ActivityLauncher.call(activity, formatNumber, ConversationFragment.BooleanCallback { result->
                if(result){
                    setRowText(addToFavoriteLayout, R.string.block_contact)
                }
            });
        }
    }

    fun onRegistrationEvent(args: ZangiRegistrationEventArgs) {
        // The flag is set before anything else, even if handling below throws.
        addContactRequested = true
        try {
            Logger.d(logTag, "Main Signal Receive " + args.eventType + "!!!!!!!!!!")
            if (contact != null) {
                // A local copy is cast to non-null so the branches below need no null checks.
                val contact = contact as ZangiContact
                when (args.eventType) {
                    ZangiRegistrationEventType.REGISTRATION_OK -> {
                        if (contact.getOnlyZangiNumbersList() != null && !contact.getOnlyZangiNumbersList().isEmpty()) {
                            val countryCode = ZangiEngineUtils.getZipCode()
                            val number = ZangiEngineUtils.getCountryCode()
                            val onlyZangiNumbersList = contact.getOnlyZangiNumbersList()
                            // Numbers are formatted with the false flag, the same form used for
                            // the favorite matching above.
                            val formatNumbers = ArrayList<String?>(onlyZangiNumbersList.size)

                            for (numberModel in onlyZangiNumbersList) {
                                formatNumbers.add(ZangiEngineUtils.formatNumber(numberModel.number, countryCode, false))
                            }

                            // own number is skipped
                            for (num in formatNumbers) {
                                if (num != null && num.length > 0 && num != number) {
                                    accountService.updateNumber(num)
                                }

                            }
                        }
                        // On REGISTRATION_OK the method ends here, so the display-number update
                        // below runs only for other event types.
                        return
                    }
                    else -> {
                    }
                }
                val formatNumberStr = ZangiEngineUtils.formatNumber(this.contact?.displayNumber, ZangiEngineUtils.getZipCode(), false)
                accountService.updateNumber(formatNumberStr)
            }
        } catch (e: Exception) {
            Logger.d(logTag, "mSignallingBroadcastReceiver exception message " + e.message + "!!!!!!!!!!")
        }

    }
}
