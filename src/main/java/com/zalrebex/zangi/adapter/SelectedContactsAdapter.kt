package com.zalrebex.zangi.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.items.MultiSelectListItem
import com.zalrebex.zangi.utils.AvatarImageLoader
import com.x2one.flow.R
import java.lang.ref.WeakReference

/**
 * The strip of contacts picked so far in the multi-select picker: avatar and first name. Tapping
 * one asks the listener to remove it.
 */
class SelectedContactsAdapter(private val context: Context, items: MutableList<MultiSelectListItem>) : RecyclerView.Adapter<SelectedContactsAdapter.Holder>() {

    interface Listener {
        fun onItemRemoved(i: Int)
    }

    private var items: List<MultiSelectListItem> = ArrayList(items)
    private var listener: WeakReference<Listener>? = null

    fun setListener(listener: WeakReference<Listener>) {
        this.listener = listener
    }

    fun setItems(items: MutableList<MultiSelectListItem>) {
        this.items = ArrayList(items)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        column.gravity = Gravity.CENTER_HORIZONTAL
        column.layoutParams = RecyclerView.LayoutParams(ViewUtils.dpToPx(64), ViewGroup.LayoutParams.WRAP_CONTENT)
        val avatar = ImageView(context)
        avatar.layoutParams = LinearLayout.LayoutParams(ViewUtils.dpToPx(44), ViewUtils.dpToPx(44))
        val name = TextView(context)
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        name.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        name.maxLines = 1
        name.ellipsize = TextUtils.TruncateAt.END
        name.gravity = Gravity.CENTER_HORIZONTAL
        column.addView(avatar)
        column.addView(name)
        return Holder(column, avatar, name)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val contact = items[position].contact
        holder.name.text = contact?.firstName ?: contact?.name ?: ""
        AvatarImageLoader.loadAvatar(context, holder.avatar, contact?.ppUriSuffix, contact?.name, false, R.drawable.default_contact_avatar)
        holder.itemView.setOnClickListener {
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) listener?.get()?.onItemRemoved(pos)
        }
    }

    class Holder(itemView: View, val avatar: ImageView, val name: TextView) : RecyclerView.ViewHolder(itemView)
}
