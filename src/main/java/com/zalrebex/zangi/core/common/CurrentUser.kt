/*
 * Gives the signed-in user's number, read anew from PhoneNumberUtils on each call.
 */
package com.zalrebex.zangi.core.common

/**
 * The signed-in user.
 */
object CurrentUser {
    @JvmStatic
    fun getNumber(): String = PhoneNumberUtils.getUserNumber()
}
