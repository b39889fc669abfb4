/*
 * Mutable float width and height pair; zero() returns a new empty size on each call.
 */
package com.zalrebex.zangi.core.util

data class CGSize(
        var width: Float = 0.toFloat(),
        var height: Float = 0.toFloat()) {

    companion object {

        fun zero(): CGSize {
            return CGSize(0f, 0f)
        }
    }
}
