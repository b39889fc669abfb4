package com.zalrebex.zangi.utils

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.provider.ContactsContract
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.StyleSpan
import android.util.TypedValue
import android.widget.EditText
import android.widget.TextView
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.addcontact.ContactRepository
import com.zalrebex.zangi.core.common.FileUtils
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.services.impl.StorageService
import com.zalrebex.zangi.interfaces.OnCompleteListener
import java.util.Locale

/**
 * Sizes, durations, labels and small text helpers of the screens.
 */
object DimensionUtils {

    /** The kinds of chats a jid names. */
    enum class ConversationType {
        SINGLE_CONVERSATION,
        GROUP_CONVERSATION
    }

    @JvmStatic
    fun dpToPx(dp: Int): Int = Math.round(dp * Resources.getSystem().displayMetrics.density)

    @JvmStatic
    fun dpToPixels(dp: Int): Int = dpToPx(dp)

    /** Whole seconds of a duration in milliseconds. */
    @JvmStatic
    fun toSeconds(durationMs: Long): Int = (durationMs / 1000).toInt()

    @JvmStatic
    fun durationToSeconds(durationMs: Int): Int = durationMs / 1000

    @JvmStatic
    fun durationToSeconds(durationMs: Long): Int = toSeconds(durationMs)

    /** Group chat ids start with "gid". */
    @JvmStatic
    fun getConversationType(jid: String?): ConversationType =
        if (jid != null && jid.startsWith("gid")) ConversationType.GROUP_CONVERSATION else ConversationType.SINGLE_CONVERSATION

    @JvmStatic
    fun jidToNumber(jid: String?): String? = PhoneNumberUtils.jidToNumber(jid)

    /** Puts text into the field at position (at the cursor for null), the cursor after it. */
    @JvmStatic
    fun insertText(input: EditText?, text: CharSequence?, position: Int?) {
        if (input == null || text == null) {
            return
        }
        val editable = input.text
        val at = (position ?: input.selectionStart).coerceIn(0, editable.length)
        val end = if (position == null) maxOf(input.selectionEnd, at).coerceIn(0, editable.length) else at
        editable.replace(at, end, text)
        input.setSelection(at + text.length)
    }

    /** Sets the text of the given type; with a selection, the cursor goes there. */
    @JvmStatic
    fun setText(view: TextView?, text: CharSequence?, selection: Int?, type: TextView.BufferType) {
        if (view == null) {
            return
        }
        view.setText(text, type)
        if (selection != null && view is EditText) {
            view.setSelection(selection.coerceIn(0, view.text.length))
        }
    }

    /** The localized name of a phone number label ("2" is Mobile). */
    @JvmStatic
    fun localizeLabel(label: String?, context: Context?): String =
        ContactRepository.localizeLabel(label, context ?: ZangiApplication.getContext()) ?: ""

    /** The localized name of an e-mail label ("2" is Work). */
    @JvmStatic
    fun getLabel(label: String?, context: Context?): String {
        val type = label?.toIntOrNull() ?: return label ?: ""
        val resources = (context ?: ZangiApplication.getContext()).resources
        return ContactsContract.CommonDataKinds.Email.getTypeLabel(resources, type, "").toString()
    }

    /** Shows text with the occurrences of query (any case) in bold. */
    @JvmStatic
    fun highlightText(view: TextView?, text: String?, query: String?, type: TextView.BufferType) {
        if (view == null) {
            return
        }
        val value = text ?: ""
        val spannable = SpannableString(value)
        if (!query.isNullOrEmpty()) {
            val lower = value
            val needle = query
            var from = lower.indexOf(needle, 0, ignoreCase = true)
            while (from >= 0) {
                spannable.setSpan(StyleSpan(Typeface.BOLD), from, from + needle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                from = lower.indexOf(needle, from + needle.length, ignoreCase = true)
            }
        }
        view.setText(spannable, type)
    }

    /** A number shown formatted ("+374 91 234567"); names stay as they are. */
    @JvmStatic
    fun formatDisplayName(displayName: String?): String {
        if (displayName == null) {
            return ""
        }
        if (!PhoneNumberUtils.isPhoneNumber(displayName)) {
            return displayName
        }
        val withPlus = if (displayName.startsWith("+")) displayName else "+$displayName"
        return PhoneNumberUtils.formatNumber(withPlus, PhoneNumberUtils.getCountryCode(), false) ?: displayName
    }

    /**
     * The width in pixels the widest number (with its label when withLabels) takes at 16sp; the
     * numbers of the stored contact extId when none are given.
     */
    @JvmStatic
    fun getNumbersWidth(numbers: List<ZangiNumber>?, extId: Long, context: Context?, withLabels: Boolean): Int {
        val ctx = context ?: ZangiApplication.getContext()
        val list = if (numbers.isNullOrEmpty() && extId > 0) StorageService.getInstance().getContactByExtId(extId)?.numbers else numbers
        val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
        paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, ctx.resources.displayMetrics)
        var widest = 0f
        for (number in list ?: emptyList()) {
            var text = number.number ?: number.email ?: ""
            if (withLabels) {
                text += " " + localizeLabel(number.label, ctx)
            }
            widest = maxOf(widest, paint.measureText(text))
        }
        return Math.ceil(widest.toDouble()).toInt()
    }

    /** The screen size class (Configuration.SCREENLAYOUT_SIZE_SMALL ... XLARGE). */
    @JvmStatic
    fun getDisplaySizeType(context: Context): Int =
        context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK

    /** The avatar of a notification: round. */
    @JvmStatic
    fun prepareAvatar(bitmap: Bitmap): Bitmap = FileUtils.getCircleBitmap(bitmap, 0)

    @JvmStatic
    fun getRoundedBitmap(bitmap: Bitmap): Bitmap? = FileUtils.getRoundedBitmap(bitmap, 0)

    /** The picture at a file path or file/content uri. */
    @JvmStatic
    fun decodeBitmap(pathOrUri: String?): Bitmap? {
        if (pathOrUri.isNullOrEmpty()) {
            return null
        }
        if (pathOrUri.startsWith("content:")) {
            return ZangiApplication.getContext().contentResolver.openInputStream(Uri.parse(pathOrUri))?.use { BitmapFactory.decodeStream(it) }
        }
        val path = if (pathOrUri.startsWith("file:")) Uri.parse(pathOrUri).path else pathOrUri
        return FileUtils.decodeBitmap(path, 0)
    }

    /**
     * Deletes the chat history (every conversation with its messages; group chats stay when
     * keepGroups) in the background, then tells the listener on the main thread.
     */
    @JvmStatic
    fun deleteAllHistory(activity: Activity?, keepGroups: Boolean, listener: OnCompleteListener?) {
        ZangiApplication.getMainExecutor().execute {
            val storage = StorageService.getInstance()
            for (conversation in storage.getAllConversations()) {
                if (!(keepGroups && conversation.hasGroupInfo())) {
                    storage.removeConversation(conversation.conversationJid)
                }
            }
            ZangiApplication.getMainHandler().post { listener?.onComplete() }
        }
    }
}
