package com.zalrebex.zangi.items

import com.zalrebex.zangi.core.model.contact.ZangiNumber

/**
 * One row of the contact info numbers list: the number (or e-mail) with its label and presence
 * text. selected marks the number the screen was opened from.
 */
class ContactItem(
    val number: String?,
    val email: String?,
    val label: String?,
    val statusText: String?,
    val isZangi: Boolean,
    val isFavorite: Boolean,
    val zangiNumber: ZangiNumber?,
    val selected: Boolean
) {
    val name: String?
        get() = zangiNumber?.name

    val isZangiUser: Boolean
        get() = isZangi
}
