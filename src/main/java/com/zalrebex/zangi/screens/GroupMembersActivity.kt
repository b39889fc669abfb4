package com.zalrebex.zangi.screens

import android.os.Bundle
import com.zalrebex.zangi.screens.sms.groupchat.GroupInfoFragment
import java.lang.ref.WeakReference

/**
 * Host of the group info screen (the group conversation comes in the intent extra
 * com.x2one.flow.GET_GROUP_CHAT). While it lives, ConversationManager holds it so that other
 * flows can close it.
 */
class GroupMembersActivity : BaseFragmentActivity() {

    override fun screenClassName(): String? = GroupInfoFragment::class.java.name

    override fun onCreate(savedInstanceState: Bundle?) {
        ConversationManager.setGroupMembersRef(WeakReference(this))
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        if (ConversationManager.getGroupMembersRef()?.get() === this) ConversationManager.setGroupMembersRef(null)
        super.onDestroy()
    }
}
