package com.zalrebex.zangi.listeners

import android.view.View

/**
 * Taps on a list row, by position.
 */
interface ItemClickListener {
    fun onItemClick(v: View, position: Int)

    fun onItemLongClick(v: View, position: Int)
}
