/*
 * Its whole view is a container with a fixed id. On a first start only, it adds a
 * GroupChatFragment whose arguments are the activity's own extras, so the fragment reads "Key" and
 * "conversation" itself. After recreation the fragment manager restores the fragment into the same
 * container id, which is why none is added then. The home button finishes the activity.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.FrameLayout
import com.x2one.flow.R

/**
 * Host of the group editing screen (GroupChatFragment): adding members or changing the group's
 * name (extra "Key": the Mode; extra "conversation": the group conversation).
 */
class GroupAddMemberActivity : AppCompatActivity() {

    enum class Mode {
        ADD_MEMBERS, GROUP_EDIT
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val container = FrameLayout(this)
        container.id = R.id.group_add_member_container
        setContentView(container)
        if (savedInstanceState == null) {
            val fragment = GroupChatFragment()
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction().add(R.id.group_add_member_container, fragment).commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
