package com.zalrebex.zangi.interfaces

/**
 * A tapped row of a list or action sheet, by position.
 */
fun interface ItemClickListener2 {
    fun onClick(position: Int)
}
