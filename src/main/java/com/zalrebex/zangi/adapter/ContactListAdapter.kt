/*
 * Shows a list of contacts as rows built entirely in code, binds each row's name, avatar, check
 * state and badge, and narrows the list by a text query. setContacts stores the full list and
 * makes it the shown list. getItemCount and onBindViewHolder read only the shown list, and
 * ContactFilter builds a new shown list from the full one and swaps it in under lock. Row clicks
 * go to the one registered OnItemClickListener with the row's checkbox and bound position.
 * setMultiSelect and setOnItemClickListener are read at bind time, so rows bound before a call
 * keep the old behaviour until they are bound again.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.os.Build
import android.support.v7.widget.AppCompatCheckBox
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.zalrebex.zangi.AvatarManager
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.core.services.impl.ServiceRegistry
import com.zalrebex.zangi.items.MultiSelectListItem
import com.zalrebex.zangi.utils.AvatarImageLoader
import com.x2one.flow.R
import org.jetbrains.anko.backgroundDrawable

class ContactListAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {
    private var onItemClickListener: OnItemClickListener? = null
    private var multiSelect = false
    /**
     * The list the RecyclerView shows. It is replaced as a whole, never edited in place, and code
     * reads it through getFilteredContacts so the swap from publishResults is seen under the lock.
     */
    private var filteredContacts: MutableList<MultiSelectListItem> = ArrayList<MultiSelectListItem>()
    /**
     * The full list from setContacts and the source for non-empty queries. While it is empty, the
     * filter falls back to contact storage or to the shown list.
     */
    private var contacts: List<MultiSelectListItem> = ArrayList<MultiSelectListItem>()

    /**
     * Finds the five row views by the fixed ids the create methods assign. Each cast throws if a
     * view with that id is missing or has another type, so the ids and view classes here must
     * match the builders below.
     */
    class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        companion object {
            /**
             * The ids can only be read from outside, and each must differ from the others within
             * one row. The builders set them, this holder looks them up, and createTextColumn also
             * names avatarId and checkBoxId in its RelativeLayout rules.
             */
            var containerId = 1
                private set
            var avatarId = 2
                private set
            var contactNameId = 3
                private set
            var checkBoxId = 5
                private set
            var iconId = 6
                private set
        }

        val avatar: ImageView
        val contactName: TextView
        val checkBox: AppCompatCheckBox
        val icon: TextView
        val container: LinearLayout

        init {
            avatar = itemView.findViewById<View>(avatarId) as ImageView
            contactName = itemView.findViewById<View>(contactNameId) as TextView
            checkBox = itemView.findViewById<View>(checkBoxId) as AppCompatCheckBox
            icon = itemView.findViewById<View>(iconId) as TextView
            container = itemView.findViewById<View>(containerId) as LinearLayout
        }
    }

    /**
     * Guards only the reference held in filteredContacts, shared by the filter's publish step and
     * the bind and count paths. It does not guard the contents of the list.
     */
    private val lock = Any()

    fun interface OnItemClickListener {
        fun onItemClick(cb: CheckBox, pos: Int)
    }

    /**
     * Holds one listener, and a new call replaces the previous one. Until a listener is set, row
     * clicks do nothing.
     */
    fun setOnItemClickListener(onItemClick: OnItemClickListener) {
        onItemClickListener = onItemClick
    }

    fun setContacts(items: List<MultiSelectListItem>) {
        contacts = items
        // The shown list becomes the same list instance as the full list until a filter result
        // replaces it.
        setFilteredContacts(items)
        notifyDataSetChanged()
    }

    /**
     * Does not call notifyDataSetChanged, so the new mode appears only on rows bound after this
     * call.
     */
    fun setMultiSelect(value: Boolean) {
        multiSelect = value
    }

    /**
     * viewType is ignored, so every row gets the same layout from createRootLayout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val itemView = createRootLayout()
        return ContactViewHolder(itemView)
    }

    override fun onBindViewHolder(rawHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = rawHolder as ContactViewHolder
        val zangiContact = filteredContacts[position].contact
        // The first number's raw value, or null when there are no numbers. The click handler below
        // uses it to look up the stored contact in multi-select mode.
        val contactNumber: String? = zangiContact.numbers?.firstOrNull()?.number

        if (multiSelect) {
            val contact = getFilteredContacts()[position].contact
            holder.checkBox.visibility = View.GONE
            holder.contactName.text = contact
                    .getDisplayName()
            // measure(0, 0) passes unspecified size specs, so the checkbox reports its natural
            // width even while GONE. For example, a 48px checkbox gives the name 96px of end
            // padding, which keeps the text clear of the items aligned at the row's end.
            holder.checkBox.measure(0, 0)
            holder.contactName.setPadding(0, 0, holder.checkBox.measuredWidth * 2, 0)
            holder.contactName.gravity = Gravity.CENTER_VERTICAL
            holder.checkBox.isChecked = getFilteredContacts()[position].isChecked
            // Uses the first number's fullNumber as the avatar key, or null when the contact has
            // no numbers.
            var fullNumber: String? = null
            if (contact.numbers != null && contact.numbers.size > 0) {
                val number = contact.numbers[0]
                fullNumber = number.fullNumber
            }
            AvatarImageLoader.loadAvatar(ServiceRegistry.getContext(), holder.avatar,
                    fullNumber, contact.displayName, false, R.drawable.chat_default_avatar, null)
            // Visibility is set in both cases because rows are recycled and may still carry the
            // badge from an earlier contact.
            if (getFilteredContacts()[position].contact.isZangi) {
                holder.icon.visibility = View.VISIBLE
            } else {
                holder.icon.visibility = View.GONE
            }

            // Before notifying the listener, records the row's item and contact in AvatarManager.
            // position is the one captured at bind time.
            holder.container.setOnClickListener({
                if (onItemClickListener != null) {
                    AvatarManager.setCurrentItem(getFilteredContacts()[position])
                    AvatarManager.setSelectedContact(contact)
                    if (null != onItemClickListener) onItemClickListener!!.onItemClick(holder.checkBox, position)
                }
            })
        } else {
            // The item is refreshed before its check state is read two lines below.
            getFilteredContacts()[position].refresh()
            // The tag stores the bound position on the checkbox, so code holding only the checkbox
            // can map it back to its row.
            holder.checkBox.setTag(position)
            // Prefers name, then displayName, then first and last name joined by a space. For
            // example, with name and displayName null, "Ann" and "Lee" give "Ann Lee".
            val name: String = zangiContact.name ?: (zangiContact.displayName ?: zangiContact.firstName + " " + zangiContact.lastName)
            holder.contactName.text = name
            holder.checkBox.isChecked = filteredContacts[position].isChecked
            // The avatar is keyed by the first number's raw value when there is one. Otherwise
            // only the name identifies it.
            if (zangiContact.numbers != null && zangiContact.numbers.size > 0) {
                AvatarImageLoader.loadAvatar(ServiceRegistry.getContext(), holder.avatar,
                        zangiContact.numbers[0].number, name, false, R.drawable.chat_default_avatar, null)
            } else {
                AvatarImageLoader.loadAvatar(ServiceRegistry.getContext(), holder.avatar,
                        "", name, false, R.drawable.chat_default_avatar, null)
            }
        }
        val byExtId = false

        // In multi-select mode, looks up the stored contact by the row's first number and fills
        // AvatarManager only when a match exists. The listener is called either way.
        holder.container.setOnClickListener({
            if (onItemClickListener != null) {
                if (byExtId) {
                    if (multiSelect) {
                        if (Engine.getInstance().contactService.findContactByExtId(zangiContact.extId) != null) {
                            val contact = Engine.getInstance().contactService.findContactByExtId(zangiContact.extId)
                            AvatarManager.setCurrentItem(filteredContacts[position])
                            AvatarManager.setSelectedContact(contact)
                        }
                    }
                } else {
                    if (multiSelect) {
                        if (Engine.getInstance().contactService.findContactByNumber(contactNumber) != null) {
                            val contact = Engine.getInstance().contactService.findContactByNumber(contactNumber)
                            AvatarManager.setCurrentItem(filteredContacts[position])
                            AvatarManager.setSelectedContact(contact)
                        }
                    }
                }
                // The checkbox is built not clickable, so a tap on the row reaching this container
                // is how the listener learns of a toggle. It receives the checkbox to change.
                if (null != onItemClickListener) onItemClickListener!!.onItemClick(holder.checkBox, position)
            }
        })
    }

    /**
     * Counts the shown list, so the count follows the last published filter result.
     */
    override fun getItemCount(): Int {
        return getFilteredContacts().size
    }

    /**
     * The root carries containerId, and View.findViewById checks the view itself, so the holder's
     * container lookup returns this root.
     */
    private fun createRootLayout(): LinearLayout {
        val l = LinearLayout(ServiceRegistry.getContext())
        l.id = ContactViewHolder.containerId
        l.orientation = LinearLayout.VERTICAL
        l.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        addChildViews(l)
        return l
    }

    /**
     * Builds root LinearLayout > RelativeLayout holding the avatar, then the text column, checkbox
     * and badge. RelativeLayout resolves the text column's rule on checkBoxId even though the
     * checkbox is added after it.
     */
    private fun addChildViews(layout: LinearLayout) {
        val avatarLayout = createAvatarLayout()

        avatarLayout.addView(createTextColumn())
        avatarLayout.addView(createCheckBox())
        avatarLayout.addView(createZangiBadge())

        layout.addView(avatarLayout)
    }

    /**
     * Builds the badge, hidden until bind shows it for isZangi contacts in multi-select mode. It
     * takes the same end-aligned, centered place as the checkbox, which bind hides in that mode.
     */
    private fun createZangiBadge(): TextView {
        val view = TextView(ServiceRegistry.getContext())
        view.id = ContactViewHolder.iconId
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)
        // ALIGN_PARENT_END respects right-to-left layouts but exists only from API 17, so older
        // devices use ALIGN_PARENT_RIGHT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }

        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        view.setLayoutParams(layoutParams)
        view.backgroundDrawable = ServiceRegistry.getContext()!!.getResources().getDrawable(R.drawable.zangi_number_icon_grey)
        view.gravity = Gravity.CENTER
        view.setPadding(ViewUtils.dpToPx(10), 0, ViewUtils.dpToPx(10), ViewUtils.dpToPx(0))
        view.text = ServiceRegistry.getContext()!!.getResources().getString(R.string.titel_zangi_lowCase)
        view.setTextColor(ServiceRegistry.getContext()!!.getResources().getColor(R.color.color_white))
        view.textSize = 10f
        view.visibility = View.GONE

        return view
    }

    /**
     * Builds the checkbox. Turning off clicks and focus lets taps fall through to the container's
     * listener, and bind overwrites the initial checked state.
     */
    private fun createCheckBox(): AppCompatCheckBox {
        val checkBox = AppCompatCheckBox(ContextThemeWrapper(ServiceRegistry.getContext(), R.style.CheckBoxStyle))
        checkBox.id = ContactViewHolder.checkBoxId
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        checkBox.layoutParams = layoutParams
        checkBox.isChecked = true
        checkBox.isClickable = false
        checkBox.isFocusable = false
        checkBox.isFocusableInTouchMode = false
        checkBox.visibility = View.VISIBLE
        return checkBox
    }

    /**
     * Builds the text column, placed between the avatar and the checkbox by sibling rules and
     * inset 5dp from the avatar. It uses start/end rules from API 17 and left/right rules before
     * that.
     */
    private fun createTextColumn(): LinearLayout {
        val layout = LinearLayout(ServiceRegistry.getContext())
        val rp = RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT)
        val margin = ViewUtils.dpToPx(5)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rp.addRule(RelativeLayout.END_OF, ContactViewHolder.avatarId)
            rp.addRule(RelativeLayout.START_OF, ContactViewHolder.checkBoxId)
            rp.marginStart = margin
        } else {
            rp.addRule(RelativeLayout.RIGHT_OF, ContactViewHolder.avatarId)
            rp.addRule(RelativeLayout.LEFT_OF, ContactViewHolder.checkBoxId)
            rp.leftMargin = margin
        }
        rp.addRule(RelativeLayout.CENTER_VERTICAL)
        layout.layoutParams = rp
        layout.orientation = LinearLayout.VERTICAL

        val nameView = TextView(ServiceRegistry.getContext())
        nameView.id = ContactViewHolder.contactNameId
        nameView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        nameView.setTextColor(ServiceRegistry.getContext()!!.getResources().getColor(R.color.primary_text_color_in_settings_page))
        nameView.textSize = 16f
        // Long names stay on one line and are cut with an ellipsis at the end.
        nameView.maxLines = 1
        nameView.ellipsize = TextUtils.TruncateAt.END

        layout.addView(nameView)

        return layout
    }

    /**
     * Builds the avatar container, padded equally on all sides by one dimension. The avatar is
     * square because the same dimension gives both width and height.
     */
    private fun createAvatarLayout(): RelativeLayout {
        val layout = RelativeLayout(ServiceRegistry.getContext())
        val lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)
        val padding = ServiceRegistry.getContext()!!.getResources().getDimension(R.dimen.settings_pages_style_7_avatar_bottom_margin).toInt()
        layout.setPadding(padding, padding, padding, padding)
        layout.layoutParams = lp

        val av = ImageView(ServiceRegistry.getContext())
        av.id = ContactViewHolder.avatarId
        val width = ServiceRegistry.getContext()!!.getResources().getDimension(R.dimen.multiselect_item_avatar).toInt()
        val height = ServiceRegistry.getContext()!!.getResources().getDimension(R.dimen.multiselect_item_avatar).toInt()
        val avatarLayoutParams = RelativeLayout.LayoutParams(width, height)
        avatarLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        avatarLayoutParams.rightMargin = ServiceRegistry.getContext()!!.getResources().getDimension(R.dimen.settings_pages_style_7_row_right_margin).toInt()
        av.layoutParams = avatarLayoutParams
        av.isClickable = false
        av.isSaveEnabled = true
        av.scaleType = ImageView.ScaleType.CENTER_CROP
        // The default avatar shows until AvatarImageLoader supplies an image at bind time.
        av.setImageDrawable(ServiceRegistry.getContext()!!.getResources().getDrawable(R.drawable.chat_default_avatar))

        layout.addView(av)

        return layout
    }

    /**
     * Returns a new ContactFilter on each call, and all of them work on this adapter's lists.
     */
    override fun getFilter(): Filter {
        return ContactFilter()
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the main thread. The
     * list is swapped under lock in publishResults, just before the view is told to redraw.
     */
    inner class ContactFilter : Filter() {
        /**
         * Runs on a worker thread. Names and emails are lowercased before comparing, while numbers
         * are compared as stored against the lowercased query. For example, "An" matches the name
         * "Anna", and "555" matches a number containing 555. Items keep their source order, and
         * the continue and break steps add each item at most once.
         */
        override fun performFiltering(filter: CharSequence): Filter.FilterResults {

            val filterString = filter.toString().lowercase()
            val results = FilterResults()
            val filteredList: MutableList<MultiSelectListItem> = ArrayList<MultiSelectListItem>()
            // Reads the full list once into a local, so a setContacts call during filtering does
            // not change the source in mid-loop.
            val allContacts = contacts


            // An empty query shows the items given to setContacts again. If none were given, it
            // builds the list from contact storage as new MultiSelectListItem objects.
            if (filterString == "") {

                if (allContacts.isNotEmpty()) {
                    filteredList.addAll(allContacts)
                } else {
                    for (contactForFilter in Engine.getInstance().contactService.contactStorage.getContacts()) {
                        // These wrappers are new objects, so check states held on items from an
                        // earlier list do not carry over.
                        val contactItem = MultiSelectListItem()
                        contactItem.contact = contactForFilter
                        filteredList.add(contactItem)
                    }
                }

            } else {
                // A non-empty query searches the full list given to setContacts, or the shown
                // list if none was given.
                for (item in if (allContacts.isNotEmpty()) allContacts else getFilteredContacts()) {
                    val contact = item.contact
                    if (contact != null) {

                        // A null name gives null here, which is not true, so the search moves on
                        // to numbers and emails.
                        if (contact.name?.lowercase()?.contains(filterString) == true) {
                            filteredList.add(item)
                            continue
                        }
                        if (contact.numbers != null && contact.numbers.size > 0) {
                            for (contactNumber in contact.numbers) {
                                // && binds tighter than ||, so an entry matches if its non-null
                                // number contains the query or its non-null email, lowercased,
                                // contains it.
                                if (contactNumber.number != null && contactNumber.number.contains(filterString) ||
                                        contactNumber.email != null && contactNumber.email.lowercase().contains(filterString)) {
                                    filteredList.add(item)
                                    break
                                }
                            }
                        }
                    }
                }

            }
            results.values = filteredList
            results.count = filteredList.size
            return results
        }

        /**
         * Runs on the main thread. It swaps in the new list under the lock and then redraws every
         * row.
         */
        override fun publishResults(filter: CharSequence, filterResults: FilterResults) {
            @Suppress("UNCHECKED_CAST")
            setFilteredContacts(filterResults.values as List<MultiSelectListItem>)
            notifyDataSetChanged()
        }
    }

    /**
     * Only reading the reference is locked. Callers use the returned list outside the lock.
     */
    private fun getFilteredContacts(): MutableList<MultiSelectListItem> {
        synchronized(lock) {
            return filteredContacts
        }
    }

    /**
     * Stores the given list itself, without copying it, as the new shown list.
     */
    private fun setFilteredContacts(filteredContacts: List<MultiSelectListItem>) {
        synchronized(lock) {
            this.filteredContacts = filteredContacts as MutableList<MultiSelectListItem>
        }
    }
}
