/*
 * Animates a full-size image view between a thumbnail's on-screen rectangle and a centered fit
 * inside the root view, in either direction, or slides it back to center or off the bottom after a
 * drag. The constructor reads the views and bitmap through the MediaBrowserItem callback, measures
 * them, picks one AnimationState and precomputes start and end scales, offsets and sizes.
 * applyTransformation then interpolates matrix scale, translation, position, corner radius,
 * background alpha and status bar color on each frame. In parallel, an AnimatorSet started from
 * reset() resizes the view's layout params. The listener callbacks switch thumb, background and
 * full view visibility and clear AnimationLock when the animation ends.
 */
package com.zalrebex.zangi.mediabrowser

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ImageView
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.LayoutUtils
import com.x2one.flow.R

class ImageZoomAnimation(private val callback: MediaBrowserItem, private val closing : Boolean, private val movedBefore: Boolean, returning: Boolean):Animation(), Animation.AnimationListener, MediaBrowserItem {

    private var animationCallback : MediaBrowserItem = callback
    /**
     * Resolved on the first read of thumbImageView and may be null, in which case the bitmap's own
     * size stands in for the thumb in init.
     */
    private val thumbViewLazy = lazy { getThumbView() }
    private val thumbImageView: ImageView? get() = thumbViewLazy.value

    private val thumbRect = Rect()
    private val rootRect = Rect()

    private var thumbHeight = 1
    private var thumbWidth = 1
    private var imageWidth = 1f
    private var imageHeight = 1f

    private var thumbVisible = true
    private var startAlpha = 1f
    private var animationState : AnimationState = AnimationState.OPEN

    private val duration: Long

    private val rootView: View

    private val startColor: Int
    private val endColor: Int
    private val startHsv = FloatArray(3)
    private val endHsv = FloatArray(3)

    private val imagePadding : Int
    private val cornerRadius : Float
    private val activity: Activity?
    private val rootWidth: Int
    private val rootHeight: Int
    private val fullView: RoundImageView
    private val finalScale: Float
    private val widthDelta : Float
    private val heightDelta : Float
    private val endScaleRatio: Float
    private val startScale : Float
    /**
     * True when the visible thumb rect's height differs from thumbHeight and its top is exactly 56
     * dp below the root's global top; the crop offset then goes to the top and into translateY
     * instead of the bottom.
     */
    private val hasStatusBarOffset: Boolean
    private var verticalOffset = 0
    /**
     * fullView.y at construction, which after a drag is where the user left the view; RETURN and
     * the moved-before paths interpolate from or to it.
     */
    private val originalY : Float
    private val topOffset: Float
    private val bottomOffset: Float
    private val translateX: Float
    private val translateY: Float
    private val heightAnimator: ValueAnimator
    private val widthAnimator : ValueAnimator
    private val animatorSet : AnimatorSet
    private val startHeight : Int
    private val startWidth : Int
    private val endHeight : Int
    private val endWidth : Int

    override fun onAnimationRepeat(animation: Animation?) {
        //unused
    }

    /**
     * A close hides the background and full view, calls onClose and unlocks at once. Opening or
     * returning shows the thumb again but waits 400 ms before hiding the full view and clearing
     * AnimationLock, so touches stay swallowed until then.
     */
    override fun onAnimationEnd(animation: Animation?) {
        if (closing) {
            setBackgroundVisibility(View.GONE)
            onClose()
            fullView.visibility = View.GONE
            AnimationLock.locked = false
        } else {
            setThumbVisibility(View.VISIBLE)
            fullView.postDelayed({
                fullView.visibility = View.GONE
                AnimationLock.locked = false
            }, 400)
        }
        thumbImageView?.visibility = View.VISIBLE
        thumbImageView?.requestLayout()
    }

    /**
     * Only the moving fullView should be seen, so the thumb image is hidden; a close also asks the
     * callback to hide its thumb.
     */
    override fun onAnimationStart(animation: Animation?) {
        if (closing) {
            setThumbVisibility(View.INVISIBLE)
        }
        fullView.visibility = View.VISIBLE
        thumbImageView?.visibility = View.INVISIBLE
        thumbImageView?.requestLayout()
        setBackgroundVisibility(View.VISIBLE)
    }

