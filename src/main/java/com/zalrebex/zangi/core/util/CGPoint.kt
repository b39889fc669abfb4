/*
 * Mutable float point; zero() builds a new instance, so changing it affects no other caller.
 */
package com.zalrebex.zangi.core.util

data class CGPoint(
        var x: Float = 0.toFloat(),
        var y: Float = 0.toFloat()) {
    companion object {
        fun zero(): CGPoint {
            return CGPoint(0f, 0f)
        }
    }
}
