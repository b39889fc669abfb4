/*
 * Backs a searchable ListView of group chat members, each a pair of name and number. The adapter
 * keeps the full list apart from the list it shows. The filter searches the full list and
 * publishes its matches as the shown list, and getView draws whatever is shown. When results
 * arrive, the ListView is resized to fit up to three rows, and a tap on a row goes to the
 * delegate.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.zalrebex.zangi.screens.images.AvatarLoader
import com.zalrebex.zangi.utils.DimensionUtils
import com.x2one.flow.R

class FilterableContactsAdapter(private var context: Context?, private var groupChatMembers: List<Pair<String, String>>, private val contactsListView: ListView?) : BaseAdapter(), Filterable {
    private var valueFilter: ContactsFilter? = null
    /**
     * Full, unfiltered list; each search runs against it, so widening a query brings back rows
     * that an earlier, narrower query dropped.
     */
    private var mStringFilterList = groupChatMembers
    private val avatarInitialLoader = AvatarLoader(context, R.drawable.chat_default_avatar)

    /**
     * Receives the tapped member's pair; with no delegate set, taps do nothing.
     */
    var delegate: ItemSelectionListener? = null

    override fun getCount(): Int {
        return groupChatMembers.size
    }

    override fun getItem(position: Int): Pair<String, String> {
        return groupChatMembers[position] }

    /**
     * Ids are positions in the current filtered list, so the same id can refer to a different
     * member after a new filter result.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent:ViewGroup): View {
        var view = convertView
        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
        val holder: ViewHolder
        // A new view is inflated only when none is recycled; its child views are looked up once
        // and kept on the tag, and a recycled view reuses them.
        if (view == null) {
            view = inflater?.inflate(R.layout.filterable_contact_row, parent, false)
            holder = ViewHolder()
            holder.setAvatarView(view?.findViewById<View>(R.id.profile_pic) as? ImageView)
            holder.setNameView(view?.findViewById<View>(R.id.contact_name) as? TextView)
            view?.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }
        // The listener is replaced on every bind, so a recycled row reports the member now at this
        // position and not the one it showed before.
        view?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                delegate?.onItemSelected(groupChatMembers[position])
            }
        })
        val contactName = groupChatMembers[position].first
        val number = groupChatMembers[position].second
        // Contacts without a name are shown by their number
        if (contactName.isEmpty()) {
            holder.getNameView()!!.text = number
        } else {
            holder.getNameView()!!.text = contactName
        }
        avatarInitialLoader.loadAvatar(number, holder.getAvatarView(), R.drawable.chat_default_avatar)
        return view!!
    }

    inner class ViewHolder {
        private var avatarView: ImageView? = null
        private var nameView: TextView? = null

        fun getAvatarView(): ImageView? {
            return avatarView
        }

        fun setAvatarView(avatarView: ImageView?) {
            this.avatarView = avatarView
        }

        fun setNameView(nameView: TextView?) {
            this.nameView = nameView
        }

        fun getNameView(): TextView? {
            return nameView
        }
    }

    /**
     * Created on first use and then reused, so every caller shares one filter.
     */
    override fun getFilter(): Filter {
        if (valueFilter == null) {
            valueFilter = ContactsFilter()
        }
        return valueFilter!!
    }

    private inner class ContactsFilter : Filter() {
        /**
         * Runs on a worker thread and matches a case-insensitive substring against the name, or
         * against the number when the name is empty. A null or empty query returns the full list.
         * For example, "an" keeps "Dana" because "DANA" contains "AN", and "012" keeps a nameless
         * member numbered "90123".
         */
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            if (constraint != null && constraint.isNotEmpty()) {
                val filterList = mutableListOf<Pair<String, String>>()
                for (i in 0 until mStringFilterList.size) {
                    val contName = mStringFilterList[i].first
                    val number = mStringFilterList[i].second
                    if (!contName.isEmpty()) {
                        if (contName.uppercase().contains(constraint.toString().uppercase())) {
                            filterList.add(mStringFilterList[i])
                        }
                    } else {
                        if (number.uppercase().contains(constraint.toString().uppercase())) {
                            filterList.add(mStringFilterList[i])
                        }
                    }
                }
                results.count = filterList.size
                results.values = filterList
            } else {
                results.count = mStringFilterList.size
                results.values = mStringFilterList
            }
            return results
        }
        /**
         * Runs on the UI thread: it swaps in the shown list, resizes the list view, then tells the
         * ListView to redraw.
         */
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            groupChatMembers = results.values as List<Pair<String, String>>
            // The list grows with the result count, up to three rows
            val lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            // Each row counts as 40dp, so 2 results give 80dp, while 7 results stay at the 120dp
            // cap and the extra rows scroll.
            when (groupChatMembers.size) {
                0 -> lp.height = DimensionUtils.dpToPx(0)
                1 -> lp.height = DimensionUtils.dpToPx(40)
                2 -> lp.height = DimensionUtils.dpToPx(80)
                3 -> lp.height = DimensionUtils.dpToPx(120)
                else -> {
                    lp.height = DimensionUtils.dpToPx(120)
                }
            }

            // New RelativeLayout params replace the list view's old ones, so any rules or margins
            // those held are not kept; with no list view, only the data changes.
            contactsListView?.layoutParams = lp

            notifyDataSetChanged()
        }
    }

    interface ItemSelectionListener {
        /**
         * Called with the selected member's Pair, typed as Any.
         */
        fun onItemSelected(item: Any)
    }
}
