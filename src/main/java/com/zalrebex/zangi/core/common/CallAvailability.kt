package com.zalrebex.zangi.core.common

import com.zalrebex.zangi.core.services.impl.ConfigurationService

/**
 * How the user is signed in and what calls are open to them. A user who signed in with an e-mail
 * is shown by that address (the alias); otherwise by the number.
 */
object CallAvailability {

    private const val IDENTITY_USER_EMAIL = "IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b"

    /** The user's number (user name). */
    @JvmStatic
    fun getNumber(): String = PhoneNumberUtils.getUserNumber()

    /** The number whose avatar stands for the user. */
    @JvmStatic
    fun getDefault(): String = PhoneNumberUtils.getUserNumber()

    /** Signed in with an e-mail (or a user name that is no number). */
    @JvmStatic
    fun isUsernameLogin(): Boolean {
        val email = ConfigurationService.getInstance().getString(IDENTITY_USER_EMAIL, "")
        val user = PhoneNumberUtils.getUserNumber()
        return !email.isNullOrEmpty() || (user.isNotEmpty() && !user.matches(Regex("[0-9]+")))
    }

    @JvmStatic
    fun getUsername(): String {
        val email = ConfigurationService.getInstance().getString(IDENTITY_USER_EMAIL, "")
        return if (!email.isNullOrEmpty()) email else PhoneNumberUtils.getUserNumber()
    }

    @JvmStatic
    fun useAlias(): Boolean = isUsernameLogin()

    @JvmStatic
    fun getAlias(): String = getUsername()

    /** Calls to numbers outside the app (call out) are offered. */
    @JvmStatic
    fun isAvailable(): Boolean = true

    /** Texts to numbers outside the app go out as SMS through the server. */
    @JvmStatic
    fun isSmsEnabled(): Boolean = true
}
