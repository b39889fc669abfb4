package com.zalrebex.zangi.addcontact

import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.Context
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import com.zalrebex.zangi.core.common.ContactNumber
import com.zalrebex.zangi.core.common.Logger

/**
 * Writes contacts to the phone's contacts provider for the add contact screen, and reads the
 * number labels it offers.
 */
object ContactRepository {
    private const val TAG = "ContactRepository"

    /**
     * The label types, reachable under the repository's name.
     */
    val LabelType = ContactLabels.ContactLabelType

    fun labels(): Sequence<String> = ContactLabels.ContactLabelType.values().asSequence().map { ContactLabels.ContactLabelType.toLabel(it) }

    /**
     * A stored label (a shown label, a type name or a phone-book type number) as the user reads it;
     * no label reads as mobile.
     */
    fun localizeLabel(label: String?, context: Context): String? {
        if (label.isNullOrEmpty()) return ContactLabels.ContactLabelType.toLabel(ContactLabels.ContactLabelType.MOBILE)
        label.toIntOrNull()?.let { type ->
            ContactLabels.ContactLabelType.fromPhoneType(type)?.let { return ContactLabels.ContactLabelType.toLabel(it) }
            return Phone.getTypeLabel(context.resources, type, "").toString()
        }
        val known = ContactLabels.ContactLabelType.values().firstOrNull { it.name.equals(label, true) || ContactLabels.ContactLabelType.toLabel(it).equals(label, true) }
        return if (known != null) ContactLabels.ContactLabelType.toLabel(known) else label
    }

    /**
     * type 1 stores a new contact. type 2 adds the numbers and photo to the first stored contact
     * among ids (the ones with the same name), or stores a new one when there is none.
     */
    fun saveContact(context: Context, name: String, numbers: ArrayList<ContactNumber>, photo: ByteArray?, ids: ArrayList<Int>, type: Int): Boolean {
        val resolver = context.contentResolver
        val ops = ArrayList<ContentProviderOperation>()
        try {
            val rawContactId = if (type == 2 && ids.isNotEmpty()) rawContactIdOf(context, ids[0].toLong()) else null
            if (rawContactId == null) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                        .build())
                ops.add(dataInsert(null)
                        .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.DISPLAY_NAME, name.trim())
                        .build())
            }
            for (number in numbers) {
                if (number.number.isNullOrEmpty()) continue
                val labelType = ContactLabels.ContactLabelType.resolve(number.label ?: "")
                ops.add(dataInsert(rawContactId)
                        .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.NUMBER, number.number)
                        .withValue(Phone.TYPE, labelType.phoneType)
                        .build())
            }
            if (photo != null) {
                ops.add(dataInsert(rawContactId)
                        .withValue(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                        .withValue(Photo.PHOTO, photo)
                        .build())
            }
            resolver.applyBatch(ContactsContract.AUTHORITY, ops)
            return true
        } catch (e: Exception) {
            Logger.e(TAG, "saveContact failed: " + e.message)
            return false
        }
    }

    fun deleteContact(context: Context, extId: Long): Boolean {
        return try {
            val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, extId)
            context.contentResolver.delete(uri, null, null) > 0
        } catch (e: Exception) {
            Logger.e(TAG, "deleteContact failed: " + e.message)
            false
        }
    }

    private fun dataInsert(rawContactId: Long?): ContentProviderOperation.Builder {
        val builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
        return if (rawContactId != null) builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
        else builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
    }

    private fun rawContactIdOf(context: Context, contactId: Long): Long? {
        context.contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, arrayOf(ContactsContract.RawContacts._ID),
                ContactsContract.RawContacts.CONTACT_ID + "=?", arrayOf(contactId.toString()), null)?.use { cursor ->
            if (cursor.moveToFirst()) return cursor.getLong(0)
        }
        return null
    }
}
