package com.zalrebex.zangi

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.airbnb.lottie.LottieAnimationView

/**
 * The hold-to-record microphone of the conversation input bar. Pressing starts a recording,
 * releasing ends it; sliding sideways is a drag (cancel gesture) and sliding up past the lock
 * distance locks the recording.
 */
class CustomViewGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface EventListener {
        fun onDragStart()

        fun onDragEnd()

        fun onRecordStart()

        fun onRecordEnd()

        fun onLocked(lockView: LottieAnimationView)
    }

    private var eventListener: EventListener? = null
    private var dragEnabled = true
    private var lockView: LottieAnimationView? = null
    private var downX = 0f
    private var downY = 0f
    private var dragging = false
    private var locked = false
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private val lockDistance = 60 * resources.displayMetrics.density
    private val dragDistance = 80 * resources.displayMetrics.density

    init {
        isClickable = true
    }

    fun setOnEventListener(listener: EventListener?) {
        eventListener = listener
    }

    fun setCanDrag(canDrag: Boolean) {
        dragEnabled = canDrag
    }

    fun canDrag(): Boolean = dragEnabled

    fun setLockView(view: LottieAnimationView?) {
        lockView = view
    }

    fun scaleUpMicLayout() {
        animate().scaleX(1.5f).scaleY(1.5f).setDuration(100L).start()
    }

    fun scaleDownMicLayout() {
        animate().scaleX(1.0f).scaleY(1.0f).setDuration(100L).start()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val listener = eventListener ?: return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX
                downY = event.rawY
                dragging = false
                locked = false
                listener.onRecordStart()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragEnabled || locked) return true
                val dx = event.rawX - downX
                val dy = event.rawY - downY
                if (-dy > lockDistance && -dy > Math.abs(dx)) {
                    locked = true
                    listener.onLocked(lockView ?: LottieAnimationView(context))
                } else if (!dragging && Math.abs(dx) > dragDistance && Math.abs(dx) > slop) {
                    dragging = true
                    listener.onDragStart()
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                when {
                    dragging -> {
                        dragging = false
                        listener.onDragEnd()
                    }
                    !locked -> listener.onRecordEnd()
                }
                if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }
}
