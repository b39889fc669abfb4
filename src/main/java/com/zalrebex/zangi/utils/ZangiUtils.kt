package com.zalrebex.zangi.utils

import android.graphics.Bitmap
import com.zalrebex.zangi.core.common.FileUtils
import com.zalrebex.zangi.core.common.PhoneNumberUtils

/**
 * Avatar and number helpers.
 */
object ZangiUtils {

    /** The bitmap cut to a circle. */
    @JvmStatic
    fun getCroppedBitmap(bitmap: Bitmap): Bitmap = FileUtils.getCircleBitmap(bitmap, 0)

    @JvmStatic
    fun dpToPx(dp: Int): Int = DimensionUtils.dpToPx(dp)

    /** The number as the user's E.164 digits. */
    @JvmStatic
    fun normalizeNumber(number: String?): String? = PhoneNumberUtils.normalizeNumber(number)
}
