package com.zalrebex.zangi.items

import android.support.v7.widget.RecyclerView
import android.view.View

/** Holder of one ForwardHorizontalListItem of the forward list. */
class ForwardItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
