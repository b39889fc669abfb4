/*
 * Shows a list of ContactEntry items for forwarding, one code-built ForwardHorizontalListItem per
 * row. Each bound item reports selection back to this adapter through a weak reference. The
 * adapter passes the position on to an ItemSelectionListener, which it also holds weakly.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.zalrebex.zangi.items.ForwardHorizontalListItem
import com.zalrebex.zangi.items.ForwardItemViewHolder
import com.zalrebex.zangi.utils.ContactEntry
import java.lang.ref.WeakReference

class ForwardListAdapter(private var context: Context, private var items: List<ContactEntry>) : RecyclerView.Adapter<ForwardItemViewHolder>(), ForwardHorizontalListItem.Delegate {

    /**
     * Stays null until setDelegate is called; selections made before then, or after the listener
     * is garbage-collected, are silently dropped.
     */
    private var delegate: WeakReference<ItemSelectionListener>? = null

    fun setDelegate(delegate: WeakReference<ItemSelectionListener>) {
        this.delegate = delegate
    }

    /**
     * viewType is ignored because every row is the same item class built in code, with no layout
     * inflation.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ForwardItemViewHolder {
        val item = ForwardHorizontalListItem(context)
        return ForwardItemViewHolder(item)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Rows are recycled, so the entry, its position and the delegate are all set again on every
     * bind. This keeps the position reported on selection correct for the row's current content.
     */
    override fun onBindViewHolder(holder: ForwardItemViewHolder, position: Int) {
        val item = holder.itemView as ForwardHorizontalListItem
        item.configureItem(items[position], position)
        item.setDelegate(WeakReference(this))
    }

    /**
     * Relays the position unchanged; the listener reads the entry from the same list by index.
     */
    override fun onItemSelected(position: Int) {
        delegate?.get()?.onItemSelected(position)
    }

    interface ItemSelectionListener {
        fun onItemSelected(position: Int)
    }
}
