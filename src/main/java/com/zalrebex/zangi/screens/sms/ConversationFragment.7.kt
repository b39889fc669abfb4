package com.zalrebex.zangi.screens.sms

import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.content.Intent
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.MenuItem
import com.zalrebex.zangi.AvatarManager
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.common.AvatarDefaults
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.events.RegistrationEventType
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs
import com.zalrebex.zangi.core.model.sms.ConversationMember
import com.zalrebex.zangi.core.model.sms.InstantMessage
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.BadgeManager
import com.zalrebex.zangi.core.services.impl.ConnectionService
import com.zalrebex.zangi.core.services.impl.MessageService
import com.zalrebex.zangi.core.services.impl.ProfileNames
import com.zalrebex.zangi.listeners.ConversationListener
import com.zalrebex.zangi.listeners.MessageEventListener
import com.zalrebex.zangi.mediabrowser.GalleryBrowserFragment
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.MessageScreenListener
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.gifs.GiphyPreviewFragment
import com.zalrebex.zangi.screens.sms.gallery.GalleryFragment
import com.zalrebex.zangi.screens.widget.SearchToolbarView
import com.zalrebex.zangi.selection.SelectionListener
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.DimensionUtils
import com.x2one.flow.R

class ConversationFragment : BaseScreenFragment(), FilterableContactsAdapter.ItemSelectionListener, ConversationListener,
    MessageEventListener, SelectionListener.SelectionHandler, GalleryBrowserFragment.ThumbProvider,
    ConversationBottomSheet.BottomSheetListener, ConversationScreen.ConversationScreenDelegate,
    ConversationToolBar.ToolBarListener, ExtendedBar.BarDelegate, ContactsTabFragment.ConversationToolbarListener,
    GiphyPreviewFragment.OnDestroyListener, MessageScreenListener,
    GalleryFragment.GalleryListener, RecordPanel.RecordListener, SearchToolbarView.SearchListener {

    var toolBar: ConversationToolBar? = null
    private var menuItem: MenuItem? = null
    private var countDownTimer: CountDownTimer? = null
    private var animator: ObjectAnimator? = null
    private var bottomSheet: ConversationBottomSheet? = null
    private var draftEnabled: Boolean = false
    private var keyboardState: KeyboardAction? = null
    private var isPaused = false
    private var isSearchMode = false
    private var pendingId: Long? = null
    private var searchToolbar: SearchToolbarView? = null
    private var isFirstLoad = false
    var conversation: SmsConversation? = null
    private var messageService: MessageService? = null
    private var isScrolling = false
    private var hideCallActions = false
    val logTag: String = ""

    private fun setupToolbar(conv: SmsConversation) {
        if (!isAdded) {
            return
        }
        // The isAdded check runs before posting, so the fragment can be detached by the time this
        // block runs.
        activity?.runOnUiThread {
            val zangiGroup = conv.zangiGroup
            // Group data is copied onto the fragment's own conversation, which onStatusChanged
            // matches to conv only by conversation id and which may be a different object.
            this@ConversationFragment.conversation?.zangiGroup = zangiGroup
            this@ConversationFragment.conversation?.displayName = zangiGroup.title
            // extraData mirrors the display name just set, so it ends up holding the group title.
            this@ConversationFragment.conversation?.extraData = this@ConversationFragment.conversation?.displayName
            // For example, 3 active members gives "3 " followed by the lowercase members text.
            toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus.GROUP, zangiGroup.activeMembers.size.toString() + " " + getString(R.string.members_lowercase_text))
            // Kick layout is hidden only when the active members contain this user's own JID with
            // the GROUP_OWNER role, so the result depends on how ConversationMember defines
            // equality; any other role shows it.
            if (conv.zangiGroup.activeMembers.contains(ConversationMember(this@ConversationFragment.getOwnJid(), ConversationMember.MemberRole.GROUP_OWNER))) {
                conversationScreen?.isVisibleKickBottomLayout(false)
            } else {
                conversationScreen?.isVisibleKickBottomLayout(true)
            }
        }
    }

    private fun refreshUi() {
        // A null unread count counts as 0, so the badge and notification are touched only when
        // there is something unread.
        if ((conversation?.unreadCount ?: 0) > 0) {
            BadgeManager.refreshBadge(conversation)
            notificationEngine.cancelNotification(conversation?.conversationJid)
        }
    }

    fun refreshOnlineStatus() {
        // Group chats have no peer online status. messageService must be set before this is
        // called, or the !! throws.
        if (conversation?.hasGroupInfo() == true) return
        messageService!!.requestOnlineStatus(conversation?.conversationJid)
    }

    private fun setConversationJid(newConversationJid: String?) {
        // A null or empty JID only sets the "new chat" title and leaves the bottom sheet and
        // conversation unchanged.
        if (newConversationJid == null || newConversationJid.isNullOrEmpty()) {
            toolBar?.setConversationTitle(getString(R.string.new_chat))
            return
        }
        val conversationType = DimensionUtils.getConversationType(newConversationJid)
        // A group JID not found in storage falls through and is looked up as a phone number.
        if (conversationType == DimensionUtils.ConversationType.GROUP_CONVERSATION) {
            val c = BaseScreenFragment.getInstanceStorage().findConversation(newConversationJid)
            if (c != null) {
                toolBar?.setConversationTitle(c.displayName)
                return
            }
        }
        val number = newConversationJid
        val contact = AvatarManager.findContactByNumber(number)
        if (contact != null) {
            setBottomSheetVisible(false)
            conversation?.displayName = contact.name
            conversation?.setExtId(contact.extId)
            toolBar?.setConversationTitle(contact.name)
        } else {
            setBottomSheetVisible(true)
            // Without a stored E.164 number, the display name is normalized with the default
            // region.
            val e164Number = conversation?.e164Number ?: PhoneNumberUtils.normalize(conversation?.displayName, PhoneNumberUtils.getDefaultRegion(), false)
            val myNumber = AvatarDefaults.currentNumber()
            val request = Engine.getInstance().profileService
                .getProfile(e164Number)
            // A chat with one's own number is titled "You", or "<profile name> (You)" when the
            // profile has a name.
            if (myNumber == e164Number) {
                if (request != null && !TextUtils.isEmpty(request.displayName)) {
                    toolBar?.setConversationTitle(request.displayName + " (" + context!!.getString(R.string.you) + ')')
                } else {
                    toolBar?.setConversationTitle(context!!.getString(R.string.you))
                }
            } else {
                // The fallback name is taken from email first, then display name, then number.
                val toolbarText = ProfileNames.resolveName(request, if (!TextUtils.isEmpty(conversation?.displayEmail))
                    conversation?.displayEmail
                else if (!TextUtils.isEmpty(conversation?.displayName))
                    conversation?.displayName
                else
                    conversation?.displayNumber)
                conversation?.extraData = toolbarText
                toolBar?.setConversationTitle(toolbarText)
            }
        }
    }

    override fun onStatusChanged(smsConversation: SmsConversation, action: String) {
        activity?.runOnUiThread {
            if (conversation == null || smsConversation == null) {
                return@runOnUiThread
            }
            val oldConversation = conversation
            // Only group leave, kick and join actions for the open conversation refresh the
            // toolbar.
            if (oldConversation != null && oldConversation.getConversationId().equals(smsConversation.getConversationId())) {
                if ("com.x2one.flow.GROUP_CHAT_LEAVE_ROOM" == action
                    || "com.x2one.flow.GROUP_CHAT_KICK_USER" == action
                    || "com.x2one.flow.GROUP_CHAT_JOIN_ROOM" == action) {
                    setupToolbar(smsConversation)
                }
            }
        }
    }

    private fun showOnlineStatus(message: InstantMessage) {
        // Status is applied only when there is no conversation or it is not yet loaded. Status 0
        // shows the last visit, 1 shows online, and any other value shows the tap-for-info hint.
        if (conversation == null || !conversation!!.isLoaded) {
            when (message.status) {
                0 -> toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus.LAST_VISIT, message.lastActivity)
                1 -> toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus.ONLINE, -1)
                else -> toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus.TAB_FOR_INFO, -1)
            }
        }
    }

    /**
     * Only 1 means typing; 0, -1 and any other value restore the previous status, which is why
     * onMessageSent passes -1 to clear typing.
     */
    private fun setCountBadge(value: Int) {
        when (value) {
            0 -> toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus.PREV, -1)
            1 -> toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus.TYPING, -1)
            else -> toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus.PREV, -1)
        }
    }

    override fun onMessageSent(message: ZangiMessage) {
        ZangiApplication.getMainHandler().post(Runnable {
            // The fragment can be detached between posting and running, so this is checked again
            // at run time.
            if (!isAdded) return@Runnable
            setCountBadge(-1)
            val chat = message.getChat()
            val currCon = conversation
            // Messages for another chat are not added here; during a video call with chat buttons
            // shown, a broadcast hides the in-call chat for that JID.
            if (chat == currCon?.conversationJid && conversation != null) {
                adapter.addItem(message)
            } else {
                if (CallingFragmentActivity.chatScreenButtonsState && activity != null) {
                    val context = activity
                    context?.sendBroadcast(Intent(AppConstants.showChatInVideoCallAction).putExtra("com.x2one.flow.c_jid", message.getChat()).putExtra("show", false))
                    Logger.d("SHOW_CHAT_IN_VIDEO_CALL  ", "CHATfalse")
                }
            }
        })
    }

    override fun onDeliveryChanged(isDelivered: Boolean, msg: ZangiMessage) {
        // Only a delivered state refreshes the row; false is ignored.
        if (isDelivered) {
            activity?.runOnUiThread {
                refreshMessageItem(msg)
            }
        }
    }

    override fun onMessageRead(message: ZangiMessage) {
        if (activity == null) return
        // The chat is read before posting so the UI block works with the value taken at event
        // time.
        val chat = message.getChat()
        activity?.runOnUiThread {
            if (chat == null) return@runOnUiThread
            if (conversation?.conversationJid.equals(chat)) {
                refreshMessageItem(message)
            }
        }
    }

    override fun onUnreadCountChanged(i: Int) {
        // A self conversation never shows typing.
        if (activity == null || conversation?.isSelfConversation == true) {
            return
        }
        Logger.d("TIMER_TYPING", "TYPING STATUS ======$i")
        val presence = Engine.getInstance().presence
        val presenceModel = presence.getStatus(conversation?.e164Number)
        val isPresenceNull = presenceModel == null
        // The typing badge is updated only when presence has no status for this number.
        if (isPresenceNull) {
            activity?.runOnUiThread {
                setCountBadge(i)
            }
        }
    }

    override fun onMessageReceived(message: InstantMessage) {
        // Kotlin precedence makes this (non-null self conversation) || (no activity).
        if (conversation != null && conversation!!.isSelfConversation || activity == null) return
        // The first incoming message clears the outgoing-SMS flag once and restores the call
        // buttons.
        if (hideCallActions) {
            conversation?.isOutgoingSms(false)
            hideCallActions = false
            updateOutgoingButtons()
        }
        val presence = Engine.getInstance().presence
        val isOnline = presence.getStatus(conversation?.e164Number) != null
        // Both sides are E.164 so the sender matches the conversation number whatever its original
        // formatting.
        if (conversation?.e164Number == PhoneNumberUtils.formatE164(message.from) && !isOnline) {
            activity?.runOnUiThread(Runnable {
                showOnlineStatus(message)
                Logger.d(logTag, "!!!!!isOnline=" + message.status)
            })
        }
    }

    override fun onServiceError(type: ConnectionService.ConnectionEventType, code: Int, msgId: String) {
        activity?.runOnUiThread {
            adapter.updateVideoCompressionItem(msgId, type, code)
        }
    }

    /**
     * Shows the storage-full alert; its negative button opens the internal storage settings.
     */
    override fun onClearHistory() {
        activity?.runOnUiThread {
            val negativeListener = DialogInterface.OnClickListener { dialog, which ->
                val intent = Intent("android.settings.INTERNAL_STORAGE_SETTINGS")
                startActivityForResult(intent, 0)
            }
            DialogUtils.showAlert(context, R.string.titel_zangi, R.string.full_memory_text, R.string.close, R.string.storage_settings_text, null, negativeListener, true)
        }
    }

    fun syncConversation() {
        if (conversation != null && conversation?.conversationJid != null) {
            messageService?.syncConversation(conversation!!.conversationJid)
        }
    }

    override fun onRegistrationEvent(args: ZangiRegistrationEventArgs?) {
        if (args == null) {
            Logger.e(logTag, "Invalid event args")
            return
        }
        Logger.d(logTag, "ScreenChat Signal Receive " + args.eventType + "!!!!!!!!!!")
        when (args.eventType) {
            // Any failed or in-progress registration state marks the toolbar as disconnected.
            RegistrationEventType.UNREGISTRATION_OK,
            RegistrationEventType.REGISTRATION_INPROGRESS,
            RegistrationEventType.UNREGISTRATION_INPROGRESS,
            RegistrationEventType.UNREGISTRATION_NOK,
            RegistrationEventType.CONNECTION_NOK,
            RegistrationEventType.REGISTRATION_NOK -> {
                ZangiApplication.getMainHandler().post {
                    Logger.d("ConversationToolBar", "connectionStatusChanged -> REGISTRATION_NOK")
                    toolBar?.connectionStatusChanged(false)
                }
            }
            RegistrationEventType.REGISTRATION_OK -> {
                ZangiApplication.getMainHandler().post {
                    Logger.d("ConversationView", "connectionStatusChanged -> REGISTRATION_OK")
                    // After reconnecting, the conversation is synced before online status is
                    // requested again.
                    toolBar?.connectionStatusChanged(true)
                    syncConversation()
                    refreshOnlineStatus()
                }
            }
            else -> {
            }
        }
    }

    override fun onMessageDeleted(message: ZangiMessage) {
        activity?.runOnUiThread {
            // Cached width and smiley entries for the deleted id are dropped so the updated row is
            // measured afresh.
            adapter.dynamicWidthMap?.remove(message.msgId);
            adapter.smiliesMap?.remove(message.msgId);
            adapter.updateItem(message)
            adapter.notifyDataSetChanged()
        }
    }

    override fun onContactRemoved(msgId: String) {
        // getMessage may return null for an unknown id, and that null is passed to the task as it
        // is.
        MessageUpdateTask(this).executeOnExecutor(ZangiApplication.getMainExecutor(), messageService?.getMessage(msgId))
    }

    /**
     * Codes do not follow declaration order: INFO_BUTTON is 2 but is declared after FORWARD_BUTTON
     * (3), so use code rather than ordinal when mapping actions.
     */
    enum class MessageAction(val code: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5)
    }

    enum class MenuId {
        CALL_MENU_ID, ADD_CONTACT_MENU_ID, SEARCH_MENU_ID, SHARED_MEDIA_MENU_ID, ARROW_UP_MENU_ID, ARROW_DOWN_MENU_ID
    }

    enum class KeyboardAction {
        OPEN_KEYBOARD, OPEN_EMOTIONS, CLOSE
    }

    private enum class InputPanel {
        EMOTIONS, GALLERY, CAMERA, LOCATION, CONTACT, FILE_TRANSFER, VOICE_RECORD, KEYBOARD, HIDE_ALL
    }

    private enum class BottomSheetAction {
        NONE, SHOW, HIDE, DO_NOTHING, OPEN_KEYBOARD
    }
}
