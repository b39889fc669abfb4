/*
 * Binds the footer built by CacheFooterComponent. An empty string means the size is still being
 * computed, so the spinner shows. Any other value hides the spinner and shows the value as text.
 */
package com.zalrebex.zangi.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.x2one.flow.R

class CacheFooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val footerText: TextView = itemView.findViewById<View>(R.id.cache_footer_text) as TextView
    private val footerSize: TextView = itemView.findViewById<View>(R.id.cache_footer_size) as TextView
    private val footerProgress: ProgressBar = itemView.findViewById<View>(R.id.cache_footer_progress) as ProgressBar

    /**
     * The check uses equals, so only a String "" counts as loading; e.g. "12 MB" shows the size,
     * and a non-String value is shown through toString().
     */
    fun bind(cache: Any) {
        if (cache == "") {
            footerSize.visibility = View.GONE
            footerProgress.visibility = View.VISIBLE
        } else {
            footerSize.visibility = View.VISIBLE
            footerProgress.visibility = View.GONE
        }
        // Runs in both branches, so while loading the hidden label is cleared to empty text.
        footerSize.text = cache.toString()
    }
}
