/*
 * Turns a single-finger vertical drag on the media view into a drag of the full image preview,
 * then hands off to ImageZoomAnimation to close or spring back. A gesture becomes a drag only
 * after moving more than 10 dp vertically and more vertically than horizontally. From then on the
 * preview follows the finger and the background dims. AnimationLock is set before either animation
 * starts and cleared when it ends, and every touch is swallowed while it is held. The remaining
 * MediaBrowserItem calls go straight to callback by delegation.
 */
package com.zalrebex.zangi.mediabrowser

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.screens.sms.TouchImageView

internal class VerticalSwipeTouchListener(
    private val callback: MediaBrowserItem
) : View.OnTouchListener, MediaBrowserItem by callback {

    /**
     * -1 marks "no recorded position"; ACTION_MOVE fills in a missing down point and
     * ACTION_UP/CANCEL clear it.
     */
    private var downX = -1f
    private var downY = -1f
    private var lastY = -1f
    /**
     * 10 dp of vertical travel starts a drag, 70 dp of drag reaches the strongest dimming, and an
     * ACTION_UP more than 100 dp from the down point closes.
     */
    private val swipeThreshold = ViewUtils.dpToPx(10)
    private val maxDragDistance = ViewUtils.dpToPx(70)
    private val closeDistance = ViewUtils.dpToPx(100)
    private var dragging = false
    private val fullImagePreviewLazy = lazy { getFullView() }
    private val fullImagePreview get() = fullImagePreviewLazy.value
    private var scaledHeight: Float = 0f
    private val rootView = getRootView()
    /**
     * Set when the preview fills the full width, so its x is pinned to 0 on every move.
     */
    private var alignedLeft = false
    private var useFullImage = true
    private var moveStartY = 0f
    private var cachedImageView: ImageView? = null

    fun getCurrentImage(): ImageView? {
        return if (useFullImage) getThumbView() else cachedImageView
    }

    /**
     * Returns true only while the lock is held, consuming the event; otherwise it returns false so
     * the view's own handling, such as zooming, still gets the touch.
     */
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        if (AnimationLock.locked) {
            return true
        }
        if (event != null) {
            // A second finger ends the gesture, and if a drag was under way the image animates
            // back under the lock.
            if (event.pointerCount > 1) {
                if (dragging) {
                    AnimationLock.locked = true
                    ImageZoomAnimation.Launcher.startReturnAnimation(this, rootView)
                }
                lastY = -1f
                dragging = false
                return false
            }

            // A zoomed TouchImageView keeps its own panning, so no drag is tracked.
            if (view is TouchImageView && (view as TouchImageView).isImageZoomed()) {
                lastY = -1f
                dragging = false
                return false
            }
        }

        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                lastY = -1f
                downX = event.x
                downY = event.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (downX == -1f) {
                    downX = event.x
                }
                if (downY == -1f) {
                    downY = event.y
                }
                if (dragging) {
                    if (lastY == -1f) {
                        lastY = event.y
                    }
                    if (alignedLeft) {
                        fullImagePreview.x = 0f
                    }
                    getCurrentImage()?.let {
                        if (it.visibility == View.VISIBLE) {
                            it.visibility = View.INVISIBLE
                        }
                    }
                    if (fullImagePreview.visibility != View.VISIBLE) {
                        fullImagePreview.visibility = View.VISIBLE
                    }
                    if (getCurrentVisibility() == View.VISIBLE) {
                        setThumbVisibility(View.INVISIBLE)
                    }
                    // Alpha drops with distance from where the drag began and is clamped at 0.5:
                    // 14 dp gives 0.8, and 35 dp or more gives 0.5.
                    var alpha = 1.0f - Math.abs(moveStartY - event.y) / maxDragDistance
                    if (alpha <= 0.5f) {
                        alpha = 0.5f
                    }
                    setBackgroundAlpha(alpha)
                    // Moves by the change since the last event, so the preview keeps its offset
                    // from the finger.
                    fullImagePreview.y += event.y - lastY
                    lastY = event.y
                } else {
                    // Once a drag starts, the bitmap is fitted into the root: 1000x500 in
                    // 1080x1920 gives ratios 1.08 and 3.84, so the preview becomes 1080x540,
                    // aligned left at x 0.
                    val dx = Math.abs(downX - event.x)
                    val dy = Math.abs(downY - event.y)
                    if (dy > dx && dy > swipeThreshold) {
                        setThumbVisibility(View.INVISIBLE)
                        dragging = true
                        fullImagePreview.visibility = View.VISIBLE
                        fullImagePreview.scaleType = ImageView.ScaleType.FIT_CENTER
                        fullImagePreview.setImageBitmap(getBitmap())
                        val newImageWidth: Float
                        val imageWidth = fullImagePreview.drawable?.intrinsicWidth?.toFloat() ?: 0f
                        val imageHeight = fullImagePreview.drawable?.intrinsicHeight?.toFloat() ?: 0f

                        val widthRatio = rootView.width / imageWidth
                        val heightRatio = rootView.height / imageHeight

                        if (widthRatio > heightRatio) {
                            newImageWidth = imageWidth * heightRatio
                            scaledHeight = rootView.height.toFloat()
                            alignedLeft = false
                        } else {
                            newImageWidth = rootView.width.toFloat()
                            scaledHeight = imageHeight * widthRatio
                            fullImagePreview.x = 0f
                            alignedLeft = true
                        }

                        fullImagePreview.layoutParams?.width = newImageWidth.toInt()
                        fullImagePreview.layoutParams?.height = scaledHeight.toInt()

                        // Both start at this event, so the first dragged move shifts nothing and
                        // alpha starts at 1.
                        lastY = event.y
                        moveStartY = event.y
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The lock is taken here and released only in ImageZoomAnimation.onAnimationEnd.
                // An ACTION_UP with travel from the down point above 100dp closes; anything else
                // animates back.
                if (dragging && !AnimationLock.locked) {
                    AnimationLock.locked = true
                    if (event.action == MotionEvent.ACTION_UP && Math.abs(event.y - downY) > closeDistance) {
                        ImageZoomAnimation.Launcher.startCloseAnimation(this, rootView, true)
                    } else {
                        ImageZoomAnimation.Launcher.startReturnAnimation(this, rootView)
                    }
                }
                // Reset on every ACTION_UP or ACTION_CANCEL, dragged or not, so the next gesture
                // starts clean.
                useFullImage = true
                dragging = false
                downX = -1f
                downY = -1f
            }
        }
        return false
    }
}
