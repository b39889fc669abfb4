package com.zalrebex.zangi.screens.sms

import android.animation.ObjectAnimator
import android.content.Intent
import android.content.res.Resources
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.support.design.widget.AppBarLayout
import android.view.MenuItem
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.interfaces.ConversationListenerA
import com.zalrebex.zangi.interfaces.ConversationListenerB
import com.zalrebex.zangi.interfaces.SelectionPresenter
import com.zalrebex.zangi.core.common.AvatarDefaults
import com.zalrebex.zangi.core.common.EventCenter
import com.zalrebex.zangi.core.common.GalleryItem
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.enums.ConversationType
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ConnectionService
import com.zalrebex.zangi.core.services.impl.MessageService
import com.zalrebex.zangi.mediabrowser.GalleryBrowserFragment
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.MessageScreenListener
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.gifs.GiphyPreviewFragment
import com.zalrebex.zangi.screens.sms.gallery.GalleryFragment
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry
import com.zalrebex.zangi.screens.widget.SearchToolbarView
import com.zalrebex.zangi.selection.SelectionListener
import com.zalrebex.zangi.utils.ConversationUtils
import com.x2one.flow.R
import java.io.File
import java.util.ArrayList
import java.util.Arrays
import java.util.HashMap

/**
 * The conversation screen; it sends text, media, location, file and edit messages for the current
 * conversation.
 */
