package com.zalrebex.zangi.screens.sms.groupchat

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.common.EventCenter
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.ConversationMember
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.x2one.flow.R
import java.lang.ref.WeakReference

/**
 * Edits a group chat. ADD_MEMBERS: the app's contacts not yet in the group, to tick and add.
 * GROUP_EDIT: the group's name. Saving tells the open screens (GROUP_CHANGED) and closes.
 */
class GroupChatFragment : Fragment() {

    private var conversation: SmsConversation? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = WeakReference(this)
        conversation = arguments?.getSerializable("conversation") as? SmsConversation
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val mode = arguments?.getSerializable("Key") as? GroupAddMemberActivity.Mode ?: GroupAddMemberActivity.Mode.ADD_MEMBERS
        val root = LinearLayout(inflater.context)
        root.orientation = LinearLayout.VERTICAL
        val padding = ViewUtils.dpToPx(16)
        root.setPadding(padding, padding, padding, padding)
        if (mode == GroupAddMemberActivity.Mode.GROUP_EDIT) buildEdit(root) else buildAddMembers(root)
        return root
    }

    private fun buildEdit(root: LinearLayout) {
        activity?.setTitle(R.string.edit_group)
        val name = EditText(root.context)
        name.setHint(R.string.group_name_hint)
        name.setText(conversation?.groupInfo?.title ?: "")
        root.addView(name)
        val save = Button(root.context)
        save.setText(R.string.save)
        save.setOnClickListener {
            val title = name.text.toString().trim()
            val conv = conversation
            val group = conv?.groupInfo
            if (title.isNotEmpty() && conv != null && group != null) {
                group.title = title
                ZangiEngine.getInstance().getStorageService().updateConversation(conv)
                EventCenter.post(EventCenter.EventName.GROUP_CHANGED, conv)
                activity?.finish()
            }
        }
        root.addView(save)
    }

    private fun buildAddMembers(root: LinearLayout) {
        activity?.setTitle(R.string.add_members_text)
        val members = conversation?.groupInfo?.members?.map { it.jid } ?: emptyList()
        val candidates: List<ZangiContact> = ZangiEngine.getInstance().getContactService().getZangiContacts()
                .filter { memberJid(it) != null && memberJid(it) !in members }
        if (candidates.isEmpty()) {
            val empty = TextView(root.context)
            empty.setText(R.string.no_contacts_to_add)
            root.addView(empty)
            return
        }
        val list = ListView(root.context)
        list.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE
        list.adapter = ArrayAdapter(root.context, android.R.layout.simple_list_item_multiple_choice,
                candidates.map { it.name ?: it.displayNumber ?: "" })
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val add = Button(root.context)
        add.setText(R.string.add_members_text)
        add.setOnClickListener {
            val conv = conversation ?: return@setOnClickListener
            val checked = list.checkedItemPositions
            for (i in candidates.indices) {
                if (checked.get(i)) {
                    val jid = memberJid(candidates[i]) ?: continue
                    ZangiEngine.getInstance().getMessagingService().addGroupMember(conv,
                            ConversationMember(jid, ConversationMember.MemberRole.GROUP_USER))
                }
            }
            EventCenter.post(EventCenter.EventName.GROUP_CHANGED, conv)
            activity?.finish()
        }
        root.addView(add)
    }

    /** A contact's chat id in groups: its first app number's user name (or the number). */
    private fun memberJid(contact: ZangiContact): String? {
        val number = contact.onlyZangiNumbersList?.firstOrNull() ?: return null
        return number.zangiUserName ?: number.fullNumber ?: number.number
    }

    override fun onDestroy() {
        if (instance?.get() === this) instance = null
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        var instance: WeakReference<GroupChatFragment>? = null
    }
}
