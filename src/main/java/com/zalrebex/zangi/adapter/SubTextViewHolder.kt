/*
 * Holds a RecyclerView row's sub-text TextView, found once at construction, so binding only sets
 * its text.
 */
package com.zalrebex.zangi.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.x2one.flow.R

class SubTextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val subTextView = itemView.findViewById<View>(R.id.cache_sub_text) as TextView

    fun setSubText(text: String) {
        subTextView.text = text
    }
}
