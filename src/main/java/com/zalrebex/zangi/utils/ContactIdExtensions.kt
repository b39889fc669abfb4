package com.zalrebex.zangi.utils

import android.content.Context
import com.zalrebex.zangi.core.common.ContactUtils

/** The address-book id of the contact having this number, or -1. */
fun String?.getContactId(context: Context): Long = ContactUtils.getContactIdByNumber(context.contentResolver, this)
