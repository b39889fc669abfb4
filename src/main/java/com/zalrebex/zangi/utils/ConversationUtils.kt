/*
 * Static helpers that the chat list and chat screen call with arguments that may be null; on a
 * null each returns an empty string or does nothing instead of failing. Names come from group
 * info, contacts and profiles, and previews from the draft or the last message's type. Smiley work
 * goes to Smileys. The send methods build a message with ConnectionService and pass it, with the
 * reply, to the messaging service.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.x2one.flow.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.common.FileUtils
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ConnectionService
import com.zalrebex.zangi.core.services.impl.StorageService

/**
 * Conversation helpers of the chat list and chat screen: names and previews, smileys in texts,
 * and sending picked media.
 */
object ConversationUtils {

    // ---- names and previews

    /** The title of a conversation: the group name, the contact's or profile's name, else the number. */
    @JvmStatic
    fun getConversationName(context: Context?, conversation: SmsConversation?): String {
        if (conversation == null) {
            return ""
        }
        val group = conversation.groupInfo
        if (group != null && !TextUtils.isEmpty(group.title)) {
            return group.title
        }
        if (!TextUtils.isEmpty(conversation.displayName)) {
            return conversation.displayName
        }
        val number = PhoneNumberUtils.jidToNumber(conversation.conversationJid) ?: return ""
        // A number that is a phone number is shown with a leading +; any other number comes back
        // as it is, and a jid with no number gives "".
        return if (PhoneNumberUtils.isPhoneNumber(number)) "+$number" else number
    }

    /**
     * Fills the conversation for the chat list: its number, contact (or profile) name and unread
     * count. Null stays null.
     */
    @JvmStatic
    fun prepareConversation(conversation: SmsConversation?): SmsConversation? {
        if (conversation == null) {
            return null
        }
        val jid = conversation.conversationJid
        // Only one-to-one chats with a jid are looked up. A group gets its title, and a
        // conversation with neither keeps its name.
        if (!conversation.hasGroupInfo() && jid != null) {
            val number = PhoneNumberUtils.jidToNumber(jid)
            conversation.setE164Number(number)
            val engine = ZangiEngine.getInstance()
            // The contact is tried under the bare number first, then with a leading +.
            val contact = engine.contactService.getContactByNumber(number) ?: engine.contactService.getContactByNumber("+$number")
            if (contact != null) {
                conversation.setContact(contact)
                conversation.displayName = contact.name
            } else {
                val profile = engine.profileService.getProfile(number)
                if (profile != null && !TextUtils.isEmpty(profile.displayName)) {
                    conversation.displayName = profile.displayName
                } else if (TextUtils.isEmpty(conversation.displayName)) {
                    conversation.displayName = if (PhoneNumberUtils.isPhoneNumber(number)) "+$number" else number
                }
            }
        } else if (conversation.groupInfo != null) {
            conversation.displayName = conversation.groupInfo.title
        }
        if (jid != null) {
            // The unread count is refreshed for groups too, whenever a jid exists.
            conversation.unreadCount = StorageService.getInstance().getUnreadMessagesCount(jid)
        }
        return conversation
    }

    /** The chat list's second line: the draft, or what the last message is. */
    @JvmStatic
    fun getExtraData(context: Context?, conversation: SmsConversation?): String {
        if (context == null || conversation == null) {
            return ""
        }
        if (!TextUtils.isEmpty(conversation.incompleteText)) {
            return context.getString(R.string.draft_text, conversation.incompleteText)
        }
        val message = conversation.lastMessage ?: return ""
        return when (message.msgType) {
            // Images read as GIF or image by isGif; other types not listed show the message text,
            // or "" when it is null.
            ZangiMessage.MessageType.IMAGE, ZangiMessage.MessageType.THUMB_IMAGE -> context.getString(if (message.isGif) R.string.gif_message else R.string.send_image_message)
            ZangiMessage.MessageType.VIDEO, ZangiMessage.MessageType.THUMB_VIDEO -> context.getString(R.string.send_video_message)
            ZangiMessage.MessageType.VOICE -> context.getString(R.string.send_audio_message)
            ZangiMessage.MessageType.LOCATION -> context.getString(R.string.send_location_message)
            ZangiMessage.MessageType.STICKER -> context.getString(R.string.send_sticker)
            // A file message shows its text when it has one, else the generic file label.
            ZangiMessage.MessageType.FILE -> if (!TextUtils.isEmpty(message.msg)) message.msg else context.getString(R.string.send_file_message)
            else -> message.msg ?: ""
        }
    }

