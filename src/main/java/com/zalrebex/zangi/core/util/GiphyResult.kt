/*
 * Serializable record of one GIF search result: its id, gif and thumbnail URLs, real size and
 * layout frame.
 */
package com.zalrebex.zangi.core.util

import java.io.Serializable

data class GiphyResult(
    var id: String?,
    var urlGif:String?,
    var urlThumb:String?,
    var realWidth: Float,
    var realHeight:Float,
    var frame: CGRect): Serializable
