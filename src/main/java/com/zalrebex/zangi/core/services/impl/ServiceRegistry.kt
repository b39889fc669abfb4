/*
 * Holds process-wide service references, the Android context and a GIF store as mutable companion
 * fields, and builds outgoing contact-share and GIF messages. A contact share is built, stored and
 * sent in one call. GIF work runs as two chained downloads: the GIF file first, then its
 * thumbnail, whose callback creates the message or the stored GIF record. The context must be set
 * before storage or GIF sending is used, and configurationService before a contact share, because
 * both are dereferenced with !!. Changes to stored GIFs are announced by posting a FlagHolder with
 * enabled set to true on the default EventBus.
 */
package com.zalrebex.zangi.core.services.impl

import android.content.Context
import com.zalrebex.zangi.core.common.FileUtils
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.conversation.storage.GifDao
import com.zalrebex.zangi.core.model.sms.GifModel
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo
import com.zalrebex.zangi.core.services.ConfigurationService
import com.zalrebex.zangi.core.services.MessageSender
import com.zalrebex.zangi.core.services.ChatService
import com.zalrebex.zangi.core.util.FlagHolder
import com.zalrebex.zangi.core.util.GiphyResult
import com.zalrebex.zangi.core.util.GifDownloader
import com.fasterxml.jackson.databind.ObjectMapper
import org.greenrobot.eventbus.EventBus
import java.io.File

/**
 * The class has no instance state; every member lives in the companion and is shared by all
 * callers.
 */
class ServiceRegistry {