    // ---- smileys

    /** Writes the text as markup with its smileys as pictures; true when it has smileys. */
    @JvmStatic
    fun parseHtml(message: CharSequence?, out: StringBuilder): Boolean = Smileys.toHtml(message, out)

    /**
     * The same conversion as parseHtml, for a String.
     */
    @JvmStatic
    fun buildSmileHtml(message: String?, out: StringBuilder): Boolean = Smileys.toHtml(message, out)

    @JvmStatic
    fun appendSmiles(message: String?, out: StringBuilder): Boolean = Smileys.toHtml(message, out)

    /** True when the text has smileys; isJustEmoji receives "true" when it has nothing else. */
    @JvmStatic
    fun containsSmiles(message: String?, isJustEmoji: StringBuilder): Boolean {
        // Clearing first means the builder holds only this call's answer even when it is reused.
        isJustEmoji.setLength(0)
        isJustEmoji.append(Smileys.onlySmileys(message))
        return Smileys.find(message).isNotEmpty()
    }

    // ---- sending picked media

    private fun send(message: ZangiMessage, replyMessage: ZangiMessage?) {
        // sendImage and sendVideo both go through here; the reply message may be null.
        ZangiEngine.getInstance().messagingService.sendMessage(message, replyMessage)
    }

    @JvmStatic
    fun sendImage(conversation: SmsConversation?, path: String?, replyMessage: ZangiMessage?) {
        // A null conversation, jid or path sends nothing; hasGroupInfo is passed as the builder's
        // group flag.
        val jid = conversation?.conversationJid ?: return
        if (path == null) return
        send(ConnectionService.createPhotoMessage(jid, null, path, "", conversation.hasGroupInfo()), replyMessage)
    }

    @JvmStatic
    fun sendVideo(conversation: SmsConversation?, path: String?, replyMessage: ZangiMessage?) {
        val jid = conversation?.conversationJid ?: return
        if (path == null) return
        send(ConnectionService.createVideoMessage(jid, null, path, "", conversation.hasGroupInfo()), replyMessage)
    }

    private fun fileName(path: String, name: String?, ext: String?): String {
        // With name null, "/a/rec.m4a" and ext m4a give rec.m4a. Name "rec" also gives rec.m4a,
        // and "rec.m4a" is not extended again.
        val base = if (TextUtils.isEmpty(name)) path.substringAfterLast('/') else name!!
        return if (TextUtils.isEmpty(ext) || base.endsWith(".$ext")) base else "$base.$ext"
    }

    /** An audio file goes as a voice message. */
    @JvmStatic
    fun sendAudio(conversation: SmsConversation?, path: String?, name: String?, ext: String?, replyMessage: ZangiMessage?) {
        val jid = conversation?.conversationJid ?: return
        if (path == null) return
        val fullName = fileName(path, name, ext)
        // The built name is passed twice, as the message's file name and as its last argument.
        val message = ConnectionService.createFileMessage(path, fullName, jid, conversation.hasGroupInfo(), fullName)
        message.ext = ext
        // Unlike sendFile, the message goes through sendVoice.
        ZangiEngine.getInstance().messagingService.sendVoice(message, replyMessage)
    }

    @JvmStatic
    fun sendFile(conversation: SmsConversation?, path: String?, name: String?, ext: String?, replyMessage: ZangiMessage?) {
        val jid = conversation?.conversationJid ?: return
        if (path == null) return
        val fullName = fileName(path, name, ext)
        // The same steps as sendAudio up to the final call, which here is sendFile.
        val message = ConnectionService.createFileMessage(path, fullName, jid, conversation.hasGroupInfo(), fullName)
        message.ext = ext
        ZangiEngine.getInstance().messagingService.sendFile(message, replyMessage)
    }

    /** A document of a content provider (e.g. Drive): copied to a local file, then sent as a file. */
    @JvmStatic
    fun sendDocument(context: Context?, conversation: SmsConversation?, uri: Uri?, name: String?, ext: String?, replyMessage: ZangiMessage?) {
        if (uri == null) return
        // A uri with no file path gives nothing to send.
        val path = FileUtils.getPath(uri) ?: return
        sendFile(conversation, path, name, ext, replyMessage)
    }
}
