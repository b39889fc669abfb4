/*
 * TextView whose three constructors all apply one Typeface, loaded once from the app assets when
 * the companion object initializes, so every instance shares that font.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView
import com.zalrebex.zangi.ZangiMainApplication

class UiTextView : TextView {
    companion object {
        private var typeFace: Typeface? = null

        init {
            // Runs once per process, on first use of the class; a missing asset makes
            // createFromAsset throw at that point.
            typeFace = Typeface.createFromAsset(ZangiMainApplication.getContext().getAssets(), "NeoTechProRegular.ttf")
        }
    }

    constructor(context: Context?) : super(context) { typeface = typeFace }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) { typeface = typeFace }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) { typeface = typeFace }

    private fun setFont(context: Context?): Typeface {
        val typeFace = Typeface.createFromAsset(context?.getAssets(), "NeoTechProRegular.ttf")
        return typeFace
    }

}
