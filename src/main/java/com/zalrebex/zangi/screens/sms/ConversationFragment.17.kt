package com.zalrebex.zangi.screens.sms

import android.animation.ObjectAnimator
import android.text.TextUtils
import android.view.View
import android.widget.BaseAdapter
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.AvatarManager
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiMainApplication
import com.zalrebex.zangi.adapter.BottomSheetAdapter
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.common.AvatarDefaults
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.enums.InputState
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentGroup
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.NumberLookupCallback
import com.zalrebex.zangi.core.services.impl.MessageService
import com.zalrebex.zangi.core.services.impl.ProfileNames
import com.zalrebex.zangi.core.util.GiphyResult
import com.zalrebex.zangi.interfaces.ConversationListener
import com.zalrebex.zangi.interfaces.ItemClickListener
import com.zalrebex.zangi.interfaces.MessageClickHandler
import com.zalrebex.zangi.launcher.ActivityLauncher
import com.zalrebex.zangi.mediabrowser.MediaBrowserScreen
import com.zalrebex.zangi.messages.MessageListController
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationMenuState
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.ScreenCallbacks
import com.zalrebex.zangi.screens.contacts.ActionBottomSheet
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.gifs.GifsScreen
import com.zalrebex.zangi.screens.sms.gallery.GalleryScreen
import com.zalrebex.zangi.screens.widget.WidgetPanel
import com.x2one.flow.R
import java.util.ArrayList
import java.util.Timer

/**
 * Part of the conversation screen's logic: the contact and message actions,
 * the bottom sheet of message options, and the message list loading.
 */
