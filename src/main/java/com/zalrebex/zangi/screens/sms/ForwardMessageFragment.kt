/*
 * Lists the user's chats by name and forwards messages to the tapped one. The messages are read
 * from the fragment arguments only when a chat is tapped: either one serialized message, or else a
 * list of msgIds looked up in the messaging service. ConversationManager.forwardMessages does the
 * sending. The screen finishes right after that call, without waiting for onForwarded.
 */
package com.zalrebex.zangi.screens.sms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.utils.ChatMessageFormatter
import com.zalrebex.zangi.utils.ConversationUtils
import com.x2one.flow.R

/**
 * Forwards messages (argument forwardMessageObjectAction: one message, or
 * forwardMessageObjectIdsListKey: their msgIds) to the chat the user taps, then closes.
 */
class ForwardMessageFragment : BaseScreenFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A title of 0, whether passed or stored, falls back to forward_title, as does a missing
        // arguments bundle.
        val titleRes = arguments?.getInt(AppConstants.forwardMessageTitleKey, R.string.forward_title) ?: R.string.forward_title
        activity?.setTitle(if (titleRes != 0) titleRes else R.string.forward_title)
        // Named as the chats list names them (the contact's name, else the profile's).
        val chats = ChatMessageFormatter.searchChatsAndContacts("", false, false).filterIsInstance<SmsConversation>()
                .map { ConversationUtils.prepareConversation(it)!! }
        // With no chats, the screen is just a padded text with no list to tap.
        if (chats.isEmpty()) {
            val empty = TextView(inflater.context)
            empty.setText(R.string.no_messages_title)
            empty.setPadding(ViewUtils.dpToPx(16), ViewUtils.dpToPx(16), ViewUtils.dpToPx(16), ViewUtils.dpToPx(16))
            return empty
        }
        val list = ListView(inflater.context)
        list.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1,
                chats.map { if (!it.displayName.isNullOrEmpty()) it.displayName else it.displayNumber ?: it.conversationJid })
        list.setOnItemClickListener { _, _, position, _ -> forwardTo(chats[position]) }
        return list
    }

    private fun messagesToForward(): List<ZangiMessage> {
        val args = arguments ?: return emptyList()
        val single = args.getSerializable(AppConstants.forwardMessageObjectAction) as? ZangiMessage
        // A single message wins over the id list when both are given.
        if (single != null) return listOf(single)
        val ids = args.getStringArrayList(AppConstants.forwardMessageObjectIdsListKey) ?: return emptyList()
        // Ids with no stored message are skipped.
        return ids.mapNotNull { ZangiEngine.getInstance().getMessagingService().getMessageById(it) }
    }

    private fun forwardTo(chat: SmsConversation) {
        val messages = messagesToForward()
        val jid = chat.conversationJid ?: return
        // With nothing to forward, the screen just closes.
        if (messages.isEmpty()) {
            activity?.finish()
            return
        }
        ConversationManager.forwardMessages(jid, messages, chat.hasGroupInfo(), object : ConversationManager.ForwardCallback {
            override fun onForwarded() {
                // The toast is posted to the main handler, whatever thread calls onForwarded. It
                // uses the application context because the activity has already finished.
                ZangiApplication.getMainHandler().post {
                    Toast.makeText(ZangiApplication.getContext(), R.string.message_forwarded, Toast.LENGTH_SHORT).show()
                }
            }
        })
        activity?.finish()
    }
}
