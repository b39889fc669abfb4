/*
 * RecyclerView adapter that shows recent call groups, one RecentItemView row per RecentGroup. The
 * list is replaced as a whole through setGroups, which tells the listener and then redraws every
 * row. Each bind goes from onBindViewHolder through bindHolder to bindItem. bindItem fills the
 * date, a status label coloured by call status, a name from the contact cache or the profile
 * service, and an avatar. Taps reach the listener through onGroupClick, which checks permissions
 * first unless the tapped view is the info area. The three status colours are resolved once, in
 * the constructor.
 */
package com.zalrebex.zangi.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.core.common.PermissionHelper
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.recent.CallStatus
import com.zalrebex.zangi.core.model.recent.RecentGroup
import com.zalrebex.zangi.core.services.impl.ProfileNames
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.recent.RecentItemView
import com.zalrebex.zangi.utils.DateFormatter
import com.zalrebex.zangi.utils.DimensionUtils
import com.zalrebex.zangi.utils.HtmlSpanUtils
import com.x2one.flow.R
import java.util.Locale

class RecentGroupAdapter : RecyclerView.Adapter<RecentGroupAdapter.RecentViewHolder> {
    private val context: Context
    /**
     * Starts empty. setGroups replaces the reference, so the adapter reads the caller's list.
     * Position lookups in bindItem, onGroupClick and getGroup index straight into it.
     */
    private var groups: List<RecentGroup>
    private var outgoingColor: Int = 0
    private var missedColor: Int = 0
    private var zangiOutColor: Int = 0
    /**
     * Every callback goes through a safe call, so with no listener set, clicks and list changes
     * are silently dropped.
     */
    var listener: RecentGroupListener? = null
    private var adapterPosition: Int? = null

    interface RecentGroupListener {
        fun onItemLongClick(position: Int)
        fun onGroupClick(zangiRecentGroup: RecentGroup)
        fun onInfoClick(position: Int)
        fun onGroupsChanged(groups: List<RecentGroup>, isNotifyDataSetChanged: Boolean)
    }

