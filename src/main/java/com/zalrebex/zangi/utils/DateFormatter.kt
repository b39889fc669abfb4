package com.zalrebex.zangi.utils

import android.text.format.DateUtils
import com.x2one.flow.R
import com.zalrebex.zangi.ZangiApplication
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Dates and durations as the chat and contact screens show them.
 */
object DateFormatter {

    /** A duration in milliseconds as "m:ss" (or "h:mm:ss"). */
    @JvmStatic
    fun formatDuration(durationMs: Long): String {
        val seconds = maxOf(durationMs, 0L) / 1000
        val hours = seconds / 3600
        val minutes = seconds % 3600 / 60
        val rest = seconds % 60
        return if (hours > 0) String.format(Locale.US, "%d:%02d:%02d", hours, minutes, rest)
        else String.format(Locale.US, "%d:%02d", minutes, rest)
    }

    /** The day of a message: "Today", "Yesterday" or the date ("June 5, 2024"). */
    @JvmStatic
    fun format(time: Long): String {
        val context = ZangiApplication.getContext()
        return when {
            DateUtils.isToday(time) -> context.getString(R.string.today)
            DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS) -> context.getString(R.string.yesterday)
            else -> DateFormat.getDateInstance(DateFormat.LONG).format(Date(time))
        }
    }

    /** Date and time of a call: the time for today, else date and time. */
    @JvmStatic
    fun formatDate(time: Long): String {
        val timeText = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(time))
        return if (DateUtils.isToday(time)) timeText
        else DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(time)) + " " + timeText
    }

    /**
     * When a contact was last online: "today at 10:20", "yesterday at 10:20" or the date and time;
     * with withPrefix as "last seen ...".
     */
    @JvmStatic
    fun formatLastSeen(calendar: Calendar, withPrefix: Boolean): String {
        val context = ZangiApplication.getContext()
        val time = calendar.timeInMillis
        val timeText = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(time))
        val text = when {
            DateUtils.isToday(time) -> context.getString(R.string.today_at, timeText)
            DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS) -> context.getString(R.string.yesterday_at, timeText)
            else -> DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(time)) + " " + timeText
        }
        return if (withPrefix) context.getString(R.string.last_seen, text) else text
    }
}
