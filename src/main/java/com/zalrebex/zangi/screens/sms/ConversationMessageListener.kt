/*
 * Connects ConversationAdapter's message callbacks to the ConversationFragment passed in at
 * construction. The fragment reference is the only state it holds. Most calls are handed on to
 * that fragment, to its conversationScreen or bottomSheet views, or to the record and messaging
 * services reached through BaseScreenFragment. Opening media on newer API levels goes through
 * MediaBrowserOpenRunnable, which reads the fragment back through get_fragment.
 */
package com.zalrebex.zangi.screens.sms

import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.model.sms.ConversationMember
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.record.impl.RecordStates
import com.zalrebex.zangi.mediabrowser.AnimationLock
import com.zalrebex.zangi.mediabrowser.ApplicationGalleryBrowser
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationBottomSheet

class ConversationMessageListener internal constructor(private val fragment: ConversationFragment) : ConversationAdapter.MessageListener {

    /**
     * Gives MediaBrowserOpenRunnable access to the fragment so it can store the browser it
     * creates.
     */
    internal fun get_fragment(): ConversationFragment {
        return fragment
    }

    override fun onMessageSelected(selected: Boolean, zangiMessage: ZangiMessage) {
        fragment.showReplyView(selected, zangiMessage)
    }

    override fun isBusy(): Boolean {
        // The conversation counts as busy while the fragment can consume a back press or the
        // keyboard is open.
        return fragment.canHandleBackPress() || fragment.isKeyboardOpen()
    }

    override fun stopRecordingPlayback() {
        val recordService = BaseScreenFragment.getRecordService()
        // Playback is stopped only in the IN_PLAY state, so calling this while idle does nothing.
        if (recordService.getPlayState() == RecordStates.PlayRecordState.IN_PLAY) {
            BaseScreenFragment.getRecordService().stopPlayback()
        }
    }

    override fun onPanelClosed() {
        fragment.resetBottomPanel()
    }

    /**
     * Only an active member may manage the group. A conversation with no group info or no member
     * list counts as manageable.
     */
    override fun canManageGroup(): Boolean {
        val groupInfo = fragment.getConversation()?.groupInfo
        if (groupInfo != null) {
            if (groupInfo.activeMembers != null) {
                // Builds a member from the current username with the GROUP_OWNER role, so the
                // result depends on how ConversationMember equality treats the role.
                return groupInfo.activeMembers.contains(
                        ConversationMember(fragment.getUsername(), ConversationMember.MemberRole.GROUP_OWNER))
            }
        }
        return true
    }

    override fun setTransparentLayerVisible(visible: Boolean?) {
        val screen = fragment.conversationScreen
        screen?.showTransparentLayerOnBackground(visible!!)
    }

    override fun onMessageLoaded(messageId: Long) {
        var selectedVisible = false
        // Linear scan of the adapter's items to see whether the target message is already loaded.
        for (msg in fragment.conversationAdapter.items) {
            if (msg.id == messageId) {
                selectedVisible = true
                break
            }
        }
        if (!selectedVisible) {
            // Only when the id is missing does it fetch a batch anchored at messageId from the
            // message service and hand it to showMessages.
            val newMessages = fragment.messageService?.getMessages(
                    fragment.getConversation()?.conversationJid, 0, 50, messageId)
            fragment.showMessages(newMessages, true)
        }
        // Deselects and then selects the id, so the selection is applied again even if it was
        // already set.
        fragment.conversationList?.deselectId(messageId)
        fragment.conversationList?.selectId(messageId)
    }

    override fun onSenderClick(v: View, message: ZangiMessage) {
        fragment.openContactInfo(message.from, message.email ?: "")
    }

    override fun onEditMessage(message: ZangiMessage) {
        // editedMessage is assigned before isEditMode is read on the last line, and the messaging
        // service is told that state for this conversation's jid.
        fragment.bottomSheet.editedMessage = message
        onPanelClosed()
        fragment.bottomSheet.messageInput!!.requestFocus()
        // Puts the cursor at the end of the current input text.
        fragment.bottomSheet.messageInput!!.setSelection(fragment.bottomSheet.messageInput!!.text.length)
        BaseScreenFragment.getMessagingService().setEditing(fragment.bottomSheet.isEditMode, fragment.getConversation()?.conversationJid)
    }

    override fun hideNewMessageInfo() {
        val infoView = fragment.conversationScreen?.infoNewMessage
        infoView?.visibility = View.GONE
    }

    override fun resetInput() {
        fragment.updateContactFilter()
    }

    override fun showNewMessageInfo(infoClickListener: View.OnClickListener) {
        fragment.conversationScreen?.infoNewMessage?.setOnClickListener(infoClickListener)
        fragment.conversationScreen?.infoNewMessage?.visibility = View.VISIBLE
    }

    override fun setBottomPanelVisible(visible: Boolean) {
        fragment.applyKeyboardVisibility(visible)
    }

    override fun refreshMessage(zangiMessage: ZangiMessage) {
        // Skips the refresh while the fragment is not attached to its activity.
        if (fragment.isAdded) {
            fragment.refreshMessageInfo(zangiMessage)
        }
    }

    override fun getNewMessageInfoView(): TextView? {
        return fragment.conversationScreen?.get_infoNewMessage()
    }

    override fun clearMessageInput() {
        // Empties the input, collapses the panel, hides the keyboard and resets the GIF state, in
        // that order.
        fragment.bottomSheet.messageInput?.setText("")
        onPanelClosed()
        fragment.hideKeyboard(fragment.bottomSheet.messageInput)
        fragment.bottomSheet.gifState = ConversationBottomSheet.GifState.NONE
    }

    override fun openMediaBrowser(view: View, message: ZangiMessage) {
        // Above API 18 the browser opens as an animated in-app fragment; otherwise it starts a
        // separate ApplicationGalleryBrowser activity.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            val activity = fragment.activity ?: return
            // While AnimationLock is held, further taps are ignored. MediaBrowserOpenRunnable sets
            // the lock when it runs.
            if (!AnimationLock.locked) {
                var delay: Long = 0
                if (fragment.isKeyboardOpen()) {
                    fragment.hideKeyboard(view)
                    // If the keyboard was open, the browser is shown 100 ms after the keyboard is
                    // hidden; otherwise the runnable is posted with no delay.
                    delay = 100
                }
                view.postDelayed(MediaBrowserOpenRunnable(activity, this, view, message), delay)
            }
        } else {

            val intent = Intent(fragment.activity, ApplicationGalleryBrowser::class.java)
            val chatId = message.chat
            val messageId = message.msgId
            // The activity receives the chat and message ids in its extras, with reverse order and
            // shared-media mode switched off.
            intent.putExtra("message_jid", chatId)
            intent.putExtra("message_id", messageId)
            intent.putExtra("reverse_order", false)
            intent.putExtra(AppConstants.isFromSharedMediaKey, false)
            fragment.startActivity(intent)
        }
    }

    override fun registerImageUrl(url: String?, view: ImageView?) {
        // Null or empty URLs and null views are ignored; a view registered again has its earlier
        // URL replaced.
        if (url != null && url.isNotEmpty() && view != null) {
            fragment.imageCaptions[view] = url
        }
    }
}
