/*
 * Connects messaging-service callbacks to a conversation screen, and routes the screen's requests
 * to the storage and messaging services. Every event reaches the screen through a weak reference,
 * so events are dropped when no screen is attached or the screen has been collected. Several
 * events first check ConversationManager's current conversation, so only the open chat reacts to
 * them. The receive and fail events also set the contact-list-open flag while a call is active.
 * Requests such as creating or sending messages, loading pages and saving drafts are passed
 * straight to the storage service, the messaging service or the Engine's messageService, so `view`
 * must be set before the screen can see any event.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.content.Intent
import android.text.TextUtils

import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.common.EventCenter
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs
import com.zalrebex.zangi.core.model.sms.InstantMessage
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.ConversationMember
import com.zalrebex.zangi.core.services.impl.ConnectionService
import com.zalrebex.zangi.core.services.impl.MessageService
import com.zalrebex.zangi.screens.cache.AvatarCache

import java.lang.ref.WeakReference

class ConversationPresenter : MessageService {

    /**
     * Held weakly so the presenter does not keep a screen alive. Each callback reads it with get()
     * and drops the event without notice when it is unset or has been cleared.
     */
    var view: WeakReference<MessageScreenListener>? = null

    val TAG = "ConversationPresenter"

    override fun requestAvatar(key: String?) {
        ZangiEngine.getInstance().avatarService.requestAvatar(key)
    }

    override fun avatarLoaded(key: String?) {
        view?.get()?.onAvatarLoaded(key)
    }

    override fun updateConversationWithMessage(message: ZangiMessage?) {
        if (message != null) {
            view?.get()?.onMessageUpdated(message, message.chat)
        } else {
            Logger.w(TAG, "updateConversationWithMessage -> message is null")
        }
    }

    override fun messageIdChanged(jid: String?, msgId1: String, msgId2: String) {
        view?.get()?.onMessageIdChanged(jid, msgId1, msgId2)
    }

    override fun messageRemoved(msgId: String) {
        view?.get()?.onMessageRemoved(msgId)
    }

    override fun messageDeleted(message: ZangiMessage) {
        view?.get()?.onMessageDeleted(message)
    }

    override fun messageFailed(message: ZangiMessage) {
        // Only the screen of the open conversation is told about the failure. The active-call
        // check below runs whichever chat the failed message belongs to.
        if (ConversationManager.getCurrentConversation()?.conversationJid == message.chat) {
            view?.get()?.onMessageFailed(message)
        }

        // While a call is active, this sets ConversationManager's contact-list-open flag to true.
        if (Engine.getInstance().zangiMediaRoutingService.isCallActive()) {
            ConversationManager.setContactListOpen(true)
        }
    }

    override fun registrationEvent(args: ZangiRegistrationEventArgs?) {
        view?.get()?.onRegistrationEvent(args)
    }

    override fun messageStateChanged(state: ConnectionService.ConnectionEventType, i: Int, msgId: String) {
        // A state change reaches the view as a service error; the state, the int and the message
        // id are passed through unchanged.
        view?.get()?.onServiceError(state, i, msgId)
    }

    override fun historyCleared() {
        view?.get()?.onClearHistory()
    }

    override fun conversationChanged(conversation: SmsConversation, action: String) {
        view?.get()?.onStatusChanged(conversation, action)
    }

    override fun onlineStatusChanged(onlineStatus: InstantMessage) {
        view?.get()?.onOnlineStatusReceived(onlineStatus)
    }

    override fun unreadCountChanged(unreadCount: Int) {
        view?.get()?.onUnreadCountChanged(unreadCount)
    }

    override fun messageRead(message: ZangiMessage) {
        view?.get()?.onMessageRead(message)
    }

    override fun deliveryChanged(success: Boolean, message: ZangiMessage) {
        view?.get()?.onDeliveryChanged(success, message)
    }

    override fun messageReceived(message: ZangiMessage?) {
        if (message != null) {
            Logger.d(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!messageRecived=" + message.msgId)
        } else {
            Logger.w(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!messageRecived = is Null")
        }

        // A null message stops here after logging, so no sound plays and no call-state update
        // happens.
        message ?: return

        val conversation = ConversationManager.getCurrentConversation()
        // The message is shown only when a conversation is open, is not a new chat, and its jid
        // matches the message chat. Every other case is treated as not opened.
        if (conversation != null && !conversation.isNewChat && conversation.conversationJid == message.chat) {
            Logger.d(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!messageRecived conversation dont know =" + message.msgId)
            view?.get()?.onMessageReceived(message)
        } else {
            Logger.d(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!messageRecived conversation not opened=" + message.msgId)
            // A sound plays only for messages that are not shown, and only when the chat sound
            // setting is on. The setting counts as off when it is missing.
            if (configStorage().getBoolean(AppConstants.chatSettingsSoundKey, false)) {
                soundService().playMessageSound()
            }
        }

        if (Engine.getInstance().zangiMediaRoutingService.isCallActive()) {
            ConversationManager.setContactListOpen(true)
        }
    }

    override fun sendMessagesSeen(jid: String) {
        // Seen receipts are sent only for jids that ConversationManager allows. Other jids are
        // ignored and nothing is logged.
        if (ConversationManager.isAllowedJid(jid)) {
            messagingService().sendMessagesSeen(jid, false)
            Logger.d(TAG, "sendMessagesSeen")
        }
    }

    override fun sendReadStatus(sendRead: Boolean, to: String?) {
        messagingService().sendReadStatus(sendRead, to)
    }

    override fun createLocationMessage(location: String, isNeedSubmit: Boolean, msg: String, replayMessage: ZangiMessage?): ZangiMessage? {
        return messagingService().createLocationMessage(location, isNeedSubmit, msg, replayMessage)
    }

    override fun createImageMessage(imagePath: String?, compType: String?, to: String?,
                             isNeedSubmit: Boolean, ids: Map<String, Int>?,
                             replay: ZangiMessage?, send_geo_location_message: Boolean):
        ZangiMessage? {
        return messagingService().createImageMessage(imagePath, compType, to, isNeedSubmit, ids, replay, send_geo_location_message)
    }

    override fun getConversationByNumber(number: String): SmsConversation? {
        return storageService().getConversationByNumber(number)
    }

    override fun setIncompleteText(conversation: SmsConversation?, text: CharSequence?, callback: ((String) -> Unit)?) {
        // Stored on the background executor; the callback is posted to the main thread
        ZangiApplication.getMainExecutor().execute {
            // A null conversation or an empty jid skips everything, because both the stored draft
            // and the event are keyed by the conversation.
            if (conversation != null && !TextUtils.isEmpty(conversation.conversationJid)) {
                // Null text becomes an empty string, so passing null clears a stored draft.
                val newText = text?.toString() ?: ""

                // An unchanged draft causes no write, no callback and no event. For example,
                // saving "hi" over "hi" does nothing.
                if (!TextUtils.equals(conversation.incompleteText, newText)) {
                    conversation.incompleteText = newText
                    Logger.i(
                        TAG,
                        "__setIncompleteText__  SET  jid = " + conversation.conversationJid + " setIncompleteText = " + newText
                    )

                    // The draft is persisted by conversation id. The in-memory field was already
                    // updated on the line above.
                    storageService().updateIncompleteText(conversation.conversationId, newText)

                    ZangiApplication.getMainHandler().post {
                        callback?.invoke(conversation.conversationJid)
                    }

                    // Listeners of CONVERSATION_CHANGED read the changed jid from this extra key.
                    val intent = Intent()
                    intent.putExtra("com.x2one.flow.c_jid", conversation.conversationJid)

                    EventCenter.sendEvent(EventCenter.EventName.CONVERSATION_CHANGED, intent)
                }
            }
        }
    }

    override fun getMessages(jid: String?, rowIndex: Int, pageSize: Int, timestamp: Long?): List<ZangiMessage>? {
        // A null jid returns null rather than an empty list, so callers must handle both.
        if (jid == null) return null
        // Without a timestamp, the page is read starting at rowIndex. With a timestamp, the page
        // is taken only from messages before that time.
        return if (timestamp == null) {
            storageService().getMessages(jid, rowIndex, pageSize)
        } else {
            storageService().getMessagesBefore(jid, rowIndex, pageSize, timestamp)
        }
    }

    override fun getMessagesCount(to: String?): Int {
        // A null recipient counts as zero without querying the message service.
        if (to == null) return 0
        return Engine.getInstance().messageService.getMessagesCount(to)
    }

    override fun getCurrentConversation(): SmsConversation? {
        return ConversationManager.getCurrentConversation()
    }

    override fun groupMembersChanged(jid: String, groupChatMember: List<ConversationMember>) {
        // Events for other jids are ignored. The current conversation's group info gets the new
        // members before the screen is notified, so the screen redraws from the updated list.
        if (ConversationManager.getCurrentJid() == jid) {
            getCurrentConversation()?.groupInfo?.setMembers(groupChatMember)
            view?.get()?.onGroupMembersChanged()
        }
    }

    override fun messageResent(message: ZangiMessage) {
        view?.get()?.onMessageResent(message)
    }

    override fun getLastMessage(to: String?): ZangiMessage? {
        return Engine.getInstance().messageService.getLastMessage(to)
    }

    override fun updateConversation(currentConversation: SmsConversation?) {
        Engine.getInstance().messageService.updateConversation(currentConversation)
    }

    override fun sendImageMessage(message: ZangiMessage, phone: String?, context: Context, replyMessage: ZangiMessage?) {
        val cache: AvatarCache = AvatarCache.getInstance()
        // The thumbnail cached for this phone moves onto the message and is removed from the
        // cache, so it is used only once. A null phone skips this step.
        if (phone != null) {
            message.cachedThumb = cache.getThumb(phone)
            cache.remove(phone)
        }

        messagingService().sendImageMessage(message, replyMessage)
    }

    override fun sendLocationMessage(message: ZangiMessage, replayMessage: ZangiMessage?) {
        messagingService().sendLocationMessage(message, replayMessage)
    }

    override fun sendMessageByKey(key: String, active: Boolean, replayMessage: ZangiMessage?) {
        messagingService().sendMessageByKey(key, active, replayMessage)
    }
}
