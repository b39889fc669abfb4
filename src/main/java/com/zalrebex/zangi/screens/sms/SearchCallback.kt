package com.zalrebex.zangi.screens.sms

import com.zalrebex.zangi.core.model.sms.ZangiMessage

/**
 * Results of a SearchHelper run, delivered on the main thread.
 */
interface SearchCallback {
    fun onResultsLoaded(list: List<ZangiMessage>?)

    /** pos counts from the newest result (0) up to resultSize - 1. */
    fun goToMessage(l: Long, pos: Int, resultSize: Int)

    fun onSearchKeyChanged(searchKey: String)

    fun onNotFound()

    fun onFound(pos: Int)
}