    override fun willChangeBounds(): Boolean {
        return true
    }

    /**
     * Besides the normal reset, starts the width/height AnimatorSet in OPEN and CLOSE so the
     * layout size changes over the same duration; the drag-based states only move the view and
     * need no resize.
     */
    override fun reset() {
        super.reset()
        when(animationState){
            AnimationState.OPEN -> animatorSet.start()
            AnimationState.CLOSE -> animatorSet.start()
            else ->{
            }
        }
    }

    /**
     * Takes progress from 0 to 1. A close runs the open formulas backwards, so time 1 is always
     * the centered full image and time 0 the thumb or off-screen spot; a close at interpolatedTime
     * 0.25 uses time 0.75.
     */
    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        val time = if (closing) 1 - interpolatedTime else interpolatedTime
        val alpha: Float
        when(animationState){
            AnimationState.OPEN ->{
                // Scale goes from startScale to finalScale: with a 1000x500 bitmap, a 300x300
                // thumb and a 1080x1920 root that is 0.6 at time 0 and 1.08 at time 1, and the
                // translation shrinks from its full value to 0 alongside.
                val scale = startScale + (finalScale - startScale) * time
                val dx = translateX * (1 - time)
                val dy = translateY * (1 - time)
                val newX = thumbRect.left.toFloat() + ((rootWidth - imageWidth) / 2 - thumbRect.left) * time
                // At time 0 the thumb's global top is turned into root coordinates by subtracting
                // rootRect.bottom - rootHeight; at time 1 the view sits at originalY after a drag,
                // or vertically centered otherwise.
                val newY = if (movedBefore) thumbRect.top + (originalY - thumbRect.top) * time - (rootRect.bottom - rootHeight) * (1 - time) else thumbRect.top + ((rootHeight - imageHeight) / 2 - thumbRect.top) * time - (rootRect.bottom - rootHeight) * (1 - time)

                val matrix = fullView.imageMatrix
                matrix.setScale(scale, scale)
                matrix.postTranslate(-dx, -dy)
                fullView.x = newX
                fullView.y = newY
                fullView.setCornerRadius(cornerRadius * (1 - time))
                fullView.setTop(topOffset * (1 - time))
                fullView.setBottom(bottomOffset * (1 - time))
                // Opening fades the background from 0 to 1; a close fades it from startAlpha down
                // to 0.
                alpha = startAlpha * time

            }
            AnimationState.CLOSE ->{
                val scale = startScale + (finalScale - startScale) * time
                val dx = translateX * (1 - time)
                val dy = translateY * (1 - time)
                val newX = thumbRect.left.toFloat() + ((rootWidth - imageWidth) / 2 - thumbRect.left) * time
                val newY = if (movedBefore) thumbRect.top + (originalY - thumbRect.top) * time - (rootRect.bottom - rootHeight) * (1 - time) else thumbRect.top + ((rootHeight - imageHeight) / 2 - thumbRect.top) * time - (rootRect.bottom - rootHeight) * (1 - time)

                val matrix = fullView.imageMatrix
                matrix.setScale(scale, scale)
                matrix.postTranslate(-dx, -dy)
                fullView.x = newX
                fullView.y = newY
                fullView.setCornerRadius(cornerRadius * (1 - time))
                fullView.setTop(topOffset * (1 - time))
                fullView.setBottom(bottomOffset * (1 - time))
                alpha = startAlpha * time

            }
            // With no thumb to land on, time falls from 1 to 0 and the centered image slides from
            // verticalOffset down to the root's global bottom while the background fades out.
            AnimationState.CLOSE_DOWN ->{
                alpha = startAlpha * time
                fullView.y = verticalOffset + (rootRect.bottom - verticalOffset) * (1 - time)
            }
            AnimationState.CLOSE_DOWN_AFTER_MOVE ->{
                alpha = startAlpha * time
                fullView.y = originalY + (rootRect.bottom - originalY) * (1 - time)
            }
            // Moves from originalY back to center and raises alpha from startAlpha to 1;
            // startAlpha 0.5 at time 0.5 gives 0.75.
            AnimationState.RETURN ->{
                alpha = startAlpha + (1f - startAlpha) * time
                fullView.y = (rootHeight - imageHeight) / 2 + (originalY - (rootHeight - imageHeight) / 2) * (1 - time)
            }
        }