    constructor(context: Context) : super() {
        this.groups = ArrayList<RecentGroup>()
        this.context = context
        // Must run after context is assigned, because initColors reads this.context.
        this.initColors()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentViewHolder {
        return this.createHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecentViewHolder, position: Int) {
        this.bindHolder(holder, position)
    }

    private fun initColors() {
        this.missedColor = ContextCompat.getColor(this.context, R.color.screen_recent_missed_text_color)
        this.outgoingColor = ContextCompat.getColor(this.context, R.color.screen_recent_outgoing_incoming_color)
        this.zangiOutColor = ContextCompat.getColor(this.context, R.color.zangi_out_text_color_in_recent_list)
    }

    /**
     * viewType is not used; every row is a fresh RecentItemView built with the parent's context.
     */
    fun createHolder(parent: ViewGroup, viewType: Int): RecentViewHolder {
        val context = parent.getContext()
        val recentItemView = RecentItemView(context)
        return RecentViewHolder(recentItemView)
    }

    override fun getItemCount(): Int {
        return this.groups.size
    }

    fun bindHolder(holder: RecentViewHolder, position: Int) {
        bindItem(holder, position)
    }

    /**
     * Each group's number is normalized with the default country code before comparing, but the
     * argument is compared as given. So a match needs displayNumber already in that normalized
     * form. Groups whose number normalizes to empty never match. Every matching index is returned,
     * in list order, and the result is empty if none match.
     */
    fun findPositions(displayNumber: String): List<Int> {
        val positions = ArrayList<Int>()
        var i = 0
        val cnt = this.groups.size
        while (i < cnt) {
            val recentZangiContact = this.groups[i] as RecentGroup
            val display = PhoneNumberUtils.normalizeNumber(recentZangiContact.displayNumber, PhoneNumberUtils.getDefaultCountryCode(), true)
            if (!TextUtils.isEmpty(display) && TextUtils.equals(display, displayNumber)) {
                positions.add(i)
            }
            ++i
        }
        return positions as List<Int>
    }

    /**
     * The lock covers only this method. The listener hears about the new list, with
     * isNotifyDataSetChanged true, before the full redraw is requested.
     */
    @Synchronized
    fun setGroups(zangiRecentGroups: List<RecentGroup>) {
        this.groups = zangiRecentGroups
        listener?.onGroupsChanged(zangiRecentGroups, true)
        super.notifyDataSetChanged()
    }

    @SuppressLint("SetTextI18n")
    private fun bindItem(holder: RecentViewHolder, position: Int) {
        adapterPosition = holder.adapterPosition
        val recentZangiContact = this.groups[position] as RecentGroup
        // Rows are recycled, so spans from an earlier bind are cleared before the name is set
        // again.
        HtmlSpanUtils.clearSpans(holder.displayNumberView)
        holder.dateView.setText(DateFormatter.formatDate(recentZangiContact.date))
        var status = ""
        // Each known status sets its own label, text colour and left-hand icon. Any other status
        // leaves the label empty.
        when (recentZangiContact.callStatus) {
            CallStatus.ZANGI_OUT -> {
                status = context.getResources().getString(R.string.out_call)
                holder.callCountView.setTextColor(zangiOutColor)
                holder.callCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_outgoing, 0, 0, 0)
            }
            CallStatus.OUTGOING -> {
                status = context.getResources().getString(R.string.status_outgoing)
                holder.callCountView.setTextColor(outgoingColor)
                holder.callCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_outgoing, 0, 0, 0)
            }
            CallStatus.INCOMING -> {
                status = context.getResources().getString(R.string.status_incoming)
                holder.callCountView.setTextColor(outgoingColor)
                holder.callCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_incoming, 0, 0, 0)
            }
            CallStatus.MISSED -> {
                status = context.getResources().getString(R.string.status_missed)
                holder.callCountView.setTextColor(missedColor)
                holder.callCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_missing, 0, 0, 0)
            }
            else -> {
            }
        }
        // The count is appended only for more than one call. For example, a missed group with
        // callCount 3 shows the missed label followed by " (3)". A count of 1 shows the label
        // alone.
        if (recentZangiContact.callCount > 1) holder.callCountView.setText(status + String.format(Locale.getDefault(), " (%d)", *arrayOf(recentZangiContact.callCount))) else holder.callCountView.setText(status)
        val displayName: String?
        val ppUriSuffix: String?
        // Contacts are keyed by number without the leading '+'
        val zangiContact = NotificationEngine.getInstance().contactService.contactCache.contactsByNumber.get(recentZangiContact.displayNumber.replace("+", ""))
        // A saved contact supplies the name. Its ppUriSuffix is the avatar key, falling back to
        // the number without '+' when that suffix is null or empty.
        if (zangiContact != null) {
            displayName = zangiContact.displayName
            val avatarData = zangiContact.ppUriSuffix
            ppUriSuffix = if (avatarData == null || avatarData.isEmpty()) {
                recentZangiContact.displayNumber.replace("+", "")
            } else avatarData
        } else {
            // With no saved contact, the cache is checked under the full display number, '+'
            // included. On a miss, the profile is loaded by the stripped number and then cached
            // under the full number, so the next bind of this group finds it.
            ppUriSuffix = recentZangiContact.displayNumber.replace("+", "")
            var profile: Profile? = NotificationEngine.getInstance().profileService.getCachedProfile(recentZangiContact.displayNumber)
            if (profile == null) {
                profile = NotificationEngine.getInstance().profileService.loadProfile(ppUriSuffix)
                NotificationEngine.getInstance().profileService.cacheProfile(recentZangiContact.displayNumber, profile)
            }
            displayName = ProfileNames.getDisplayName(profile, recentZangiContact.displayNumber)
        }
        // The avatar is loaded only for a non-empty key.
        if (ppUriSuffix != null && ppUriSuffix.isNotEmpty()) {
            holder.avatarView.loadAvatar(ppUriSuffix)
        }
        holder.displayNumberView.setText(DimensionUtils.formatDisplayName(displayName))
        // The listeners capture the position from this bind, so they stay correct only while the
        // list is unchanged since the last bind. Returning true consumes the long press, so no
        // click follows it.
        holder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                listener?.onItemLongClick(position)
                return true
            }
        })
        // The whole row and the info layout share one handler; onGroupClick tells them apart by
        // view id.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onGroupClick(v, position)
            }
        })
        holder.recentInfoLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onGroupClick(v, position)
            }
        })
    }

    /**
     * A tap on the view with id recent_info goes straight to onInfoClick. Any other tap opens the
     * group only with permission. If checkPermissions returns true, the listener is called at
     * once; otherwise the callback calls it later, and only if granted. The group is read at tap
     * time from the current list.
     */
    public fun onGroupClick(view: View, position: Int) {
        val group = groups[position]
        if (view.id != R.id.recent_info) {
            if (PermissionHelper.checkPermissions(context, 1001, true, object : PermissionHelper.PermissionResultCallback {
                        override fun onResult(list: ArrayList<Pair<String, Boolean>>, isGranted: Boolean) {
                            if (isGranted) {
                                listener?.onGroupClick(group)
                            }
                        }
                    })) {
                listener?.onGroupClick(group)
            }
        } else {
            listener?.onInfoClick(position)
        }
    }

    /**
     * The position comes from indexOf, which uses RecentGroup equality. The group is expected to
     * be in the current list.
     */
    public fun notifyGroupChanged(zangiRecentGroup: RecentGroup) {
        val index = this.groups.indexOf(zangiRecentGroup)
        this.notifyItemChanged(index)
    }

    /**
     * Bounds-checked. For example, with 5 groups, position 5 or -1 returns null instead of
     * throwing.
     */
    public fun getGroup(position: Int): RecentGroup? {
        return if (position < this.groups.size && position >= 0) this.groups[position] else null
    }

    /**
     * Keeps references to the row's subviews so that binding does not have to look them up again.
     */
    class RecentViewHolder : RecyclerView.ViewHolder {
        val recentInfoLayout: LinearLayout
        val displayNumberView: TextView
        val dateView: TextView
        val callCountView: TextView
        val avatarView: AvatarImageView

        constructor(itemView: RecentItemView) : super(itemView) {
            this.recentInfoLayout = itemView.recentInfoLayout
            this.displayNumberView = itemView.tvDisplayNumber
            this.dateView = itemView.recentDate
            this.callCountView = itemView.tvRecentCallCount
            this.avatarView = itemView.avatarImg
        }
    }

}
