package com.zalrebex.zangi

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.view.animation.Animation
import android.view.animation.Transformation

/** View helpers: dp to pixels, visibility, keyboard. */
object ViewUtils {

    /** [dp] density-independent pixels in pixels of this screen. */
    @JvmStatic
    fun dpToPx(dp: Int): Int = Math.round(dp * Resources.getSystem().displayMetrics.density)

    @JvmStatic
    fun dp(dp: Int): Int = dpToPx(dp)

    @JvmStatic
    fun hide(view: View?) {
        view?.visibility = View.GONE
    }

    @JvmStatic
    fun show(view: View?) {
        view?.visibility = View.VISIBLE
    }

    @JvmStatic
    fun hideView(view: View?) = hide(view)

    @JvmStatic
    fun showView(view: View?) = show(view)

    @JvmStatic
    fun isVisible(view: View?): Boolean = view != null && view.visibility == View.VISIBLE

    @JvmStatic
    fun hideKeyboard(view: View?) {
        view ?: return
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Shrinks the view's height to nothing, then hides it. */
    @JvmStatic
    fun collapse(view: View) {
        val startHeight = view.measuredHeight
        if (startHeight <= 0) {
            hide(view)
            return
        }
        val heightParam = view.layoutParams.height
        val animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                if (interpolatedTime >= 1f) {
                    view.visibility = View.GONE
                    // the view shows at its own height again when made visible
                    view.layoutParams.height = heightParam
                } else {
                    view.layoutParams.height = startHeight - (startHeight * interpolatedTime).toInt()
                    view.requestLayout()
                }
            }

            override fun willChangeBounds(): Boolean = true
        }
        // 1dp per millisecond
        animation.duration = (startHeight / view.context.resources.displayMetrics.density).toLong()
        view.startAnimation(animation)
    }
}
