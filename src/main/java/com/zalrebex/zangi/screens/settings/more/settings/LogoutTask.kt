/*
 * Signs the user out on a worker thread, then restarts the app in a fresh task. Off the main
 * thread it unregisters the push token, resets user settings and wipes the configuration store,
 * carrying over a few values that it reads just before the wipe. It then posts the UI teardown to
 * the main handler.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.app.Activity
import android.content.Intent
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainZangiActivity
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiMainApplication
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.common.PreferenceKeys
import com.zalrebex.zangi.core.services.impl.UserSettingsService
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.HomeActivity

/**
 * Created by MyAccountFragment.logout and executed on the AsyncTask thread pool.
 */
internal class LogoutTask(private val mActivity: Activity) : Runnable {

    override fun run() {
        try {
            val registirationId = BaseScreenFragment.getConfigurationService().getString(PreferenceKeys.registrationIdKey, "")
            UserSettingsService.getInstance().unregisterPushToken(registirationId, false)
            UserSettingsService.getInstance().resetSettings()
            BaseScreenFragment.getConfigurationService().putBoolean(AppConstants.firstLoginSuccessKey, false)

            // Every value that must survive the wipe is read here, before clear(). Read after it,
            // each would come back as its default: "default" for language, null for the stored ids
            // and 0 for missed calls.
            val ownerId = PhoneNumberUtils.getOwnerId("")
            val lang = BaseScreenFragment.getConfigurationService().getString(AppConstants.languageCodeKey, "default")
            val phoneUdid = BaseScreenFragment.getConfigurationService().getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
            val cloudPush = BaseScreenFragment.getConfigurationService().getString(PreferenceKeys.registrationIdKey, null)
            val missedCount = BaseScreenFragment.getConfigurationService().getInt(AppConstants.missedCallsCountKey, 0)
            MainZangiActivity.getArguments().clear()
            MainZangiActivity.getArguments().putBoolean("com.x2one.flow.fromLogin", false)
            MainZangiActivity.firstLogin = true
            MainZangiActivity.actionHandled = false
            BaseScreenFragment.getConfigurationService().clear()

            BaseScreenFragment.getConfigurationService().putString("PHONE_UDID.com.beint.zangi.core.c.b", phoneUdid, true)
            BaseScreenFragment.getConfigurationService().putString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", ownerId, true)
            BaseScreenFragment.getConfigurationService().putInt(AppConstants.missedCallsCountKey, missedCount)
            BaseScreenFragment.getConfigurationService().putString(AppConstants.languageCodeKey, lang)

            BaseScreenFragment.getConfigurationService().putBoolean("isRegistred", false, true)
            BaseScreenFragment.getConfigurationService().putBoolean("GETTING_STARTED_IS_ENDED", true, true)

            // The push registration id is written back only when one was stored before the wipe.
            if (cloudPush != null) {
                BaseScreenFragment.getConfigurationService().putString(PreferenceKeys.registrationIdKey, cloudPush)
            }
        } catch (ex: Exception) {
            // A failure above skips the remaining store steps, but it is only logged, so the UI
            // teardown below still runs.
            Logger.error(MyAccountFragment.TAG, "Error" + ex.message)
        }

        // Activity, notification and engine work is posted to the main thread because run()
        // executes on a pool thread.
        ZangiApplication.getMainHandler().post {
            ZangiMainApplication.callFacebookLogout(mActivity)

            if (HomeActivity.getInstance() != null) {
                HomeActivity.getInstance().finish()
            }

            // The engine's tracked activity is finished and its reference cleared. mActivity is
            // finished only when no activity is tracked.
            if (Engine.getInstance().getCurrentActivity() != null) {
                Engine.getInstance().getCurrentActivity().finish()
                Engine.getInstance().setCurrentActivity(null)
            } else {
                mActivity.finish()
            }

            Engine.getInstance().cancelAllNotifications()
            Engine.getInstance().stop()
            val i = Intent(ZangiApplication.getContext(), MainZangiActivity::class.java)
            // CLEAR_TASK with NEW_TASK makes MainZangiActivity the root of a new task. NEW_TASK is
            // required here because the start goes through the application context.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ZangiMainApplication.getContext().startActivity(i)
            android.os.Process.killProcess(android.os.Process.myPid())
        }


    }
}
