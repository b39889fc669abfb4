/*
 * Keeps the zoom as a scale number plus zoomMatrix, which holds the pinches and pans in view
 * pixels. While zoomed, applyZoom draws the image through the fit-centre matrix followed by
 * zoomMatrix; at 1x it returns to FIT_CENTER. Each touch goes to the ScaleGestureDetector first. A
 * one-finger move then pans only when zoomed and no pinch is running. lastX and lastY track the
 * finger, so each move adds only its change since the previous event.
 */
package com.zalrebex.zangi.screens.sms

import android.content.Context
import android.graphics.Matrix
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector

/**
 * An image that can be zoomed with two fingers (1x to 4x) and moved while zoomed; pinching back
 * to 1x restores the fitted picture.
 */
class TouchImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    /**
     * The total zoom, kept between 1 and 4 by onScale.
     */
    private var scale = 1f
    private var lastX = 0f
    private var lastY = 0f
    /**
     * Holds only the change on top of the fitted placement, and is reset to identity whenever the
     * zoom falls back to 1.
     */
    private val zoomMatrix = Matrix()

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // For example, at scale 3.5 a pinch factor of 1.5 gives 5.25, which is held at 4. The
            // step applied is then 4 / 3.5 ≈ 1.14, about the pinch's focus, so the point under the
            // fingers stays put.
            val newScale = (scale * detector.scaleFactor).coerceIn(1f, 4f)
            val factor = newScale / scale
            scale = newScale
            zoomMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
            // At 1x any leftover pan is dropped, so the next zoom starts from the fitted picture.
            if (scale == 1f) zoomMatrix.reset()
            applyZoom()
            return true
        }
    })

    fun isImageZoomed(): Boolean = scale > 1f

    private fun applyZoom() {
        if (scale > 1f) {
            scaleType = ScaleType.MATRIX
            // The base matrix comes first. postConcat then applies zoomMatrix after the fit, so
            // its focus points and pans act in view pixels.
            imageMatrix = Matrix(baseMatrix()).apply { postConcat(zoomMatrix) }
        } else {
            scaleType = ScaleType.FIT_CENTER
        }
    }

    /** The fit-centre placement the zoom starts from. */
    private fun baseMatrix(): Matrix {
        val matrix = Matrix()
        val d = drawable ?: return matrix
        // An image with no size, or a view not yet laid out, gets identity; this also avoids
        // dividing by zero.
        if (d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0 || width == 0 || height == 0) return matrix
        // For example, a 1000×500 image in a 500×500 view gives fit = min(0.5, 1) = 0.5. It is
        // drawn 500×250 and moved down by (500 − 250) / 2 = 125.
        val fit = Math.min(width.toFloat() / d.intrinsicWidth, height.toFloat() / d.intrinsicHeight)
        matrix.postScale(fit, fit)
        matrix.postTranslate((width - d.intrinsicWidth * fit) / 2f, (height - d.intrinsicHeight * fit) / 2f)
        return matrix
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // When a finger lifts, tracking moves to a remaining one (index 1 if index 0
                // lifted, else 0). This keeps the next move from jumping by the gap between the
                // fingers.
                val index = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(index)
                lastY = event.getY(index)
            }
            MotionEvent.ACTION_MOVE -> {
                // No pan during a pinch, so two-finger movement isn't counted twice.
                if (isImageZoomed() && !scaleDetector.isInProgress) {
                    zoomMatrix.postTranslate(event.x - lastX, event.y - lastY)
                    applyZoom()
                }
                lastX = event.x
                lastY = event.y
            }
        }
        super.onTouchEvent(event)
        // Returning true keeps this view receiving the rest of each gesture, whatever super did.
        return true
    }
}
