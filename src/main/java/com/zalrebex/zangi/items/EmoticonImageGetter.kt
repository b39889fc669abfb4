package com.zalrebex.zangi.items

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.text.Html
import android.util.TypedValue

/**
 * Draws the smileys of a message's markup (<img src="drawable id">) inline with the text:
 * [large] smileys for a message made of smileys only, text-sized ones otherwise.
 */
class EmoticonImageGetter(private val resources: Resources, private val large: Boolean) : Html.ImageGetter {

    override fun getDrawable(source: String?): Drawable? {
        val id = source?.toIntOrNull() ?: return null
        val drawable = try {
            resources.getDrawable(id)
        } catch (e: Resources.NotFoundException) {
            return null
        }
        val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, if (large) 32f else 20f, resources.displayMetrics).toInt()
        drawable.setBounds(0, 0, size, size)
        return drawable
    }
}
