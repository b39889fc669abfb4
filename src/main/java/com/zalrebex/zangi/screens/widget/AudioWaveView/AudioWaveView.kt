/*
 * setRawData hands a new amplitude array over on the main thread and redraws. onDraw spreads one
 * bar per amplitude across the width, and the progress, clamped in its setter, picks each bar's
 * paint. Touch moves the progress while down or dragging and reports a click on release.
 */
package com.zalrebex.zangi.screens.widget.AudioWaveView

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Waveform of a recorded voice message. Bars left of the progress use the first colour, the rest
 * the second; dragging sets the progress (0..100).
 */
class AudioWaveView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var amplitudes = ByteArray(0)
    private val firstPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#2196F3") }
    private val secondPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#90CAF9") }

    var progress: Float = 0f
        set(value) {
            field = value.coerceIn(0f, 100f)
            invalidate()
        }

    fun setWaveFisrtColor(color: Int) {
        firstPaint.color = color
        invalidate()
    }

    /** The raw amplitudes are copied off the main thread and drawn once ready. */
    fun setRawData(raw: ByteArray) {
        executor.submit {
            val copy = ByteArray(raw.size).copyInto(raw)
            // The array is swapped in only on the main thread, where onDraw reads it.
            mainHandler.post {
                amplitudes = copy
                invalidate()
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (amplitudes.isEmpty() || width == 0) return
        // Width 300 and 100 amplitudes give bars 3 px apart, each drawn 2.1 px wide (0.7 of the
        // step).
        val barWidth = width.toFloat() / amplitudes.size
        val progressX = width * progress / 100f
        for (i in amplitudes.indices) {
            // Amplitude -64 gives 65/128, about 0.51, so in a 200 px view the bar is about 102 px
            // tall and centred; quiet bars keep at least 2 px.
            val level = (Math.abs(amplitudes[i].toInt()) + 1) / 128f
            val barHeight = Math.max(2f, height * level)
            val left = i * barWidth
            val top = (height - barHeight) / 2f
            // With progress 50 and width 300, bars starting left of x 150 take the first paint.
            val paint = if (left < progressX) firstPaint else secondPaint
            canvas.drawRect(left, top, left + barWidth * 0.7f, top + barHeight, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // A touch at x 75 in a 300 px view sets progress 25; drags past either edge clamp
                // to 0 or 100.
                if (width > 0) progress = event.x * 100f / width
                return true
            }
            MotionEvent.ACTION_UP -> {
                performClick()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean = super.performClick()
}
