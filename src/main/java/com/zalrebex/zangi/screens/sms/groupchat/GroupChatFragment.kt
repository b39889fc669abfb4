/*
 * Reads the conversation from its arguments in onCreate and builds one of two layouts in code,
 * chosen by the "Key" mode. Changes go through the engine's messaging service, then an EventCenter
 * post tells other screens. The picture goes through the screen service's image picker and is
 * handled in onActivityResult. The companion keeps a weak reference to the newest instance, set in
 * onCreate and cleared in onDestroy only when it still points here.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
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
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.ConversationMember
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.screens.sms.gallery.GalleryScreen
import com.x2one.flow.R
import java.io.File
import java.lang.ref.WeakReference

/**
 * Edits a group chat. ADD_MEMBERS: the app's contacts not yet in the group, to tick and add.
 * GROUP_EDIT: the group's name and picture. Saving tells the open screens (GROUP_CHANGED) and closes;
 * a picture chosen is kept at once (GROUP_DIR/<room>/avatar.png) and told (GROUP_IMAGE_CHANGED).
 */
class GroupChatFragment : Fragment() {

    /**
     * Null when the arguments carry no SmsConversation; every action then does nothing.
     */
    private var conversation: SmsConversation? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = WeakReference(this)
        conversation = arguments?.getSerializable("conversation") as? SmsConversation
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A missing or wrong-typed "Key" falls back to adding members.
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
        // Starts from the current title, or empty when there is none.
        name.setText(conversation?.groupInfo?.title ?: "")
        root.addView(name)
        val save = Button(root.context)
        save.setText(R.string.save)
        save.setOnClickListener {
            // Trimmed, so a name of only spaces counts as empty. Nothing is saved and the screen
            // stays open.
            val title = name.text.toString().trim()
            val conv = conversation
            val group = conv?.groupInfo
            if (title.isNotEmpty() && conv != null && group != null) {
                // Order matters here: rename through the messaging service, then post
                // GROUP_CHANGED with the conversation, then close.
                ZangiEngine.getInstance().getMessagingService().renameGroup(conv, title)
                EventCenter.post(EventCenter.EventName.GROUP_CHANGED, conv)
                activity?.finish()
            }
        }
        root.addView(save)
        val picture = Button(root.context)
        picture.setText(R.string.choose_photo)
        picture.setOnClickListener {
            // onActivityResult accepts only results carrying PICTURE_REQUEST_CODE.
            ZangiEngine.getInstance().getScreenService().pickImage(this, GalleryScreen.SelectionType.SELECT_IMAGE_FOR_PROFILE, PICTURE_REQUEST_CODE, null)
        }
        root.addView(picture)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val room = conversation?.groupInfo?.roomUid
        // The extra's value is handed to decodeFile below as a file path.
        val picked = data?.getStringExtra("com.x2one.flow.PHOTO_URI")
        // Another request, a cancel, a group with no room id, or a missing path all end here with
        // nothing saved.
        if (requestCode != PICTURE_REQUEST_CODE || resultCode != Activity.RESULT_OK || room == null || picked == null) return
        // A file that doesn't decode to a picture is ignored.
        val bitmap = BitmapFactory.decodeFile(picked) ?: return
        // The room id is appended directly to GROUP_DIR, so room r42 gives GROUP_DIR + "r42" as
        // the folder.
        val file = File(StoragePaths.GROUP_DIR + room, "avatar.png")
        file.parentFile?.mkdirs()
        // Bitmap.compress ignores the quality value for PNG. The file is overwritten each time,
        // and use closes the stream.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        EventCenter.post(EventCenter.EventName.GROUP_IMAGE_CHANGED, conversation)
    }

    private fun buildAddMembers(root: LinearLayout) {
        activity?.setTitle(R.string.add_members_text)
        // Members are compared by their number field.
        val members = conversation?.groupInfo?.members?.map { it.number } ?: emptyList()
        val candidates: List<ZangiContact> = ZangiEngine.getInstance().getContactService().getZangiContacts()
                .filter { memberJid(it) != null && PhoneNumberUtils.jidToNumber(memberJid(it)) !in members }
        if (candidates.isEmpty()) {
            val empty = TextView(root.context)
            empty.setText(R.string.no_contacts_to_add)
            root.addView(empty)
            return
        }
        val list = ListView(root.context)
        // Several contacts can be ticked, and checkedItemPositions reports them by position.
        list.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE
        list.adapter = ArrayAdapter(root.context, android.R.layout.simple_list_item_multiple_choice,
                candidates.map { it.name ?: it.displayNumber ?: "" })
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val add = Button(root.context)
        add.setText(R.string.add_members_text)
        add.setOnClickListener {
            val conv = conversation ?: return@setOnClickListener
            // Positions match candidates' indices because the adapter was built from that list in
            // order. get(i) is false for positions never ticked.
            val checked = list.checkedItemPositions
            for (i in candidates.indices) {
                if (checked.get(i)) {
                    val jid = memberJid(candidates[i]) ?: continue
                    // Each ticked contact is added with its own call as a GROUP_USER. One
                    // GROUP_CHANGED is then posted and the screen closes, even if nothing was
                    // ticked.
                    ZangiEngine.getInstance().getMessagingService().addGroupMember(conv,
                            ConversationMember(jid, ConversationMember.MemberRole.GROUP_USER))
                }
            }
            EventCenter.post(EventCenter.EventName.GROUP_CHANGED, conv)
            activity?.finish()
        }
        root.addView(add)
    }

    /** A contact's id in groups, in the form the group's members are stored in: its first app number, E.164 with "+". */
    private fun memberJid(contact: ZangiContact): String? {
        val number = contact.onlyZangiNumbersList?.firstOrNull() ?: return null
        // Prefers the stored E.164 form, otherwise prefixes "+" to the full number, so 12345
        // becomes +12345. A contact with neither gets null and is left out.
        return number.e164Number ?: number.fullNumber?.let { "+$it" }
    }

    override fun onDestroy() {
        // The identity check stops an older fragment from clearing a newer one's reference.
        if (instance?.get() === this) instance = null
        super.onDestroy()
    }

    companion object {
        /**
         * Weak, so holding it doesn't keep a destroyed fragment in memory.
         */
        @JvmStatic
        var instance: WeakReference<GroupChatFragment>? = null

        private const val PICTURE_REQUEST_CODE = 1
    }
}
