/*
 * Lightweight text view that draws a StaticLayout of its text, ellipsized at the end, instead of
 * using TextView. onMeasure builds the layout for the width minus horizontal padding, and
 * calcOffset derives textWidth, textHeight and the horizontal draw offset from the first line.
 * When text or textSize changes, recreateLayoutMaybe either requests layout (before the first
 * onLayout) or rebuilds the layout at once.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import com.zalrebex.zangi.ViewUtils

class SimpleTextView(context: Context) : View(context), Drawable.Callback {

    /**
     * Set by onLayout and cleared on detach; it decides whether property changes rebuild the
     * layout now or wait for the next measure.
     */
    private var wasLayout: Boolean = false
    private var textLayout: Layout? = null
    private var offsetX: Int = 0
    private var textPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    var gravity = Gravity.START or Gravity.TOP

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        wasLayout = false
    }

    var textWidth = 0

    var textHeight = 0

    var text: CharSequence? = null
        set(value) {
            if (field == value) {
                return
            }
            field = value
            recreateLayoutMaybe()
        }
    /**
     * Tight glyph bounds of the whole text, plus the background's left and right padding if there
     * is a background, plus 2dp; this does not depend on the current layout or on the view's
     * width.
     */
    val textWidthPaint: Int
        get() {
            if (text == null || text == "") {
                return 0
            } else {
                val rect = Rect()
                textPaint.getTextBounds(text!!.toString(), 0, text!!.length, rect)
                var result: Int = 0
                if (background != null) {
                    val rectPadding = Rect()
                    background?.getPadding(rectPadding)
                    result = rect.width() + rectPadding.left + rectPadding.right + ViewUtils.dpToPx(2)
                } else {
                    result = rect.width() + ViewUtils.dpToPx(2)
                }
                return result
            }
        }

    /**
     * Same as textWidthPaint, but vertical: the height of the bounds plus the background's top and
     * bottom padding plus 2dp.
     */
    val textHeightPaint: Int
        get() {
            if (text == null || text == "") {
                return 0
            } else {
                val rect = Rect()
                textPaint.getTextBounds(text!!.toString(), 0, text!!.length, rect)
                var result: Int = 0
                if (background != null) {
                    val rectPadding = Rect()
                    background?.getPadding(rectPadding)
                    result = rect.height() + rectPadding.top + rectPadding.bottom + ViewUtils.dpToPx(2)
                } else {
                    result = rect.height() + ViewUtils.dpToPx(2)
                }
                return result
            }
        }

    var textColor: Int
        get() {
            return textPaint.getColor()
        }
        set(value) {
            textPaint.setColor(value)
        }

    /**
     * The getter returns pixels while the setter takes dp, so setting 14 stores dpToPx(14) and
     * reads back as a different number unless the density is 1.
     */
    var textSize: Int
        get() {
            return textPaint.getTextSize().toInt()
        }
        set(size) {
            val pixelSize = ViewUtils.dpToPx(size).toFloat()
            if (pixelSize == textPaint.getTextSize()) {
                return
            }
            textPaint.setTextSize(pixelSize)
            recreateLayoutMaybe()
        }

    var typeface: Typeface
        get() {
            return textPaint.getTypeface()
        }
        set(typeface) {
            textPaint.typeface = typeface
        }

    var isBold: Boolean
        get() {
            return textPaint.isFakeBoldText
        }
        set(value) {
            textPaint.setFakeBoldText(value)
        }

    private fun calcOffset(width: Int) {
        // Only the first line counts. LEFT gravity cancels the line's left position, a line
        // starting at 0 is shifted to end at the right edge (width 200, textWidth 120 gives offset
        // 80), and any other line moves 8dp left. paddingLeft is then added in every case.
        if (textLayout!!.lineCount > 0) {
            textWidth = Math.ceil(textLayout!!.getLineWidth(0).toDouble()).toInt()
            textHeight = textLayout!!.getLineBottom(0)
            if (gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.LEFT) {
                offsetX = -textLayout!!.getLineLeft(0).toInt()
            } else if (textLayout!!.getLineLeft(0) == 0f) {
                offsetX = width - textWidth
            } else {
                offsetX = ViewUtils.dpToPx(-8)
            }
            offsetX += paddingLeft
        }
    }

    private fun createLayout(width: Int): Boolean {
        if (text != null) {
            try {
                val stringBuilder = TextUtils.ellipsize(text!!, textPaint, width.toFloat(), TextUtils.TruncateAt.END)
                // The layout is 8dp wider than the width used for ellipsizing; any exception is
                // swallowed and the view is still invalidated.
                textLayout = StaticLayout(stringBuilder, 0, stringBuilder.length, textPaint, width + ViewUtils.dpToPx(8), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
                calcOffset(width)
            } catch (e: Exception) {
            }

        } else {
            textLayout = null
            textWidth = 0
            textHeight = 0
        }
        invalidate()
        return true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        createLayout(width - paddingLeft - paddingRight)
        // Height is textHeight unless the parent gives an exact height; width always takes the
        // spec size, whatever its mode.
        setMeasuredDimension(width, if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.EXACTLY) textHeight else height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        wasLayout = true
    }

    private fun recreateLayoutMaybe(): Boolean {
        if (wasLayout) {
            // After the first layout, the layout is rebuilt at once at measuredWidth without a new
            // measure, so the view's own size stays the same.
            return createLayout(measuredWidth)
        } else {
            requestLayout()
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        if (textLayout != null) {
            if (offsetX != 0) {
                canvas.save()
                canvas.translate(offsetX.toFloat(), 0f)
            }
            textLayout!!.draw(canvas)
            if (offsetX != 0) {
                canvas.restore()
            }
        }
    }

    /**
     * Returning false lets the view apply alpha without an offscreen buffer.
     */
    override fun hasOverlappingRendering(): Boolean {
        return false
    }
}
