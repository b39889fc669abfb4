package com.zalrebex.zangi.extended

import android.support.design.widget.FloatingActionButton
import android.view.View
import android.view.animation.DecelerateInterpolator

/** Moves the home screen's floating button in and out of view. */
object ScrollingFABBehavior {

    /**
     * [direction] below 0 brings the button back into place (shown, with a short pop); above 0 it
     * slides below the bottom edge; 0 leaves it where it is.
     */
    @JvmStatic
    fun animateFab(fab: FloatingActionButton?, direction: Int) {
        fab ?: return
        if (direction < 0) {
            fab.animate().cancel()
            fab.scaleX = 0.6f
            fab.scaleY = 0.6f
            fab.animate().translationY(0f).scaleX(1f).scaleY(1f)
                    .setInterpolator(DecelerateInterpolator()).setDuration(200).start()
        } else if (direction > 0) {
            val parent = fab.parent as? View
            val distance = (parent?.height ?: fab.height * 3) - fab.top
            fab.animate().cancel()
            fab.animate().translationY(distance.toFloat()).setInterpolator(DecelerateInterpolator()).setDuration(200).start()
        }
    }
}
