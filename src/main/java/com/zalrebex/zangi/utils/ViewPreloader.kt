package com.zalrebex.zangi.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

/**
 * Inflates layouts ahead of time, so that resources and view classes are loaded before the
 * screen that uses them opens.
 */
object ViewPreloader {

    interface Callback {
        fun onPreloaded()
    }

    /**
     * Inflates each layout count times (at least once) with the inflater (the context's when
     * null); the callback, if any, is told when done.
     */
    @JvmStatic
    fun preload(context: Context, inflater: LayoutInflater?, parent: ViewGroup?, layouts: IntArray?, attachToRoot: Boolean, count: Int, callback: Callback?) {
        val layoutInflater = inflater ?: LayoutInflater.from(context)
        if (layouts != null) {
            for (layout in layouts) {
                repeat(maxOf(count, 1)) {
                    layoutInflater.inflate(layout, parent, attachToRoot && parent != null)
                }
            }
        }
        callback?.onPreloaded()
    }
}
