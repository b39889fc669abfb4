/*
 * Sends a registration event out to the screens and the event bus, then records a success. The UI
 * screens and EventCenter receive the event only outside background mode, while the calling screen
 * receives it in every mode. On REGISTRATION_OK, the engine is notified and the registered flag is
 * stored. Refreshing avatars and initialising the app happen only in the foreground.
 */
package com.zalrebex.zangi.screens

import android.content.Context

import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainZangiActivity
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.core.common.EventCenter
import com.zalrebex.zangi.core.events.RegistrationEventType
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs
import com.zalrebex.zangi.core.signal.SignalState
import com.zalrebex.zangi.screens.contacts.ContactInfoScreen
import com.zalrebex.zangi.screens.settings.more.settings.MoreSettingsFragment
import com.zalrebex.zangi.utils.AppInitializer

class RegistrationEventAction(private val args: ZangiRegistrationEventArgs?) : (Context) -> Unit {

    override fun invoke(context: Context) {
        handleRegistrationEvent(context)
    }

    fun handleRegistrationEvent(context: Context) {
        // Null args make the whole action do nothing, including the calling-screen update and the
        // success handling.
        if (args != null) {
            if (!SignalState.isBackgroundMode()) {
                HomeActivity.getInstance()?.actionRegisterEvent(args)
                MainZangiActivity.getInstance()?.actionRegistrationEvent(args)
                MoreSettingsFragment.getCurrentInstance()?.onRegistrationEvent(args)
                ContactInfoScreen.getInstanceReference().get()?.onRegistrationEvent(args)

                EventCenter.sendEvent(
                    EventCenter.EventName.REGISTRATION_EVENT,
                    args
                )
            }

            // This call sits outside the background-mode check, so an active call screen sees
            // registration changes even in background mode.
            CallingFragmentActivity.getInstance()?.actionRegistrationEvent(args)
            when (args.eventType) {
                RegistrationEventType.REGISTRATION_OK -> {
                    Engine.getInstance().onRegistered()
                    Engine.getInstance().configService
                        .putBoolean("isRegistred", true, true)
                    // Refreshing avatars and initialising the app wait for the foreground. In
                    // background mode, only the engine callback and the stored flag take effect.
                    if (!SignalState.isBackgroundMode()) {
                        Engine.getInstance().avatarService.refreshAvatars()
                        AppInitializer.init(ZangiApplication.getContext())
                    }
                }

                else -> Unit
            }
        }
    }
}
