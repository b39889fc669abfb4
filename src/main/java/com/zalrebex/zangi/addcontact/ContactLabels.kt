package com.zalrebex.zangi.addcontact

import android.provider.ContactsContract.CommonDataKinds.Phone
import com.zalrebex.zangi.ZangiApplication
import com.x2one.flow.R

/**
 * The labels a phone number or e-mail can carry, with their phone-book types.
 */
object ContactLabels {

    enum class ContactLabelType(val phoneType: Int, val titleRes: Int) {
        MOBILE(Phone.TYPE_MOBILE, R.string.title_mobile),
        HOME(Phone.TYPE_HOME, R.string.title_home),
        WORK(Phone.TYPE_WORK, R.string.title_work),
        MAIN(Phone.TYPE_MAIN, R.string.title_main),
        OTHER(Phone.TYPE_OTHER, R.string.title_other);

        companion object {
            /**
             * The label as the user reads it.
             */
            fun toLabel(type: ContactLabelType): String = ZangiApplication.getContext().getString(type.titleRes)

            /**
             * The type of a shown label (or of a type name); anything else is OTHER.
             */
            fun resolve(label: String): ContactLabelType =
                    values().firstOrNull { toLabel(it).equals(label, true) || it.name.equals(label, true) } ?: OTHER

            fun fromPhoneType(phoneType: Int): ContactLabelType? = values().firstOrNull { it.phoneType == phoneType }
        }
    }
}
