package com.zalrebex.zangi.items

import android.graphics.Bitmap
import com.zalrebex.zangi.core.model.contact.ContactEmail
import com.zalrebex.zangi.core.model.contact.ZangiNumber

/**
 * Contact data handed to the add/edit contact screen before it opens: names, numbers (as text and
 * as number objects), e-mails, the contact's ext id when it is already stored, and a picture.
 */
class AddContactItem(
    var firstName: String?,
    var lastName: String?,
    var numberStrings: ArrayList<String>,
    var extId: Long?,
    var emails: ArrayList<ContactEmail>?,
    var numbers: ArrayList<ZangiNumber>,
    var bitmap: Bitmap?,
    var numbersWidth: Int,
    var isFromEdit: Boolean
)
