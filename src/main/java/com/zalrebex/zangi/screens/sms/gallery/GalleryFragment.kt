/*
 * Builds a three-column grid in code whose adapter marks the cells found in selected. refresh()
 * loads entries through GalleryManager on the app's executor and applies them on the main handler,
 * where the taps also change items and selected. Each tap, and clearSelection, reports a copy of
 * the selection in tap order to the listener's onContactsLoaded. The SelectionPresenter methods
 * let the host read or clear the selection.
 */
package com.zalrebex.zangi.screens.sms.gallery

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.core.common.GalleryItem
import com.zalrebex.zangi.interfaces.SelectionPresenter

/**
 * The gallery panel under the conversation input: a grid of device photos and videos. Tapping a
 * cell selects or unselects it; the listener hears every change of the selection.
 */
class GalleryFragment : Fragment(), SelectionPresenter {

    interface GalleryListener {
        fun onContactsLoaded(contacts: List<GalleryItem>?)
    }

    private var listener: GalleryListener? = null
    private var items: List<GalleryItem> = emptyList()
    /**
     * No duplicates, and iteration keeps tap order. Membership goes by GalleryItem equality, which
     * for PhotoEntry and VideoEntry means equal fields.
     */
    private val selected = LinkedHashSet<GalleryItem>()
    private var grid: GridView? = null

    private val adapter = object : BaseAdapter() {
        override fun getCount(): Int = items.size

        override fun getItem(position: Int): GalleryItem = items[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled cell is reused only when it is a ConversationGalleryItem. configureItem
            // sets both the item and its selected state, since a recycled cell still shows its
            // earlier item.
            val cell = convertView as? ConversationGalleryItem ?: ConversationGalleryItem(parent.context)
            val item = items[position]
            cell.configureItem(item, selected.contains(item))
            return cell
        }
    }

    fun setListener(listener: GalleryListener?) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val gridView = GridView(inflater.context)
        gridView.numColumns = 3
        gridView.stretchMode = GridView.STRETCH_COLUMN_WIDTH
        gridView.adapter = adapter
        gridView.setOnItemClickListener { _, _, position, _ ->
            val item = items[position]
            // remove returns false when the item wasn't selected, so one call both tests and
            // toggles the item.
            if (!selected.remove(item)) {
                selected.add(item)
            }
            adapter.notifyDataSetChanged()
            // The listener gets a copy, so later taps don't change the list it holds.
            listener?.onContactsLoaded(ArrayList(selected))
        }
        grid = gridView
        // Loading starts again with every new view.
        refresh()
        return gridView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        grid = null
    }

    /** Reads the gallery again off the main thread and shows it. */
    fun refresh() {
        // The background load takes the application context, not the activity. A detached fragment
        // has no context and loads nothing.
        val context = context?.applicationContext ?: return
        ZangiApplication.getMainExecutor().execute {
            val loaded = GalleryManager.getInstance().getEntries(context)
            ZangiApplication.getMainHandler().post {
                items = loaded
                // Keeps only the selected entries still present in the new load, matched by
                // equality.
                selected.retainAll(loaded)
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun selectedCount(): Int = selected.size

    /**
     * A copy, in tap order.
     */
    override fun selectedItems(): Collection<GalleryItem> = ArrayList(selected)

    override fun clearSelection() {
        selected.clear()
        adapter.notifyDataSetChanged()
        listener?.onContactsLoaded(ArrayList(selected))
    }
}
