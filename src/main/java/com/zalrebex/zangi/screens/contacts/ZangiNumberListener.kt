package com.zalrebex.zangi.screens.contacts

import com.zalrebex.zangi.core.model.contact.ZangiNumber

/**
 * Answer of the server to a number check: the numbers it knows, each marked valid when it belongs
 * to an app user.
 */
interface ZangiNumberListener {
    fun responseZangiNumber(numbers: ArrayList<ZangiNumber>?)
}
