/*
 * Shows the grouped call log in a list and acts on taps on its rows. onCreateView wires the
 * adapter, registers two EventCenter observers that reload the list, and loads the list once;
 * onDestroyView removes the observers. Loading runs on the application's executor and posts the
 * groups back to the UI thread. onGroupsChanged toggles the empty text.
 */
package com.zalrebex.zangi.screens.recent

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.x2one.flow.R
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.AvatarManager
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.RecentGroupAdapter
import com.zalrebex.zangi.core.common.EventCenter
import com.zalrebex.zangi.core.model.recent.RecentGroup
import com.zalrebex.zangi.launcher.ActivityLauncher
import com.zalrebex.zangi.screens.BaseScreenFragment

/**
 * The recent-calls tab of the home screen: the call log grouped by number (RecentGroupAdapter),
 * reloaded when a call is logged or a missed-call notification is opened. A tap calls back, the
 * info part opens the contact, a long tap offers call, message and contact info.
 */
class RecentTabFragment : BaseScreenFragment(), RecentGroupAdapter.RecentGroupListener {

    private var adapter: RecentGroupAdapter? = null
    private var list: RecyclerView? = null
    private var emptyText: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.screen_tab_recent, container, false)
        list = view.findViewById(R.id.recent_list)
        emptyText = view.findViewById(R.id.recent_empty_text)
        val recentAdapter = RecentGroupAdapter(inflater.context)
        recentAdapter.listener = this
        adapter = recentAdapter
        list?.layoutManager = LinearLayoutManager(inflater.context)
        list?.adapter = recentAdapter
        // The observers are keyed to this fragment and removed in onDestroyView, so each new view
        // registers a fresh pair.
        EventCenter.addObserver(this, EventCenter.EventName.UPDATE_RECENT_ITEM) { reload() }
        EventCenter.addObserver(this, EventCenter.EventName.MISSED_NOTIFICATION) {
            // reload only queues the read, so this scroll runs before the new groups arrive and
            // applies to the list as it was.
            reload()
            list?.scrollToPosition(0)
        }
        reload()
        return view
    }

    override fun onDestroyView() {
        EventCenter.removeObserver(this)
        super.onDestroyView()
    }

    /** Reads the call log off the main thread and shows it. */
    private fun reload() {
        // If the fragment has left its activity by the time the log is read, activity is null and
        // the result is dropped.
        ZangiApplication.getMainExecutor().execute {
            val groups = ZangiEngine.getInstance().getRecentService().getRecentGroups(false)
            activity?.runOnUiThread { adapter?.setGroups(groups) }
        }
    }

    override fun onGroupsChanged(groups: List<RecentGroup>, isNotifyDataSetChanged: Boolean) {
        // An empty list shows the empty-state text and any group hides it. The notify flag is not
        // used here.
        emptyText?.visibility = if (groups.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onGroupClick(zangiRecentGroup: RecentGroup) {
        // A tap calls the group's number and passes its email along.
        ActivityLauncher.startCallActivity(activity, zangiRecentGroup.getNumber(), zangiRecentGroup.getEmail(), null, null, false)
    }

    override fun onInfoClick(position: Int) {
        // The group is looked up by adapter position. With no adapter, or no group at that
        // position, nothing happens.
        val group = adapter?.getGroup(position) ?: return
        // The contact found by number, together with the recent group, is stored in AvatarManager
        // before the contact info screen starts.
        AvatarManager.setSelectedContact(ZangiEngine.getInstance().getContactService().getContactByNumber(group.getNumber()))
        AvatarManager.setRecentContact(group)
        AbstractZangiActivity.startContactInfoACtivity(activity, false)
    }

    override fun onItemLongClick(position: Int) {
        val group = adapter?.getGroup(position) ?: return
        val context = context ?: return
        // The item order must match the which indexes below: 0 calls, 1 messages, and any other
        // index opens contact info.
        val items = arrayOf(getString(R.string.recent_action_call), getString(R.string.recent_action_message), getString(R.string.recent_action_info))
        AlertDialog.Builder(context)
                .setTitle(group.getDisplayName())
                .setItems(items) { _, which ->
                    when (which) {
                        0 -> onGroupClick(group)
                        1 -> ActivityLauncher.startMessageActivity(activity, group.getNumber())
                        else -> onInfoClick(position)
                    }
                }
                .show()
    }
}
