/*
 * Shows a list of ContactEntry values in a RecyclerView, with one TransferContactListItem per row.
 * Each item gets this adapter as its delegate, so a selection made inside an item comes back
 * through onContactSelected and is passed on to the listener.
 */
package com.zalrebex.zangi.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.zalrebex.zangi.items.TransferContactListItem
import com.zalrebex.zangi.utils.ContactEntry

class TransferContactsAdapter(private val activity: Activity, dataSource: List<ContactEntry>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), TransferContactListItem.Delegate {
    private var listener: ContactSelectionListener? = null
    /**
     * Replaced whole by setContacts and never edited in place here.
     */
    private var contacts = dataSource

    interface ContactSelectionListener {
        fun onContactSelected(integer: Int?)
    }

    fun getContacts(): List<ContactEntry> {
        return contacts
    }

    fun setListener(listener: ContactSelectionListener?) {
        this.listener = listener
    }

    /**
     * Builds a single view type whatever viewType is, and registers this adapter as the item's
     * delegate before wrapping it.
     */
    fun createItemViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val listItem = TransferContactListItem(activity)
        listItem.setDelegate(this)
        val viewHolder = ItemViewHolder(listItem as TransferContactListItem)
        return viewHolder
    }

    /**
     * notifyDataSetChanged rebinds every row, since no per-item changes are reported.
     */
    fun setContacts(dataSource: List<ContactEntry>) {
        contacts = dataSource
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return contacts.size
    }

    fun bindItemViewHolder(holder: ItemViewHolder, position: Int) {
        val contactsListItem = holder.itemView as TransferContactListItem
        // The item gets the entry and its position; the cast in onBindViewHolder holds because
        // createItemViewHolder is the only place holders are made.
        contactsListItem.configureItem(contacts[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemViewHolder(parent,viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItemViewHolder(holder as ItemViewHolder,position)
    }

    class ItemViewHolder(itemView: TransferContactListItem) : RecyclerView.ViewHolder(itemView) {
        private val avatarImage = itemView.getAvatarImg()
        private val nameView = itemView.getName()
    }

    /**
     * Passes the item's value on unchanged; with no listener set, the selection is dropped.
     */
    override fun onContactSelected(integer: Int?) {
        listener?.onContactSelected(integer)
    }
}
