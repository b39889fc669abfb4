// Stands in for Anko (org.jetbrains.anko, not served by Maven Central): view properties the app sets (colours, backgrounds, paddings, text flags).
package org.jetbrains.anko

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * Each property forwards to its Android setter, and a padding setter keeps the other three sides;
 * reading allCaps, backgroundResource or imageResource throws UnsupportedOperationException.
 */
private fun writeOnly(name: String): Nothing =
        throw UnsupportedOperationException("$name can only be set")

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

var TextView.hintTextColor: Int
    get() = currentHintTextColor
    set(value) = setHintTextColor(value)

/**
 * The getter reads maxLines == 1, whereas Anko gives singleLine no usable getter.
 */
var TextView.singleLine: Boolean
    get() = maxLines == 1
    set(value) = setSingleLine(value)

var TextView.allCaps: Boolean
    get() = writeOnly("allCaps")
    set(value) = setAllCaps(value)

/** The colour of a plain colour background; 0 when the background is not a single colour. */
var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: 0
    set(value) = setBackgroundColor(value)

var View.backgroundResource: Int
    get() = writeOnly("backgroundResource")
    set(value) = setBackgroundResource(value)

var View.backgroundDrawable: Drawable?
    get() = background
    set(value) {
        background = value
    }

var ImageView.imageResource: Int
    get() = writeOnly("imageResource")
    set(value) = setImageResource(value)

var View.leftPadding: Int
    get() = paddingLeft
    set(value) = setPadding(value, paddingTop, paddingRight, paddingBottom)

var View.topPadding: Int
    get() = paddingTop
    set(value) = setPadding(paddingLeft, value, paddingRight, paddingBottom)

var View.rightPadding: Int
    get() = paddingRight
    set(value) = setPadding(paddingLeft, paddingTop, value, paddingBottom)

var View.bottomPadding: Int
    get() = paddingBottom
    set(value) = setPadding(paddingLeft, paddingTop, paddingRight, value)