        // Tinting needs Lollipop and a resolved activity, and is skipped in RETURN.
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && animationState != AnimationState.RETURN) {
            val window = activity.window
            window.statusBarColor = blendStatusBarColor(time)
        }

        setBackgroundAlpha(alpha)
    }

    /**
     * Runs after the field initializers above, so callback and thumbViewLazy are ready for the
     * forwarding getters. thumbRect must be filled before the scales, offsets and sizes that read
     * it.
     */
    init {
        duration = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 250L else 600L

        rootView = getRootView()

        startColor = ContextCompat.getColor(rootView.context, R.color.status_bar_color)
        endColor = ContextCompat.getColor(rootView.context, R.color.color_black)

        imagePadding = rootView.context.resources.getDimensionPixelOffset(R.dimen.image_card_view_padding) * 2
        cornerRadius = rootView.context.resources.getDimensionPixelOffset(R.dimen.video_photo_corner_radius).toFloat()
        // Falls back to HomeActivity.getInstance() when the root's context is not an Activity.
        activity = rootView.context as? Activity ?: HomeActivity.getInstance()

        rootView.getGlobalVisibleRect(rootRect)

        rootWidth = rootView.width
        rootHeight = rootView.height

        fullView = getFullView()

        val image = getBitmap()
        var fillWidth = false
        if (image != null) {
            fullView.setImageBitmap(image)

            imageWidth = image.width.toFloat()
            imageHeight = image.height.toFloat()

            if (thumbImageView != null) {

                // fillWidth is true when the width ratio is the larger one, so scaling by it
                // covers the thumb; a 300x300 thumb over a 1000x500 bitmap gives 0.3 against 0.6,
                // so height is used.
                val thumbViewRatioWidth = thumbImageView!!.width.toFloat() / image.width
                val thumbViewRatioHeight = thumbImageView!!.height.toFloat() / image.height
                fillWidth = thumbViewRatioWidth > thumbViewRatioHeight

                thumbHeight = thumbImageView!!.height - imagePadding
                thumbWidth = thumbImageView!!.width - imagePadding

                // Fits the bitmap inside the root with the smaller ratio: 1000x500 in 1080x1920
                // gives 1.08 and 3.84, so it becomes 1080x540.
                val newRatioWidth = rootView.width / imageWidth
                val newRatioHeight = rootView.height / imageHeight
                if (newRatioWidth > newRatioHeight) {
                    imageWidth *= newRatioHeight
                    imageHeight *= newRatioHeight
                } else {
                    imageWidth *= newRatioWidth
                    imageHeight *= newRatioWidth
                }
            } else {
                val newRatioWidth = rootView.width / imageWidth
                val newRatioHeight = rootView.height / imageHeight
                thumbHeight = imageHeight.toInt()
                thumbWidth = imageWidth.toInt()
                if (newRatioWidth > newRatioHeight) {
                    imageWidth *= newRatioHeight
                    imageHeight *= newRatioHeight
                } else {
                    imageWidth *= newRatioWidth
                    imageHeight *= newRatioWidth
                }

                fullView.getGlobalVisibleRect(thumbRect)
            }
        }

        // Because of the &&, thumbRect is only filled from the thumb when it is attached; a
        // detached or off-screen thumb counts as not visible and sends a close down a CLOSE_DOWN
        // path.
        thumbVisible = if (thumbImageView != null){
            LayoutUtils.isViewAttached(thumbImageView!!) && thumbImageView!!.getGlobalVisibleRect(thumbRect)
        } else{
            false
        }

        // With no bitmap, both the raw and fitted sizes are 1, so finalScale is 1.
        val imageHeightForScale = image?.height?.toFloat() ?: 1f
        val imageWidthForScale = image?.width?.toFloat() ?: 1f
        val newDimension = if (fillWidth) imageWidthForScale else imageHeightForScale

        val newSize = if (fillWidth) imageWidth else imageHeight

        finalScale = newSize / newDimension

        widthDelta = imageWidth - thumbRect.width()
        heightDelta = imageHeight - thumbRect.height()

        endScaleRatio = if (fillWidth) (thumbWidth.toFloat() + imagePadding) / imageWidth else (thumbHeight.toFloat() + imagePadding) / imageHeight
        // Thumb size over the raw bitmap size, 300/500 = 0.6 in the example, so the bitmap starts
        // out covering the thumb; endScaleRatio above is the same size over the fitted image,
        // 300/540 ≈ 0.556.
        startScale = if (fillWidth)
            if (image != null) (thumbWidth + imagePadding).toFloat() / image.width else 1f
        else
            if (image != null) (thumbHeight + imagePadding).toFloat() / image.height else 1f



        hasStatusBarOffset = thumbHeight != thumbRect.height() && rootRect.top + ViewUtils.dpToPx(56) == thumbRect.top

        // With no visible thumb, the view starts at the fitted size, center-cropped, and
        // verticalOffset centers it: (1920 - 540) / 2 = 690 in the example.
        if (!thumbVisible){
            fullView.layoutParams.width = imageWidth.toInt()
            fullView.layoutParams.height = imageHeight.toInt()
            fullView.scaleType = ImageView.ScaleType.CENTER_CROP

            verticalOffset = ((rootHeight - imageHeight) / 2).toInt()
        }

        startAlpha = if (closing || returning) getStartAlpha() else 1f

        originalY = fullView.y

        // Order matters: anything not closing or returning opens, returning beats closing, a close
        // after a drag with no visible thumb slides from originalY, a visible thumb is zoomed back
        // into, and anything else slides down from center.
        animationState = when{

            !closing && !returning -> AnimationState.OPEN
            returning -> AnimationState.RETURN
            (movedBefore && !thumbVisible) -> AnimationState.CLOSE_DOWN_AFTER_MOVE
            thumbVisible -> AnimationState.CLOSE
            else -> AnimationState.CLOSE_DOWN
        }

        topOffset = if (hasStatusBarOffset) (thumbRect.height() - thumbHeight).toFloat() / 2 else 0.toFloat()
        bottomOffset = if (!hasStatusBarOffset) (thumbRect.height() - thumbHeight - if (thumbRect.width() == thumbImageView?.width) imagePadding else 0).toFloat() / 2 else 0F

        // Half of how far the thumb-scaled image overflows the thumb, so the overflow is split
        // evenly on both sides: (1080 × 0.556 - 300) / 2 = 150 horizontally in the example, and 0
        // vertically.
        translateX = (imageWidth * endScaleRatio - thumbWidth - imagePadding) / 2
        translateY = (imageHeight * endScaleRatio - thumbHeight - imagePadding) / 2 + if (hasStatusBarOffset) thumbHeight - thumbRect.height() + if (thumbRect.width() == thumbImageView?.width) imagePadding else 0 else 0

        setDuration(duration)
        this.setAnimationListener(this)

        initStatusBarColors()

        if (animationState == AnimationState.OPEN || animationState == AnimationState.CLOSE){
            fullView.layoutParams.width = thumbRect.width()
            fullView.layoutParams.height = thumbRect.height()
        }

        // OPEN grows the layout from the thumb rect to the fitted size, and every other state
        // shrinks it back; these animators are not reversed the way time is in
        // applyTransformation.
        when(animationState){
            AnimationState.OPEN -> {
                startHeight = thumbRect.height()
                startWidth = thumbRect.width()
                endHeight = (thumbRect.height() + heightDelta).toInt()
                endWidth = (thumbRect.width() + widthDelta).toInt()
            }
            else ->{
                startHeight = (thumbRect.height() + heightDelta).toInt()
                startWidth = (thumbRect.width() + widthDelta).toInt()
                endHeight = thumbRect.height()
                endWidth = thumbRect.width()
            }
        }

        heightAnimator = ValueAnimator.ofInt(startHeight, endHeight)
        heightAnimator.addUpdateListener {
            val heightValue: Int = it.animatedValue as Int
            val layoutParams = fullView.layoutParams
            layoutParams.height = heightValue
            fullView.layoutParams = layoutParams
        }

        widthAnimator = ValueAnimator.ofInt(startWidth, endWidth)
        widthAnimator.addUpdateListener {
            val widthValue: Int = it.animatedValue as Int
            val layoutParams = fullView.layoutParams
            layoutParams.width = widthValue
            fullView.layoutParams = layoutParams
        }

        animatorSet = AnimatorSet()
        animatorSet.playTogether(widthAnimator, heightAnimator)
        animatorSet.duration = duration

    }

    private fun initStatusBarColors() {
        Color.colorToHSV(startColor, startHsv)
        Color.colorToHSV(endColor, endHsv)
    }

    /**
     * Saturation and value move linearly from startColor at time 0 to endColor at time 1. Hue
     * stays at its start value until time passes 0.8, then jumps to the scaled share, for example
     * 90% of the hue difference at time 0.9.
     */
    private fun blendStatusBarColor(time: Float): Int {
        val huePortion = endHsv[0] - startHsv[0]
        val saturationPortion = endHsv[1] - startHsv[1]
        val brightnessPortion = endHsv[2] - startHsv[2]

        return Color.HSVToColor(floatArrayOf(startHsv[0] + (if (time > 0.8) huePortion * time else 0.0.toFloat()), startHsv[1] + saturationPortion * time, startHsv[2] + brightnessPortion * time))
    }

    companion object Launcher {
        /**
         * Adds the browser fragment and puts the transaction on the back stack under
         * GalleryBrowserFragment.TAG; does nothing without a FragmentManager.
         */
        fun showBrowser(imageBrowser: GalleryBrowserFragment, manager: FragmentManager? , id: Int) {
            val transaction = manager?.beginTransaction()
            if (transaction != null) {
                transaction.addToBackStack(GalleryBrowserFragment.TAG)
                transaction.add(id, imageBrowser, GalleryBrowserFragment.TAG)
                transaction.commit()
            }
        }

        fun startCloseAnimation(viewAnimationCallback: MediaBrowserItem, rootView: View, movedBefore: Boolean) {
            rootView.startAnimation(ImageZoomAnimation(viewAnimationCallback, true, movedBefore, false))
        }

        /**
         * returning with movedBefore true selects RETURN, moving the view back from where the drag
         * left it.
         */
        fun startReturnAnimation(viewAnimationCallback: MediaBrowserItem, rootView: View) {
            rootView.startAnimation(ImageZoomAnimation(viewAnimationCallback, false, true, true))
        }
    }


    override fun setBackgroundAlpha(alpha: Float) {
        callback.setBackgroundAlpha(alpha)
    }

    override fun setBackgroundVisibility(flag: Int) {
        callback.setBackgroundVisibility(flag)
    }

    override fun getFullView(): RoundImageView {
        return callback.getFullView()
    }

    override fun setThumbVisibility(flag: Int) {
        callback.setThumbVisibility(flag)
    }

    override fun getBitmap(): Bitmap? {
        return callback.getBitmap()
    }

    override fun getThumbView(): ImageView? {
        return callback.getThumbView()
    }

    override fun getRootView(): View {
        return callback.getRootView()
    }

    override fun getStartAlpha(): Float {
        return callback.getStartAlpha()
    }

    override fun getCurrentVisibility(): Int {
        return callback.getCurrentVisibility()
    }

    override fun onClose() {
        callback.onClose()
    }

    /**
     * OPEN and CLOSE zoom between thumb and full view, the CLOSE_DOWN states slide the image off
     * the bottom, and RETURN brings a dragged image back to center.
     */
    internal enum class AnimationState{
        OPEN,
        CLOSE,
        CLOSE_DOWN,
        CLOSE_DOWN_AFTER_MOVE,
        RETURN,
    }

}