class ConversationFragment : BaseScreenFragment(),
        FilterableContactsAdapter.ItemSelectionListener,
        ConversationListener,
        MessageClickHandler,
        MessageListController.Listener,
        MediaBrowserScreen.Listener,
        ConversationBottomSheet.Listener,
        ConversationScreen.Delegate,
        ConversationToolBar.Listener,
        ExtendedBar.Listener,
        ContactsTabFragment.ContactsFilter,
        GifsScreen.Listener,
        ScreenCallbacks,
        GalleryScreen.Listener,
        ConversationHelper.Listener,
        WidgetPanel.Listener {

    private var animator: ObjectAnimator? = null

    private var conversation: SmsConversation? = null
    private var hideCallActions = false
    private var isHidden = false
    private var isCalledAddSearchView = false
    private var lastMessageId: Long? = null
    private var isGroupConversation = false
    private var isRtl = false

    private var recordState: ConversationMenuState.MenuState? = null

    private var refreshTimer: Timer? = null

    private var contactsFragment: ContactsTabFragment? = null
    private var isGroupLoading = false

    private var bottomSheetShown = false

    private lateinit var conversationAdapter: ConversationAdapter
    private var conversationList: MessageListController? = null

    private var messageService: MessageService? = null

    private val delayedRunnable: Runnable

    private fun removeContactsFragment() {
        if (contactsFragment == null) {
            return
        }

        // The tag lookup replaces the held reference, so the instance removed is the one the
        // fragment manager currently holds under the contacts tab tag.
        contactsFragment =
                fragmentManager?.findFragmentByTag(BaseScreenFragment.ScreenTab.TAB_CONTACTS.toString()) as ContactsTabFragment?

        activity?.supportFragmentManager?.beginTransaction()?.remove(contactsFragment)?.commitAllowingStateLoss()

        // The filter is cleared before the reference is dropped, so the removed fragment no longer
        // points back at this screen.
        contactsFragment?.setContactsFilter(null)
        contactsFragment = null

        // The number lookup runs only for one-to-one conversations, on the app main executor.
        if (!isGroupConversation) {
            ProfileNames.NumberLookupTask(conversation?.e164Number, object : NumberLookupCallback {
                override fun onResult(
                        displayName: String?,
                        publicText: String?,
                        zangiContact: ZangiContact?,
                        isMobile: Boolean
                ) {

                }
            }).executeOnExecutor(ZangiApplication.getAppMainExecutor())
        }
    }

    private fun setupAdapter() {
        // This call must come first, because it supplies the conversationList that the adapter is
        // built with and later attached to.
        addConversationListFragment()
        conversationAdapter = ConversationAdapter(activity, activity, conversationList)
        conversationAdapter.delegate = ConversationMessageListener(this)
        conversationAdapter.setSearchBy(InputState.NONE)
        conversationAdapter.setMessageClickHandler(this)
        conversationList?.setAdapter(conversationAdapter)
    }

    private fun notifyBase(msg: String) {
        super.notifyScreen(msg)
    }

    private fun loadMessages() {
        // Messages load only once per conversation, while isLoaded is false, and they are appended
        // to the adapter.
        if (conversation != null && !conversation?.isLoaded!!) {
            showMessages(fetchMessages(), true)
        }
    }

    private fun fetchMessages(): List<ZangiMessage>? {
        // Without a message service the unread count is 0, which becomes a 50-message request. The
        // safe call on messageService then returns null, so nothing is shown.
        var unreadMessagesCount =
                if (messageService != null) messageService!!.getUnreadCount(conversation?.conversationJid) else 0


        conversationAdapter.setUnreadMessagesCount(unreadMessagesCount)

        // load at least 50 messages, and a few more than the unread ones when there are many
        unreadMessagesCount = when {
            // Worked numbers: 120 unread loads 123, 10 unread loads 50, exactly 50 loads 50. The
            // adapter has already received the raw unread count, before this adjustment.
            unreadMessagesCount > 50 -> unreadMessagesCount + 3
            unreadMessagesCount < 50 -> 50
            else -> unreadMessagesCount
        }


        if (!isHidden) {
            isHidden = true
        }

        return messageService?.getMessages(conversation?.conversationJid, unreadMessagesCount, 0, lastMessageId)
    }

    private fun showMessages(messages: List<ZangiMessage>?, append: Boolean) {
        // A null result changes nothing. An empty list still reaches setItems but leaves the
        // not-stored info view visible.
        if (messages != null) {
            if (messages.isNotEmpty()) {
                hideNotStoredInfoView()
            }

            // setItems is skipped when the fragment is detached, even though the info view may
            // already have been hidden.
            if (!isAdded) return
            conversationAdapter.setItems(messages, append)
        }
    }

    fun openContactInfo(contactNumber: String, email: String) {
        // Contacts are matched first by the plus-prefixed number, then by the same digits without
        // the plus.
        val number = PhoneNumberUtils.getNumberWithPlus(contactNumber)
        var contact: ZangiContact? = chatService.findContact(number)
        if (contact == null) {
            val n = number.replace("+", "")
            contact = AvatarManager.findContactByNumber(n)
        }
        var recentGroup: RecentGroup? = null
        val recentGroups = recentService.getRecentGroups(false)
        // An existing recent group keeps its last-updated time and only gets its number and email
        // refreshed. A new group is stamped with the current time.
        for (rg in recentGroups) {
            if (rg.getNumber() == number) {
                recentGroup = rg
                recentGroup.setNumber(number)
                recentGroup.setEmail(email)
                break
            }
        }
        if (recentGroup == null) {
            recentGroup = RecentGroup()
            recentGroup.setNumber(number)
            recentGroup.setLastUpdated(System.currentTimeMillis())
            recentGroup.setEmail(email)
        }
        AvatarManager.setSelectedContact(contact)
        AvatarManager.setRecentGroup(recentGroup)
        AbstractZangiActivity.startContactInfoACtivity(ZangiMainApplication.getContext(), false)
    }

    override fun onMenuItemsReceived(items: List<Int>?, obj: Any?) {
        // While call actions are hidden, long-press menus are ignored completely and the input is
        // not focused.
        if (!hideCallActions) {
            focusMessageInput2()
            showMessageActions(items, obj)
        }
    }

    private fun showMessageActions(itemIds: List<Int>?, dataObject: Any?) {
        if (itemIds == null) {
            return
        }

        // Message options are blocked while any menu state other than NONE is active. The identity
        // comparison works because enum constants are singletons.
        if (recordState !== ConversationMenuState.MenuState.NONE) {
            return
        }

        // This flag stops a second sheet opening over one that is already showing. It is set after
        // show() and cleared only by the dismiss listener below.
        if (bottomSheetShown) {
            return
        }

        if (dataObject == null) {
            return
        }

        val isMessage = dataObject is ZangiMessage
        // A GiphyResult is treated as a gif only when the object is not a ZangiMessage. Each
        // action checks one of these two flags before casting.
        val isGiphy = !isMessage && dataObject is GiphyResult

        val items = ArrayList<BottomSheetAdapter.Item>()
        // Only ids matched below get a sheet row, and callback and call-out rows also depend on
        // their feature flags. Any other id is dropped silently, so items can be shorter than
        // itemIds.
        for (i1 in itemIds) {
            when (i1) {
                R.string.message_from_message -> items.add(BottomSheetAdapter.Item(R.drawable.ic_action_chat, i1))
                R.string.add_contact -> items.add(BottomSheetAdapter.Item(R.drawable.ic_action_contact, i1))
                R.string.call_from_message -> items.add(BottomSheetAdapter.Item(R.drawable.ic_action_call, i1))
                R.string.call_back_from_message -> if (AppConstants.isCallBackEnabled) {
                    items.add(BottomSheetAdapter.Item(R.drawable.ic_action_callback, i1))
                }
                R.string.edit -> items.add(BottomSheetAdapter.Item(R.drawable.ic_action_edit, i1))
                R.string.reply -> items.add(BottomSheetAdapter.Item(R.drawable.ic_action_reply, i1))
                R.string.video_call -> items.add(BottomSheetAdapter.Item(R.drawable.ic_action_video, i1))
                R.string.msg_status_info -> items.add(BottomSheetAdapter.Item(R.drawable.ic_action_info, i1))
                R.string.copy_title_message -> items.add(BottomSheetAdapter.Item(R.drawable.ic_action_copy, i1))
                R.string.forward_title -> items.add(BottomSheetAdapter.Item(R.drawable.ic_action_forward, i1))
                R.string.call_out -> if (AvatarDefaults.isCallOutDisabled().not()) {
                    items.add(BottomSheetAdapter.Item(R.drawable.ic_action_out_call, i1))
                }
                R.string.delete -> items.add(BottomSheetAdapter.Item(R.drawable.ic_action_delete, i1))
                R.string.invite -> items.add(BottomSheetAdapter.Item(R.drawable.ic_action_invite, i1))
                R.string.save_gif -> items.add(BottomSheetAdapter.Item(R.drawable.ic_action_save, i1))
                R.string.send_gif -> items.add(BottomSheetAdapter.Item(R.drawable.ic_action_send, i1))
                R.string.delete_gif -> items.add(BottomSheetAdapter.Item(R.drawable.ic_action_delete, i1))
            }
        }

        // The items are built before this check, but without an activity there is no context for
        // the adapter or the launchers.
        if (activity == null) {
            return
        }

        val bottomSheetAdapter = BottomSheetAdapter(activity, items)
        val bottomSheetDialogFragment = ActionBottomSheet()
        bottomSheetDialogFragment.setAdapter(bottomSheetAdapter as BaseAdapter)
        bottomSheetDialogFragment.setItemClickListener(object : ItemClickListener {
            override fun onClick(position: Int) {
                // positions past the menu items copy the message id
                if (position >= itemIds.size) {
                    conversationAdapter.copyToClipboard((dataObject as ZangiMessage).msgId)
                    return
                }
                when (itemIds[position]) {
                    R.string.message_from_message -> {
                        if (isMessage) {
                            ActivityLauncher.startMessageActivity(activity, (dataObject as ZangiMessage).msg)
                        }
                    }

                    R.string.add_contact -> {
                        if (isMessage) {
                            var msg = ""
                            // An empty or null msgInfo is passed on as an empty string.
                            if (!TextUtils.isEmpty((dataObject as ZangiMessage).msgInfo)) {
                                msg = dataObject.msgInfo
                            }
                            AbstractZangiActivity.startAddContactActivity(activity, (dataObject as ZangiMessage).msg, msg)
                        }
                    }

                    R.string.call_from_message -> {
                        if (isMessage) {
                            // The final argument false starts a voice call; the same call under
                            // video_call passes true.
                            ActivityLauncher.startCallActivity(
                                    activity,
                                    (dataObject as ZangiMessage).msg,
                                    dataObject.email,
                                    "com.x2one.flow.MAKE_CALL_RECIVER",
                                    "com.x2one.flow.VIDEO_CALL",
                                    false
                            )
                        }
                    }

                    R.string.call_back_from_message -> {
                        if (isMessage) {
                            callBackNumber((dataObject as ZangiMessage).msg)
                        }
                    }

                    R.string.msg_status_info -> {
                        if (isMessage) {
                            conversationAdapter.showGroupMessageInfo(dataObject as ZangiMessage)
                        }
                    }

                    R.string.reply -> {
                        dataObject?.let {
                            showReplyView(isMessage, it as ZangiMessage)
                        }
                    }

                    R.string.edit -> {
                        if (isMessage) {
                            // The input view is shown before edit mode starts, so the edited text
                            // has somewhere visible to go.
                            applyInputView(inputBar.messageInput as View)
                            conversationAdapter.editSelectedMessage(dataObject as ZangiMessage)
                        }
                    }

                    R.string.video_call -> {
                        if (isMessage) {
                            ActivityLauncher.startCallActivity(
                                    activity,
                                    (dataObject as ZangiMessage).msg,
                                    dataObject.email,
                                    "com.x2one.flow.MAKE_CALL_RECIVER",
                                    "com.x2one.flow.VIDEO_CALL",
                                    true
                            )
                        }
                    }

                    R.string.copy_title_message -> {
                        if (isMessage) {
                            conversationAdapter.copyToClipboard((dataObject as ZangiMessage).msg)
                        }
                    }

                    R.string.forward_title -> {
                        if (isMessage) {
                            // Any edit in progress is cleared before forwarding, so the forwarded
                            // message is not also left in edit mode.
                            inputBar.setEditedMessage(null)
                            conversationAdapter.finishEdit()
                            conversationAdapter.forwardSelectedMessage(dataObject as ZangiMessage)
                        }
                    }

                    R.string.call_out -> {
                        if (isMessage) {
                            ActivityLauncher.startCallOutActivity(activity, (dataObject as ZangiMessage).msg, dataObject.email)
                        }
                    }

                    R.string.delete -> {
                        if (isMessage) {
                            conversationAdapter.deleteSelectedMessage(dataObject as ZangiMessage)
                        }
                    }
                    R.string.invite -> {
                        if (isMessage) {
                            setSearchQuery((dataObject as ZangiMessage).msg)
                        }
                    }
                    R.string.save_gif -> {
                        if (isGiphy) {
                            Logger.d("====p", "save_gif")
                        }
                    }
                    R.string.send_gif -> {
                        if (isGiphy) {
                            Logger.d("====p", "send_gif")
                        }
                    }
                    R.string.delete_gif -> {
                        if (isGiphy) {
                            Logger.d("====p", "delete_gif")
                        }
                    }
                }
            }
        })
        if (bottomSheetDialogFragment.isAdded) {
            return
        }
        if (fragmentManager != null) {
            // The listener must be registered before show(); otherwise a dismissal would leave
            // bottomSheetShown stuck at true and block every later sheet.
            bottomSheetDialogFragment.setDismissListener(object : ActionBottomSheet.ActionSheetDismissListener {
                override fun onDismiss() {
                    bottomSheetShown = false
                }
            })
            bottomSheetDialogFragment.show(fragmentManager, "asd")
            bottomSheetShown = true
        }
    }

    enum class MenuId {
        CALL_MENU_ID,
        ADD_CONTACT_MENU_ID,
        SEARCH_MENU_ID,
        SHARED_MEDIA_MENU_ID,
        ARROW_UP_MENU_ID,
        ARROW_DOWN_MENU_ID
    }

    enum class KeyboardAction {
        OPEN_KEYBOARD,
        OPEN_EMOTIONS,
        CLOSE
    }

    private enum class AttachmentType {
        EMOTIONS, GALLERY, CAMERA, LOCATION, CONTACT, FILE_TRANSFER, VOICE_RECORD, KEYBOARD, HIDE_ALL
    }

    private enum class BottomSheetAction {
        NONE, SHOW, HIDE, DO_NOTHING, OPEN_KEYBOARD
    }

    /**
     * The codes are explicit and do not follow declaration order: INFO_BUTTON is 2 and
     * FORWARD_BUTTON is 3. Compare by code, not by ordinal.
     */
    enum class MessageAction(val code: Int) {
        COPY_BUTTON(1), FORWARD_BUTTON(3), INFO_BUTTON(2), DELETE_BUTTON(4), REPLY_BUTTON(5)
    }

}
