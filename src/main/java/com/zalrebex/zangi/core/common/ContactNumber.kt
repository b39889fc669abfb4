package com.zalrebex.zangi.core.common

/**
 * A number row of the add/edit contact screen: the number, its label and whether it belongs to an
 * app user.
 */
data class ContactNumber(var number: String?, var label: String?, var isZangi: Boolean)
