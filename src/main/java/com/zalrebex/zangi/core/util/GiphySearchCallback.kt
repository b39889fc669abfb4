/*
 * Search-only contract with the same signature as GiphyApi.search, delivering its results through
 * the completion block.
 */
package com.zalrebex.zangi.core.util

interface GiphySearchCallback{
    fun search(string: String, offset: Int, completionBlock: (List<GiphyResult>) -> Unit)
}
