package com.zalrebex.zangi.screens

import android.content.Context
import android.text.TextUtils

import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiMainApplication
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.model.recent.RecentCall
import com.x2one.flow.R

/**
 * Shows a missed-call notification, either a grouped "Missed calls (N)" count
 * entry or a single "Missed call" entry for one contact.
 */
internal class MissedCallNotifier(
    private val number: String?,
    private val date: String?,
    private val displayName: String?
) : (Context) -> Unit {

    override fun invoke(context: Context) {
        showMissedCallNotification(context)
    }

    fun showMissedCallNotification(context: Context) {
        // The stored missed-call count picks the form. Above 1, one grouped entry reads "Missed
        // calls (N)", e.g. count 3 gives "Missed calls (3)". At 0 or 1, a single entry gets a name
        // and date.
        val count = Engine.getInstance().configService.getInt(AppConstants.missedCallsCountKey, 0)
        val missedCall = RecentCall()

        if (count > 1) {
            missedCall.setTitle("Missed calls ($count)")
            missedCall.setNumber("+${number ?: ""}")
            missedCall.setZangiNumber(number)
        } else {
            val contact = Engine.getInstance().contactService.getContactByNumber(number)
            // A null number becomes empty, so the shown number is just "+".
            val safeNumber = number ?: ""
            if (contact != null) {
                missedCall.setTitle("Missed call")
                missedCall.setNumber("+$safeNumber")
                missedCall.setName(contact.name)
            } else {
                missedCall.setTitle("Missed call")
                missedCall.setNumber("+$safeNumber")
                // With no matching contact and an empty or null displayName, the number itself is
                // the name, e.g. 15550100 shows as "+15550100".
                missedCall.setName(
                    if (TextUtils.isEmpty(displayName)) "+$safeNumber" else displayName
                )
            }
            missedCall.setDate(date)
        }

        Engine.getInstance().showMissedCallNotification(
            R.drawable.missed_icn_notification,
            missedCall
        )
        // The badge is refreshed after every notification, whichever form was shown.
        ZangiMainApplication.setAppIconBadge(ZangiApplication.getContext())
    }
}
