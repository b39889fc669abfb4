package com.zalrebex.zangi.interfaces

/**
 * A tab whose toolbar search can be asked whether it is open and be closed.
 */
interface SearchListener {
    fun isSearchExpanded(): Boolean

    fun collapseSearch(): Boolean
}
