/*
 * Dialog-style activity that stores the user's answer to the rate or invite prompt in the settings
 * service as a numeric string, then closes. Every way out, whether a button or the back key,
 * writes that state before the activity goes away. Rating and inviting store DONE outright, while
 * later() adds one to the stored value and stamps the current time.
 */
package com.zalrebex.zangi.screens

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.x2one.flow.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.common.AppConstants

/**
 * Asked after a long call (CallingFragmentActivity.closeActivity): rate the app, invite friends,
 * or later. Rating or inviting ends the asking (state 3); "later" counts up the state (asked at
 * most three times) and remembers when, so the next ask waits a day.
 */
class RateShareInviteActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rate_share_invite_activity)
        // A tap outside does not close the activity, so the user must leave by a button or by
        // back, and both of those record an answer.
        setFinishOnTouchOutside(false)
        findViewById<View>(R.id.rate_share_rate_button)!!.setOnClickListener {
            // The state is written before the store is opened, so rating is counted even when the
            // store page cannot be shown.
            setState(DONE)
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
            }
            finish()
        }
        findViewById<View>(R.id.rate_share_invite_button)!!.setOnClickListener {
            setState(DONE)
            BaseScreenFragment.inviteFriends(this)
            finish()
        }
        findViewById<View>(R.id.rate_share_later_button)!!.setOnClickListener {
            later()
            finish()
        }
    }

    override fun onBackPressed() {
        later()
        // later() runs before super because super finishes the activity.
        super.onBackPressed()
    }

    private fun later() {
        val settings = ZangiEngine.getInstance().getSettingsService()
        // A missing or non-numeric value reads as 0, so the first "later" stores "1". A stored "2"
        // becomes 3, which equals DONE.
        val state = settings.getString(AppConstants.rateShareInviteScreenStateAction, "0")?.toIntOrNull() ?: 0
        setState(state + 1)
        settings.putString(AppConstants.rateShareInviteLastTimeAction, System.currentTimeMillis().toString(), true)
    }

    private fun setState(state: Int) {
        ZangiEngine.getInstance().getSettingsService().putString(AppConstants.rateShareInviteScreenStateAction, state.toString(), true)
    }

    companion object {
        /**
         * DONE is the value the "later" count also reaches on its third press.
         */
        private const val DONE = 3
    }
}
