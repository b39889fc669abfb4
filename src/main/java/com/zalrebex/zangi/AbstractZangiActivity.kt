package com.zalrebex.zangi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v7.app.AppCompatActivity
import com.zalrebex.zangi.screens.ContactInfoActivity
import com.zalrebex.zangi.addcontact.AddContact
import com.zalrebex.zangi.items.AddContactItem
import com.zalrebex.zangi.core.model.contact.ZangiNumber

/**
 * Base of the app's own activities (registration): the engine's stores, and the static entries
 * to the contact info and add-contact screens.
 */
open class AbstractZangiActivity : AppCompatActivity() {

    fun getConfigurationService() = ZangiEngine.getInstance().getConfigurationService()

    fun getStorageService() = ZangiEngine.getInstance().getStorageService()

    /** Leaves the app without finishing it, as the home key does. */
    fun goToBackground() {
        moveTaskToBack(true)
    }

    companion object {
        /** Extra of AddContact: true opens the saved contact's info screen afterwards. */
        private const val SCREEN_FLAG_EXTRA = "Screen_flag"

        /**
         * Opens the info screen of the contact handed over through AvatarManager
         * (setSelectedContact / setRecentContact). [clearTop] brings an open info screen to the
         * front instead of stacking a second one.
         */
        @JvmStatic
        fun startContactInfoACtivity(context: Context?, clearTop: Boolean) {
            context ?: return
            val intent = Intent(context, ContactInfoActivity::class.java)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (clearTop) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            context.startActivity(intent)
        }

        /** Add-contact screen for data already handed to AddContact; [openInfoAfterSave] as its Screen_flag. */
        @JvmStatic
        fun startAddContactActivity(activity: Activity?, openInfoAfterSave: Boolean) {
            activity ?: return
            activity.startActivity(addContactIntent(activity, openInfoAfterSave))
        }

        @JvmStatic
        fun startAddContactActivity(activity: Activity?, number: String?, name: String?) =
                startAddContactActivity(activity, number, name, false)

        /** Add-contact screen prefilled with [number] and [name]. */
        @JvmStatic
        fun startAddContactActivity(activity: Activity?, number: String?, name: String?, openInfoAfterSave: Boolean) {
            activity ?: return
            prefill(number, name)
            activity.startActivity(addContactIntent(activity, openInfoAfterSave))
        }

        /** As above, started for a result under [requestCode]. */
        @JvmStatic
        fun startAddContactActivity(activity: Activity?, number: String?, name: String?, requestCode: Int) {
            activity ?: return
            prefill(number, name)
            activity.startActivityForResult(addContactIntent(activity, false), requestCode)
        }

        private fun addContactIntent(activity: Activity, openInfoAfterSave: Boolean): Intent {
            val intent = Intent(activity, AddContact::class.java)
            intent.putExtra(SCREEN_FLAG_EXTRA, openInfoAfterSave)
            return intent
        }

        /** Hands number and name to AddContact; with neither, the screen opens empty. */
        private fun prefill(number: String?, name: String?) {
            if (number.isNullOrEmpty() && name.isNullOrEmpty()) return
            val numberStrings = ArrayList<String>()
            val numbers = ArrayList<ZangiNumber>()
            if (!number.isNullOrEmpty()) {
                numberStrings.add(number)
                val zangiNumber = ZangiNumber()
                zangiNumber.number = number
                numbers.add(zangiNumber)
            }
            AddContact.contactInfoItem = AddContactItem(if (name.isNullOrEmpty()) null else name, null, numberStrings,
                    null, null, numbers, null, 0, false)
        }
    }
}
