package com.zalrebex.zangi.utils

import java.util.Calendar

/**
 * Friendly times (the same texts as DateFormatter's).
 */
object DateTimeUtils {

    @JvmStatic
    fun getFriendlyDateString(calendar: Calendar, withPrefix: Boolean): String = DateFormatter.formatLastSeen(calendar, withPrefix)
}