class ConversationFragment : BaseScreenFragment(), FilterableContactsAdapter.ItemSelectionListener, 
        ConversationListenerA, ConversationListenerB,
        SelectionListener.ItemCallback, GalleryBrowserFragment.ThumbProvider,
        ConversationBottomSheet.BottomSheetListener, ConversationScreen.ConversationScreenDelegate,
        ConversationToolBar.ToolBarListener, ExtendedBar.BarDelegate, ContactsTabFragment.ConversationToolbarListener,
        GiphyPreviewFragment.OnDestroyListener, MessageScreenListener, GalleryFragment.GalleryListener,
        VoiceRecordFragment.VoiceListener, SearchToolbarView.SearchListener {
    interface BooleanCallback {
        fun callback(result: Boolean)
    }


    private val logTag = ConversationFragment::class.java.canonicalName

    /**
     * Density comes from the system Resources, so it can be read before the fragment is attached.
     */
    private val density: Float = Resources.getSystem().displayMetrics.density

    private var contactsPresenter: SelectionPresenter? = null

    private var hideCallActions: Boolean = false

    private var hasPendingAction: Boolean = false
    private var isKeyboardOpen = false

    private var isBlocked: Boolean = false
    private var isRtl: Boolean = false
    private var isSearchMode: Boolean = false

    var conversation: SmsConversation? = null
        private set

    private var messageService: MessageService? = null

    private lateinit var bottomSheet: ConversationBottomSheet

    private lateinit var conversationAdapter: ConversationAdapter

    private var appBarLayout: AppBarLayout? = null

    private var countDownTimer: CountDownTimer? = null

    private var animator: ObjectAnimator? = null

    enum class KeyboardAction {
        OPEN_KEYBOARD, OPEN_EMOTIONS, CLOSE
    }

    override fun setSearchVisible(visible: Boolean) {
        isKeyboardOpen = visible
    }

    private fun sendTypedMessage() {
        val text = bottomSheet.messageInput?.text?.toString() ?: ""
        // This trims every character at or below space, control characters included, so text that
        // is only blanks sends nothing.
        val message = text.trim { it <= ' ' }
        if (message.isEmpty()) return

        Logger.d(logTag, "!!!!! sendMessage XMPP_MESSAGES_SAVED")
        // This throws if conversation is null; only empty text is filtered out above.
        messageService?.sendTextMessage(conversation!!
                .conversationJid, message, conversation!!.displayEmail, conversation!!.hasGroupInfo,
                buildMessageInfo(message), bottomSheet.mReplyMessage, hideCallActions)
        bottomSheet.setText("")
        bottomSheet.messageInput!!.tag = ""
    }

    private fun sendSelectedGalleryItems() {
        if (contactsPresenter != null && contactsPresenter!!.selectedCount() > 0) {
            // The selection is copied here because it is cleared right after submit, before the
            // background task has necessarily run.
            val items = ArrayList((contactsPresenter!!.selectedItems() as Collection<GalleryItem>?)!!)
            ZangiApplication.mainExecutor.submit(Runnable {
                // The conversation is checked again on the executor thread, since the task runs
                // later than the selection.
                if (conversation == null) return@Runnable
                loop@ for (o in items) {
                    // Items whose type is null are skipped rather than failing the whole batch.
                    when (o.type ?: continue@loop) {
                        ConversationType.PHOTO_ENTRY -> {
                            o as PhotoEntry
                            val message = ConnectionService.createPhotoMessage(conversation!!.conversationJid,
                                    AvatarDefaults.createId(), o.path, "", conversation!!
                                    .hasGroupInfo)
                            messageService?.sendMediaMessage(message, o.path, context!!, bottomSheet.mReplyMessage)
                        }
                        ConversationType.VIDEO_ENTRY -> {
                            o as VideoEntry
                            val file = File(o.path)
                            val size = file.length()
                            // 300 MiB, which is 314,572,800 bytes; it still fits in an Int, and
                            // the comparison is done as a Long against File.length().
                            val maxFileLength = 300 * 1024 * 1024
                            // Oversized videos are skipped with a notice posted to the UI thread,
                            // and the loop goes on with the remaining items.
                            if (size >= maxFileLength.toLong()) {
                                activity?.runOnUiThread {
                                    showInfoMessage(getString(R.string.file_size_is_too_big))
                                }
                                continue@loop
                            }
                            val message = ConnectionService.createVideoMessage(conversation!!.conversationJid,
                                    AvatarDefaults.createId(), o.path, "", conversation!!
                                    .hasGroupInfo)
                            message.galleryVideoId = o.videoId
                            messageService?.sendMediaMessage(message, o.path, context!!, bottomSheet.mReplyMessage)
                        }
                        else -> {
                        }
                    }
                }
            })
            contactsPresenter?.clearSelection()
        } else {
            handleSheetAction(0, null, "", 0, "", "", 0.0, 0.0)
        }
        bottomSheet.deleteReplyView()
    }

    private fun buildMessageInfo(message: String): Map<String, Int> {
        val isJustEmoji = StringBuilder()
        val hasSmile = ConversationUtils.containsSmiles(message, isJustEmoji)
        val map = HashMap<String, Int>()
        if (hasSmile) {
            // hasSmile is always 1 or 0, while hasLink stays -1, the same value editMessage writes
            // when it resets info.
            map["hasSmile"] = 1
        } else {
            map["hasSmile"] = 0
        }
        map["hasLink"] = -1
        return map
    }

    private fun sendExistingMessage(message: ZangiMessage?) {
        // Nothing is sent without both a conversation and a message.
        if (conversation == null || message == null) return
        messageService?.sendMediaMessage(message, null, context!!, bottomSheet.mReplyMessage)
    }

    /**
     * Message Action Listeners
     */

    fun sendLocation(longitude: Double, latitude: Double) {
        // Coordinates are packed longitude first, so longitude 44.5 and latitude 40.1 give
        // "44.5*40.1".
        val message = messageService?.sendLocationMessage("$longitude*$latitude", conversation!!.hasGroupInfo, "", ConversationManager.pendingMessage)
        // The pending message is used once and then cleared so it does not carry over to the next
        // send.
        ConversationManager.pendingMessage = null
        conversationAdapter.addItem(message)
    }

    private fun sendFileMessage(path: String, size: Int, msgKey: String?) {
        // A size of zero or less sends nothing.
        if (size <= 0) return
        if (conversation == null) return
        val message = ZangiMessage()
        message.to = conversation!!.conversationJid
        message.chat = conversation!!.conversationJid
        message.isIncoming = false
        message.isGroup = conversation!!.hasGroupInfo
        message.filePath = path
        val time = System.currentTimeMillis()
        message.time = time
        message.msg = size.toString() + ""
        val byteData = settingsService.generateBytes(50)
        // The same 50 bytes are kept raw and as text, for example "[12, -3, ...]".
        val info = Arrays.toString(byteData)
        message.setByteData(byteData)
        message.msgInfo = info
        // The id is "msgId" followed by msgKey, or by the send time in milliseconds when msgKey is
        // null.
        message.msgId = "msgId" + (msgKey ?: time)
        message.setMsgTypeByInt(4)
        messageService?.sendMessage(message, bottomSheet.mReplyMessage)
        // Posted to the main looper so the view change runs on the UI thread whichever thread
        // calls this.
        Handler(Looper.getMainLooper()).post { bottomSheet.deleteReplyView() }
    }

    private fun saveDraftKey(draftKey: String) {
        if (conversation == null) return
        // The same pending message is used once and then cleared here too.
        messageService?.sendKeyedMessage(draftKey, conversation!!.hasGroupInfo, ConversationManager.pendingMessage)
        ConversationManager.pendingMessage = null
        bottomSheet.deleteReplyView()
    }

    private fun editMessage(item: ZangiMessage?, text: String) {
        val message = text.trim { it <= ' ' }
        bottomSheet.setEditedMessage(null)
        // The untrimmed text is compared, so text that is unchanged ends the edit without storing
        // or sending anything.
        if (text == item!!.msg) {
            conversationAdapter.finishEdit()
            return
        }
        item.msg = text
        item.isEdited = true
        val info = item.zangiMessageInfo
        // -1 clears the cached measurements and smile and link flags so they are worked out again
        // for the new text.
        info.setWidth(-1f)
        info.setlWidth(-1f)
        info.setHasSmile(-1)
        info.setHasLink(-1)
        contactsService2().updateMessageInfo(info)
        item.imageUrl = null
        item.extra = null
        contactsService2().removeMessageExtra(item.msgId)
        conversationAdapter.updateItem(item)
        conversationAdapter.notifyDataSetChanged()
        contactsService2().updateMessage(item)
        val info1 = ZangiMessage()
        info1.to = conversation!!.conversationJid
        info1.chat = conversation!!.conversationJid
        info1.from = currentJid
        info1.isIncoming = false
        info1.isGroup = conversation!!.hasGroupInfo
        info1.msg = text
        info1.setMsgTypeByInt(22)
        info1.msgInfo = ""
        info1.rel = item.msgId
        // The edit record gets a new id from the current time but keeps the edited message's time,
        // and it points at the original through rel.
        info1.msgId = "msgId" + System.currentTimeMillis().toString()
        info1.time = item.time
        info1.convId = item.convId
        info1.isPersonal = conversation!!.conversationJid == currentJid
        info1.imageUrl = null
        refreshMessageWidth(item)
        groupService.storeMessage(info1)
        // In a self conversation the edit is only stored locally and never sent.
        if (!info1.isPersonal) {
            groupService.sendMessage(info1)
        }
        conversationAdapter.finishEdit()
        val lastMsg = contactsService2().getLastMessage(conversation!!.conversationJid)
        // The conversation list is notified only when the edited message is also the latest one in
        // the chat.
        if (lastMsg.id == item.id) {
            onMessageUpdated(item, item.chat)
            val data = Intent()
            data.putExtra("com.x2one.flow.c_jid", conversation!!.conversationJid)
            EventCenter.postEvent(EventCenter.EventName.CONVERSATION_CHANGED, data)
        }
    }

    /**
     * Menu Ids
     */
    enum class MenuId {
        CALL_MENU_ID, ADD_CONTACT_MENU_ID, SEARCH_MENU_ID, SHARED_MEDIA_MENU_ID, ARROW_UP_MENU_ID, ARROW_DOWN_MENU_ID
    }

    private var searchMenuItem: MenuItem? = null

    /**
     * Send Action View
     */
    private enum class AttachmentType {
        EMOTIONS, GALLERY, CAMERA, LOCATION, CONTACT, FILE_TRANSFER, VOICE_RECORD, KEYBOARD, HIDE_ALL
    }

    private enum class ViewAction {
        NONE, SHOW, HIDE, DO_NOTHING, OPEN_KEYBOARD
    }

    enum class MessageAction constructor(val code: Int) {
        COPY_BUTTON(1), FORWARD_BUTTON(3), INFO_BUTTON(2), DELETE_BUTTON(4), REPLY_BUTTON(5)
    }

    // Search menu item is hidden for blocked, group and self conversations
    private fun setScrolledToEnd(isShowCount: Boolean) {
        if (searchMenuItem != null) {
            if (!isBlocked) {
                // Group and self conversations hide the item whatever isShowCount says.
                if (conversation != null && conversation!!.hasGroupInfo || conversation != null && conversation!!.isSelfConversation) {
                    if (searchMenuItem != null) {
                        searchMenuItem!!.isVisible = false
                    }
                    return
                }
                if (searchMenuItem != null) {
                    searchMenuItem!!.isVisible = isShowCount
                }
            } else {
                if (searchMenuItem != null) {
                    searchMenuItem!!.isVisible = false
                }
            }
        }
    }

    private fun refreshMessageWidth(message: ZangiMessage) {
        ZangiApplication.mainExecutor.submit(Runnable {
            // Dropping the cached width makes the adapter measure this message again; this throws
            // if the map is null.
            conversationAdapter.dynamicWidthMap!!.remove(message.msgId)
            onMessageDeleted2(message)
        })
    }
}
