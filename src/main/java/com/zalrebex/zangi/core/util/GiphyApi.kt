/*
 * Callback-based GIF search by text and page offset, plus lookup of a single media id.
 */
package com.zalrebex.zangi.core.util

interface GiphyApi{
    fun search(string: String, offset: Int, completionBlock: (List<GiphyResult>) -> Unit)
    fun fetch(media_id: String, completionBlock: ((GiphyResult) -> Unit))

}
