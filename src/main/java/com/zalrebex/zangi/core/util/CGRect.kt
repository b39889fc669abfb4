/*
 * Rectangle built from an origin CGPoint and a CGSize, with width and height read through to the
 * size.
 */
package com.zalrebex.zangi.core.util

class CGRect(x: Float, y: Float, width: Float, height: Float) {
    val origin: CGPoint = CGPoint(x, y)
    val size: CGSize = CGSize(width, height)
    val width: Float
        get() = size.width
    val height: Float
        get() = size.height
    /**
     * Far edges are origin plus extent, for example x 10 with width 5 gives a maxX of 15.
     */
    fun getMaxX() =  origin.x + size.width
    fun getMaxY() =  origin.y + size.height
    companion object {
        fun zero(): CGRect {
            return CGRect(0f, 0f, 0f, 0f)
        }
    }
}
