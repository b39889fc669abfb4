/*
 * Leaves pages at or left of center untouched and hides pages more than one width away. The
 * incoming right-hand page is held in place, fading in and growing from 75% to full size.
 */
package com.zalrebex.zangi.mediabrowser

import android.support.v4.view.ViewPager
import android.view.View

class ZoomPageTransformer : ViewPager.PageTransformer{

    override fun transformPage(view: View, position : Float ) {
        val pageWidth = view .width

        when {
            position < -1 -> view.alpha = 0f
            position <= 0 -> {
                view.alpha = 1f
                view.translationX = 0f
                view.scaleX = 1f
                view.scaleY = 1f
            }
            position <= 1 -> {
                view.alpha = 1 - position
                view.translationX = pageWidth * -position
                // At position 0.5 the page has scale 0.875 and alpha 0.5.
                val scaleFactor = min .toFloat() + (1 - min)  * (1 - Math. abs (position))
                view. scaleX = scaleFactor
                view. scaleY = scaleFactor
            }
            else -> view.alpha = 0f
        }
    }

    companion object {
        private var min = 0.75f
    }
}