    companion object {

        /**
         * Used only to log failed GIF downloads in both download callbacks.
         */
        private const val TAG = "GIPHY "

        var messageService: MessageSender? = null

        var chatService: ChatService? = null

        var configurationService: ConfigurationService? = null

        /**
         * The JvmName renames keep the generated property accessors from clashing on the JVM with
         * the explicit getContext() function declared below.
         */
        @get:JvmName("contextValue") @set:JvmName("setContextValue")
        var context: Context? = null

        /** The context, as the list adapters ask for it. */
        fun getContext(): Context? = context

        var storage: GifDao? = null

        /**
         * Null when configurationService is unset; otherwise getString is asked with a default of
         * "". Used as the sender of GIF messages and to detect a GIF sent to oneself.
         */
        val username: String?
            get() = configurationService?.getString(
                MessagingService.IDENTITY_USERNAME,
                ""
            )

        /**
         * Creates the GifDao on first read and reuses it afterwards; throws if context is still
         * null at that moment.
         */
        val orCreateStorage: GifDao
            get() {
                if (storage == null) {
                    storage = GifDao(context!!)
                }
                return storage!!
            }

        /**
         * Unlike username, this passes a null default and asserts non-null, so it throws when the
         * service or the stored username is missing.
         */
        private val ownUsername: String
            get() = configurationService!!.getString(
                MessagingService.IDENTITY_USERNAME, null
            )!!

        /**
         * Builds an outgoing CONTACT message to jid, copying text and msgInfo from m when given,
         * otherwise using msg and list serialized to JSON with Jackson. A message to one's own
         * username is marked personal: it is stored and refreshed but never sent.
         */
        fun createContactShareMessage(
            jid: String,
            m: ZangiMessage?,
            list: List<ContactMessageInfo>?,
            msg: String?,
            group: Boolean,
            replyMessage: ZangiMessage?
        ): ZangiMessage {
            val message = ZangiMessage()
            message.to = jid
            message.chat = jid
            message.from = ownUsername
            message.setMsgTypeByInt(ZangiMessage.MessageType.CONTACT.code)
            message.isPersonal = jid == ownUsername
            message.isIncoming = false
            val currentTimeMillis = System.currentTimeMillis()
            message.time = currentTimeMillis
            // The id comes from the clock: time 1234 gives "msgId1234", so two messages made in
            // the same millisecond share an id.
            message.msgId = "msgId$currentTimeMillis"
            message.setGroup(group)
            if (m == null) {
                message.msg = msg ?: ""
                // A null list yields an empty msgInfo rather than the JSON text "null".
                message.msgInfo = if (list != null) {
                    ObjectMapper().writeValueAsString(list)
                } else {
                    ""
                }
            } else {
                message.msg = m.msg
                message.msgInfo = m.msgInfo
            }
            // The reply copy is saved first so its repId can be set on the message before
            // addMessage stores it.
            if (replyMessage != null) {
                val rm = buildReplyCopy(replyMessage)
                ServiceRegistry.chatService?.saveMessage(rm)
                message.repId = rm.repId
                message.replyMessage = rm
            }
            // The message is added first, sent only when not personal, and then refreshed.
            ServiceRegistry.messageService?.addMessage(message)
            if (!message.isPersonal) {
                ServiceRegistry.messageService?.sendMessage(message)
            }
            ServiceRegistry.messageService?.refreshMessage(message)
            return message
        }

        /**
         * Downloads a GIF and records it locally without sending anything; the time taken here
         * becomes the record's gifTime.
         */
        fun downloadGif(giphyResult: GiphyResult) {
            val time = System.currentTimeMillis()
            GifDownloader.download(
                giphyResult.id,
                giphyResult.urlGif,
                GiphyStoreCallback(giphyResult, time)
            )
        }

        private class GiphyStoreCallback(
            private val giphyResult: GiphyResult,
            private val time: Long
        ) : GifDownloader.DownloadCallback {

            override fun onFail(msg: String?) {
                Logger.debug(TAG, "onFail, message: $msg")
            }

            /**
             * A null file ends the flow silently. The thumbnail is fetched only after the GIF
             * succeeds, so both paths are known when the record is written.
             */
            override fun onSuccess(file: File?, w: Int, h: Int) {
                if (file == null) return

                val filePath = file.absolutePath

                GifDownloader.downloadThumb(
                    giphyResult.id,
                    giphyResult.urlThumb,
                    object : GifDownloader.DownloadCallback {
                        override fun onSuccess(thumbFile: File?, tw: Int, th: Int) {
                            // A zero real size falls back to the thumbnail's: realWidth 0 with tw
                            // 200 gives 200, while realWidth 480 gives 480 whatever tw is.
                            val w = if (giphyResult.realWidth.toInt() == 0) tw else giphyResult.realWidth.toInt()
                            val h = if (giphyResult.realHeight.toInt() == 0) th else giphyResult.realHeight.toInt()

                            // An existing record only gets the new gifTime; either way the model
                            // is passed to saveGif.
                            var gif = ServiceRegistry.Companion.orCreateStorage.getById(giphyResult.id)
                            if (gif == null) {
                                gif = GifModel(
                                    giphyResult.id,
                                    time,
                                    w,
                                    h,
                                    filePath,
                                    thumbFile?.absolutePath
                                )
                            } else {
                                gif.gifTime = time
                            }
                            ServiceRegistry.chatService?.saveGif(gif)

                            val imageEvent = FlagHolder()
                            imageEvent.enabled = true
                            EventBus.getDefault().post(imageEvent)
                        }

                        // A thumbnail failure drops the flow: no record is saved and no event is
                        // posted.
                        override fun onFail(p0: String?) {}
                    }
                )
            }
        }

        /**
         * Downloads a GIF and then sends it as a message. The id and time are fixed here, before
         * the download. save decides whether an existing record is refreshed and an event posted.
         */
        fun sendGifWithDownload(
            giphyResult: GiphyResult,
            jid: String,
            group: Boolean,
            save: Boolean,
            replyMessage: ZangiMessage?
        ) {
            val time = System.currentTimeMillis()
            val msgId = "msgId$time"
            GifDownloader.download(
                giphyResult.id,
                giphyResult.urlGif,
                GiphySendCallback(giphyResult, jid, group, msgId, time, replyMessage, save)
            )
        }

        fun markGifFavorite(giphyResult: GiphyResult) {
            // Without a chat service, nothing is deleted, marked or announced.
            if (chatService == null) return

            // No stored model for this GIF: drop its cached files
            if (chatService?.getGifModelById(giphyResult.id) == null) {
                // Passing true also removes the thumbnail. The id is asserted non-null, so a null
                // id throws here.
                deleteGifFiles(giphyResult.id!!, true)
            }

            val imageEvent = FlagHolder()

            // The GIF is marked favorite even when its files were just deleted above.
            ServiceRegistry.chatService?.markFavorite(giphyResult.id)

            imageEvent.enabled = true
            EventBus.getDefault().post(imageEvent)
        }

        private class GiphySendCallback(
            private val giphyResult: GiphyResult,
            private val jid: String,
            private val group: Boolean,
            private val msgId: String,
            private val time: Long,
            private val replyMessage: ZangiMessage?,
            private val save: Boolean
        ) : GifDownloader.DownloadCallback {

            override fun onFail(msg: String?) {
                Logger.debug(TAG, "onFail, message: $msg")
            }

            override fun onSuccess(file: File?, w: Int, h: Int) {
                if (file == null) return

                val filePath = file.absolutePath

                GifDownloader.downloadThumb(
                    giphyResult.id,
                    giphyResult.urlThumb,
                    object : GifDownloader.DownloadCallback {
                        override fun onSuccess(thumbFile: File?, tw: Int, th: Int) {
                            val w = if (giphyResult.realWidth.toInt() == 0) tw else giphyResult.realWidth.toInt()
                            val h = if (giphyResult.realHeight.toInt() == 0) th else giphyResult.realHeight.toInt()

                            // The downloaded path is given as both source and destination.
                            FileUtils.storeGif(
                                ServiceRegistry.context,
                                filePath,
                                filePath
                            )

                            val aspectRatio = FileUtils.calculateAspectRatio(w, h)
                            // The GIF id is used as both fileRemotePath and extra, with "gif" as
                            // ext. The message is personal when jid equals the own username.
                            val gifMessage = ServiceRegistry.Companion.createGifMessage(
                                jid, group,
                                jid == ServiceRegistry.Companion.username,
                                msgId,
                                time,
                                giphyResult.id,
                                aspectRatio,
                                giphyResult.id,
                                "gif"
                            )

                            if (replyMessage != null) {
                                val rm = ServiceRegistry.Companion.buildReplyCopy(replyMessage)
                                ServiceRegistry.chatService?.saveMessage(rm)
                                gifMessage.repId = rm.repId
                                gifMessage.replyMessage = rm
                            }

                            ServiceRegistry.messageService?.addMessage(gifMessage)
                            if (!gifMessage.isPersonal) {
                                ServiceRegistry.messageService?.sendMessage(gifMessage)
                            }
                            ServiceRegistry.messageService?.refreshMessage(gifMessage)

                            // Locking the companion makes the lookup and the save or update a
                            // single step for any caller that locks the same object.
                            synchronized(ServiceRegistry.Companion) {
                                var gif = ServiceRegistry.Companion.orCreateStorage.getById(giphyResult.id)
                                if (gif == null) {
                                    gif = GifModel(
                                        giphyResult.id,
                                        time,
                                        w,
                                        h,
                                        filePath,
                                        thumbFile?.absolutePath
                                    )
                                    ServiceRegistry.chatService?.saveGif(gif)
                                } else if (save) {
                                    gif.gifTime = time
                                    ServiceRegistry.chatService?.updateGif(gif)
                                }
                            }

                            // The refresh event is posted only when saving was requested, even if
                            // a new record was created above.
                            if (save) {
                                val imageEvent = FlagHolder()
                                imageEvent.enabled = true
                                EventBus.getDefault().post(imageEvent)
                            }
                        }

                        override fun onFail(p0: String?) {}
                    }
                )
            }
        }

        /** Deletes the cached GIF file and, when [thumbAndFileDelete] is set, its thumbnail. */
        fun deleteGifFiles(gifId: String, thumbAndFileDelete: Boolean) {
            // Deletes the GIF file when one is found. The thumbnail is deleted only when the flag
            // is set and a thumbnail exists.
            if (FileUtils.getGifFile(gifId) != null) {
                FileUtils.getGifFile(gifId)!!.delete()
            }
            if (FileUtils.getGifThumbFile(gifId) != null && thumbAndFileDelete) {
                FileUtils.getGifThumbFile(gifId)!!.delete()
            }
        }

        /**
         * Builds an outgoing IMAGE message without storing or sending it. A null msgId falls back
         * to "msgId" followed by time; if time is null too, the result is "msgIdnull". from is
         * username, which can be null.
         */
        fun createGifMessage(
            jid: String,
            isGroup: Boolean,
            isPersonal: Boolean,
            msgId: String?,
            time: Long?,
            fileRemotePath: String?,
            aspectRatio: Int,
            extra: String?,
            ext: String?
        ): ZangiMessage {
            val message = ZangiMessage()
            message.msgId = msgId
            if (message.msgId == null) {
                message.msgId = "msgId$time"
            }
            message.to = jid
            message.chat = jid
            message.from = username
            message.isIncoming = false
            message.isGroup = isGroup
            message.setMsgTypeByInt(ZangiMessage.MessageType.IMAGE.code)
            message.fileRemotePath = fileRemotePath
            message.time = time
            message.aspectRatio = aspectRatio
            message.ext = ext
            message.extra = extra
            message.isPersonal = isPersonal
            return message
        }

        /**
         * Makes a detached copy of a replied-to message to embed in a new message. rel keeps the
         * original id; convId 0 and a null chat tie it to no conversation. It is marked delivered
         * and seen.
         */
        private fun buildReplyCopy(m: ZangiMessage): ZangiMessage {
            val rm = ZangiMessage()
            rm.msg = m.msg
            // Adding one millisecond makes the id differ from an id taken from the clock in the
            // same millisecond: at clock 1000 the copy gets "msgId1001".
            rm.msgId = "msgId" + (System.currentTimeMillis() + 1)
            rm.convId = 0
            rm.chat = null
            rm.rel = m.msgId
            rm.msgInfo = m.msgInfo
            rm.replyMessage = m.replyMessage
            rm.aspectRatio = m.aspectRatio
            rm.byteData = m.byteData
            rm.isDelivered = true
            rm.ext = m.ext
            rm.fileDescription = m.fileDescription
            // For GIFs extra keeps the original extra; for other types it takes the file path.
            if (m.isGif) rm.extra = m.extra else rm.extra = m.filePath
            rm.setStatus(MessagingService.STATUS_SEEN)
            rm.filePath = m.filePath
            rm.isEdited = m.isEdited
            rm.imageUrl = m.imageUrl
            rm.fileRemotePath = m.fileRemotePath
            rm.zangiMessageInfo = m.zangiMessageInfo
            rm.zangiFileInfo = m.zangiFileInfo
            rm.time = m.time
            rm.from = m.from
            rm.setMsgTypeByInt(m.msgTypeOrdinal)
            return rm
        }
    }
}
