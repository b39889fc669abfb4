package com.zalrebex.zangi.adapter

import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.enums.SearchTitleType
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.items.ConversationListItem
import com.zalrebex.zangi.listeners.ItemClickListener
import com.zalrebex.zangi.utils.ConversationUtils
import com.x2one.flow.R
import java.text.DateFormat
import java.util.Date

/**
 * The chats list: conversations, and while searching the mixed result with section headers
 * (SearchTitleType), contacts (ZangiContact) and messages (ZangiMessage). A tap goes to the item
 * click listener. A long press on a conversation starts the selection; while chats are selected a
 * tap toggles them.
 */
class ChatListAdapter(private val fragment: Fragment, private val itemClickListener: ItemClickListener?) :
        RecyclerView.Adapter<ChatListAdapter.RowHolder>() {

    /** The selection of chats, kept by the chats screen. */
    interface AdapterListener {
        fun onConversationLongClick(item: ConversationListItem)

        fun toggleSelection(jid: String): Boolean

        fun isSelectionMode(): Boolean

        fun isSelected(jid: String): Boolean

        fun getSelectedJids(): List<String>
    }

    class RowHolder(view: View) : RecyclerView.ViewHolder(view)

    /** The screen showing the list. */
    @JvmField
    var screen: Fragment? = null

    private var adapterListener: AdapterListener? = null
    private val items = ArrayList<Any>()
    private var searchText: String = ""

    fun setAdapterListener(listener: AdapterListener?) {
        adapterListener = listener
    }

    fun setItems(list: List<Any>, search: String?) {
        items.clear()
        // Chats show their contact's (or profile's) name and unread count, as rows updated later do.
        list.forEach { items.add(if (it is SmsConversation) ConversationUtils.prepareConversation(it)!! else it) }
        searchText = search ?: ""
        notifyDataSetChanged()
    }

    fun getItems(): MutableList<Any> = items

    fun getItem(position: Int): Any? = items.getOrNull(position)

    override fun getItemCount(): Int = items.size

    fun getConversationCount(): Int = items.count { it is SmsConversation }

    fun refreshItems() {
        notifyDataSetChanged()
    }

    /** Rows whose content depends on time (e.g. self-deleting messages) are drawn again. */
    fun refreshLiveItems() {
        notifyDataSetChanged()
    }

    fun resetSelection() {
        notifyDataSetChanged()
    }

    fun removeConversation(jid: String?) {
        if (jid == null) return
        val index = indexOfConversation(jid)
        if (index >= 0) {
            items.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    /**
     * The conversation is read again from the store. A new one comes in at the top; with
     * [updatePosition] a known one moves to its place in the order (pinned first, then newest).
     */
    fun updateConversation(jid: String?, updatePosition: Boolean) {
        if (jid == null) return
        val conversation = ConversationUtils.prepareConversation(ZangiEngine.getInstance().getConversationService().getConversation(jid))
        val index = indexOfConversation(jid)
        if (conversation == null) {
            if (index >= 0) {
                items.removeAt(index)
                notifyItemRemoved(index)
            }
            return
        }
        if (index >= 0) {
            items[index] = conversation
            if (updatePosition) sortConversations() else notifyItemChanged(index)
        } else {
            items.add(0, conversation)
            sortConversations()
        }
    }

    /** Pinned chats first, then by the time of the last message, newest first. */
    fun sortConversations() {
        if (items.all { it is SmsConversation }) {
            items.sortWith(compareByDescending<Any> { (it as SmsConversation).isPinned }
                    .thenByDescending { (it as SmsConversation).lastUpdateDate })
        }
        notifyDataSetChanged()
    }

    fun indexOfConversation(jid: String): Int =
            items.indexOfFirst { it is SmsConversation && it.conversationJid == jid }

    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is SmsConversation -> TYPE_CONVERSATION
        is SearchTitleType -> TYPE_TITLE
        else -> TYPE_TEXT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        val context = parent.context
        val view: View = when (viewType) {
            TYPE_CONVERSATION -> ConversationListItem(context)
            TYPE_TITLE -> {
                val title = TextView(context)
                title.setPadding(ViewUtils.dpToPx(16), ViewUtils.dpToPx(8), ViewUtils.dpToPx(16), ViewUtils.dpToPx(4))
                title.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
                title.setTypeface(title.typeface, Typeface.BOLD)
                title
            }
            else -> {
                val row = LinearLayout(context)
                row.orientation = LinearLayout.VERTICAL
                row.setPadding(ViewUtils.dpToPx(16), ViewUtils.dpToPx(8), ViewUtils.dpToPx(16), ViewUtils.dpToPx(8))
                val name = TextView(context)
                name.id = R.id.display_name
                name.setTextColor(Color.BLACK)
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                name.setSingleLine(true)
                val detail = TextView(context)
                detail.setTextColor(Color.DKGRAY)
                detail.setSingleLine(true)
                row.addView(name)
                row.addView(detail)
                row
            }
        }
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return RowHolder(view)
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val item = items[position]
        val view = holder.itemView
        when (item) {
            is SmsConversation -> {
                val row = view as ConversationListItem
                row.configure(item, adapterListener?.isSelected(item.conversationJid ?: "") == true)
            }
            is SearchTitleType -> (view as TextView).setText(when (item) {
                SearchTitleType.TITLE_CHAT_CONTACTS -> R.string.search_title_chats
                SearchTitleType.TITLE_OTHER_CONTACTS -> R.string.search_title_contacts
                SearchTitleType.TITLE_MESSAGES -> R.string.search_title_messages
            })
            is ZangiContact -> bindText(view, item.name ?: item.displayNumber, item.displayNumber)
            is ZangiMessage -> {
                val time = item.time ?: 0L
                val date = if (DateUtils.isToday(time)) DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(time))
                else DateFormat.getDateInstance(DateFormat.SHORT).format(Date(time))
                bindText(view, item.msg, (item.chat ?: "") + "  " + date)
            }
        }
        // Section headers are not items: they take no taps.
        if (item is SearchTitleType) {
            view.setOnClickListener(null)
            view.setOnLongClickListener(null)
            view.isClickable = false
            return
        }
        view.setOnClickListener { onClick(holder) }
        view.setOnLongClickListener { onLongClick(holder) }
    }

    private fun bindText(view: View, title: String?, detail: String?) {
        val row = view as LinearLayout
        (row.getChildAt(0) as TextView).text = title ?: ""
        (row.getChildAt(1) as TextView).text = detail ?: ""
    }

    private fun onClick(holder: RowHolder) {
        val position = holder.adapterPosition
        if (position == RecyclerView.NO_POSITION) return
        val item = items[position]
        val listener = adapterListener
        if (listener != null && listener.isSelectionMode()) {
            if (item is SmsConversation) {
                listener.toggleSelection(item.conversationJid ?: return)
                notifyItemChanged(position)
            }
            return
        }
        itemClickListener?.onItemClick(holder.itemView, position)
    }

    private fun onLongClick(holder: RowHolder): Boolean {
        val position = holder.adapterPosition
        if (position == RecyclerView.NO_POSITION) return false
        val item = items[position] as? SmsConversation ?: return false
        val listener = adapterListener
        if (listener == null) {
            itemClickListener?.onItemLongClick(holder.itemView, position)
            return true
        }
        val jid = item.conversationJid ?: return false
        if (listener.isSelectionMode()) {
            listener.toggleSelection(jid)
        } else {
            // The first long press starts the selection and brings up the selection bar.
            listener.toggleSelection(jid)
            listener.onConversationLongClick(holder.itemView as ConversationListItem)
        }
        notifyItemChanged(position)
        return true
    }

    companion object {
        private const val TYPE_CONVERSATION = 0
        private const val TYPE_TITLE = 1
        private const val TYPE_TEXT = 2
    }
}
