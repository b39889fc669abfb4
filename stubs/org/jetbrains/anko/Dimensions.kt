// Stands in for Anko (org.jetbrains.anko, not served by Maven Central): size constants and dp/dimen helpers the app calls.
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup

/** Layout size meaning "as big as the parent". */
const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT

/** Layout size meaning "as big as the content". */
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

/** Converts dp to pixels with this context's display density. */
fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun Context.dip(value: Float): Int = (value * resources.displayMetrics.density).toInt()

fun View.dip(value: Int): Int = context.dip(value)

fun View.dip(value: Float): Int = context.dip(value)

/** Pixel size of a dimension resource. */
fun View.dimen(resource: Int): Int = context.resources.getDimensionPixelSize(resource)
