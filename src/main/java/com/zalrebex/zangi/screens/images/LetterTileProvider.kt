package com.zalrebex.zangi.screens.images

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.x2one.flow.R
import com.zalrebex.zangi.ViewUtils
import java.util.Locale

/**
 * Letter tiles: a contact's initials in white on a coloured square (a circle when [round]). The
 * colour comes from the id, so one contact always gets the same tile.
 */
class LetterTileProvider(context: Context?, private val round: Boolean) {

    private val context: Context? = context

    /** [initials] drawn on a [size] x [size] pixel tile coloured by [id]. */
    fun createInitialsBitmap(initials: String?, id: Long, size: Int): Bitmap {
        val side = if (size > 0) size else defaultSize()
        val bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val background = Paint(Paint.ANTI_ALIAS_FLAG)
        background.color = COLORS[Math.abs(id % COLORS.size).toInt()]
        if (round) {
            canvas.drawCircle(side / 2f, side / 2f, side / 2f, background)
        } else {
            canvas.drawRect(0f, 0f, side.toFloat(), side.toFloat(), background)
        }

        val text = (initials ?: "").trim().uppercase(Locale.getDefault())
        if (text.isNotEmpty()) {
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            textPaint.color = Color.WHITE
            textPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
            textPaint.textAlign = Paint.Align.CENTER
            textPaint.textSize = side * (if (text.length > 1) 0.38f else 0.45f)
            // centred vertically on the glyphs' box, not the baseline
            val y = side / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
            canvas.drawText(text, side / 2f, y, textPaint)
        }
        return bitmap
    }

    fun getLetterTile(initials: String?, id: Long, size: Int): Bitmap = createInitialsBitmap(initials, id, size)

    fun loadLetterTile(initials: String?, id: Long, size: Int): Bitmap = createInitialsBitmap(initials, id, size)

    fun createAvatar(initials: String?, id: Long, size: Int): Bitmap? = createInitialsBitmap(initials, id, size)

    /** Tile of the first letters of [firstName] and [lastName], at the standard tile size. */
    fun getAvatar(firstName: String?, lastName: String?, id: Long): Bitmap {
        val initials = initialOf(firstName) + initialOf(lastName)
        return createInitialsBitmap(initials, id, defaultSize())
    }

    private fun initialOf(name: String?): String {
        val trimmed = name?.trim() ?: return ""
        return if (trimmed.isEmpty()) "" else trimmed.substring(0, 1)
    }

    private fun defaultSize(): Int {
        val ctx = context ?: return ViewUtils.dpToPx(DEFAULT_SIZE_DP)
        return ctx.resources.getDimensionPixelSize(R.dimen.letter_tile_size)
    }

    companion object {
        private const val DEFAULT_SIZE_DP = 64

        private val COLORS = intArrayOf(
                0xFFE57373.toInt(), 0xFFF06292.toInt(), 0xFFBA68C8.toInt(), 0xFF7986CB.toInt(),
                0xFF4FC3F7.toInt(), 0xFF4DB6AC.toInt(), 0xFF81C784.toInt(), 0xFFFFB74D.toInt())
    }
}
