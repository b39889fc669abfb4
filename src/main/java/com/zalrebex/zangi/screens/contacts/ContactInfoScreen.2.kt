package com.zalrebex.zangi.screens.contacts

import android.graphics.Bitmap
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.AvatarManager
import com.zalrebex.zangi.adapter.ContactInfoAdapter
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.model.ContactInfo
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentGroup
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.listeners.ContactsListener
import java.lang.ref.WeakReference
import org.jetbrains.anko.doAsync

class ContactInfoScreen : BaseScreenFragment(), ContactInfoAdapter.NumbersListener, ContactsListener, AlertScreen.AlertListener {
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var contactImage: ImageView
    private lateinit var collapsingToolbarTopBackground: View
    private lateinit var collapsingToolbarBottomBackground: View
    private lateinit var nameStatusLayout: LinearLayout
    private lateinit var contactName: TextView
    private lateinit var contactStatus: TextView
    private lateinit var notificationLayout: LinearLayout
    private lateinit var blockContactLayout: LinearLayout
    private var blockNumber: ZangiBlockNumber? = null
    private var initialSync = true
    private var blockChecked = false
    private var avatarPath: String? = null
    private var contact: ZangiContact? = null
    private var recentInfo: RecentGroup? = null
    private var smsMessage: SmsConversation? = null
    private var blockInfo: ContactInfo? = null
    private var avatarBitmap2: Bitmap? = null

    private fun hasBlockedNumber(): Boolean {
        val region = PhoneNumberUtils.getDefaultRegion()
        val numbers = contact?.numbers
        if (numbers != null && numbers.isNotEmpty()) {
            for (number in numbers) {
                val validNumber = PhoneNumberUtils.normalizeNumber(number.number, region, false)
                // Each lookup overwrites blockNumber, so after a true return it holds the matching
                // block entry; with no match it ends null, and a null or empty list leaves it
                // untouched.
                blockNumber = engine.blockService.getBlockNumber(validNumber)
                if (blockNumber != null) return true
            }
        }
        return false
    }

    private fun hasEmailNumber(): Boolean {
        if (contact != null && contact!!.numbers != null) {
            val numbers = contact!!.numbers
            for (number in numbers) {
                // True on the first entry that is not an email and passes isPhoneNumber; a null or
                // empty list gives false.
                if (!number.isHaveEmail && PhoneNumberUtils.isPhoneNumber(number.number)) {
                    return true
                }
            }

        }
        return false
    }

    private fun hasNonZangiNumber(): Boolean {
        // blockInfo's numbers take precedence; contact's are used only when blockInfo is null.
        val numbers = if (blockInfo != null)
            blockInfo?.numbers
        else
            contact?.numbers
        if (numbers != null) {
            for (number in numbers) {
                // Matches entries that are neither emails nor accepted by isPhoneNumber.
                if (!number.isHaveEmail && !PhoneNumberUtils.isPhoneNumber(number.number)) {
                    return true
                }
            }

        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val conversationJid = smsMessage?.conversationJid
        if (conversationJid != null && conversationJid.contains("flow")) {
            activity?.finish()
        }
        // Skips loading when a bitmap is already held.
        if (avatarBitmap2 == null) {
            // Loads the avatar in the background, then shows it on the UI thread
            doAsync {
                // Source order is contact, then recent entry, then block info; with none set,
                // nothing loads and the fields keep their values.
                if (contact != null) {
                    val pair = AvatarManager.loadAvatarOrInitials(contact, "", FIRST, MIN_HEIGHT, context!!)
                    avatarBitmap2 = pair.first
                    initialSync = pair.second
                    avatarPath = pair.third
                } else if (recentInfo != null) {
                    val pair = AvatarManager.loadAvatarOrInitials(recentInfo, PhoneNumberUtils.normalizeNumber(recentInfo?.number, PhoneNumberUtils.getDefaultRegion(), false), FIRST, MIN_HEIGHT, context!!)
                    avatarBitmap2 = pair.first
                    initialSync = pair.second
                    avatarPath = pair.third
                } else if (blockInfo != null) {
                    val pair = AvatarManager.loadAvatarOrInitials(blockInfo, blockInfo?.key, FIRST, MIN_HEIGHT, context!!)
                    avatarBitmap2 = pair.first
                    initialSync = pair.second
                    avatarPath = pair.third
                }

                activity.runOnUiThread {
                    // The image is applied only after the block check has run; until then the
                    // loaded bitmap and initialSync stay in the fields.
                    if (blockChecked && avatarBitmap2 != null) {
                        setContactImage(initialSync, avatarBitmap2)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Weak, so this static handle does not keep a closed screen alive; get() may return null.
         */
        var instanceRef: WeakReference<ContactInfoScreen> = WeakReference(null)
    }

}
