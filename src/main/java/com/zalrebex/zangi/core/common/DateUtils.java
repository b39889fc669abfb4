/*
 * Turns a message timestamp into a short label: the time of day if it falls today, a localized
 * weekday name if it is under six days old, and a dd.MM.yy date if it is older or in the future.
 * formatMessageDate fills the static calendars, tests isSameDay and hands the weekday to
 * getDayName, which reads strings through the application context. The calendars and formats are
 * static fields that every call overwrites.
 */
package com.zalrebex.zangi.core.common;

import android.content.Context;

import com.zalrebex.resources.DayResources;
import com.zalrebex.zangi.ZangiApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateUtils {
    static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    protected static final Calendar sharedCalendar = GregorianCalendar.getInstance();
    static Calendar inputCalendar = new GregorianCalendar();
    static final Calendar todayCalendar = Calendar.getInstance();
    static final Calendar yesterdayCalendar = new GregorianCalendar();
    static DateFormat shortDateFormat = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());

    /**
     * Compares day of month, month and year as each calendar reports them in its own time zone;
     * hours are ignored, so 00:01 and 23:59 of one date count as the same day.
     */
    public static boolean isSameDay(Calendar calendar1, Calendar calendar2) {
        return calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH) && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) && calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
    }

    public static String formatMessageDate(long timestamp, Context context) {
        long currentTime = System.currentTimeMillis();
        inputCalendar.setTime(new Date(timestamp));
        todayCalendar.setTime(new Date(currentTime));
        yesterdayCalendar.setTime(new Date(currentTime - 24 * 60 * 60 * 1000L));
        long dt = (currentTime - timestamp);
        // The limit is 6 × 24 × 3600 × 1000 = 518,400,000 ms of elapsed time, which fits in an
        // int; a message seven days old (604,800,000 ms) or one with a future timestamp gets the
        // short date.
        if (dt < 0 || dt >= 24 * 3600 * 1000 * 6) {
            return shortDateFormat.format(inputCalendar.getTime());
        }
        sharedCalendar.setTimeInMillis(timestamp);
        if (isSameDay(inputCalendar, todayCalendar)) {
            // The system 12/24-hour setting may be null when never set, which falls through to the
            // 24-hour form; with "12", 14:05 prints as 02:05 followed by the locale's PM marker.
            String dateSetting = android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.System.TIME_12_24);

            if (dateSetting != null && dateSetting.equals("12")) {
                return new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(inputCalendar.getTime());
            } else {
                return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(inputCalendar.getTime());
            }
        }
        // For example, yesterday at 23:00 is under six days old but not today, so it shows a
        // weekday name.
        return getDayName(sharedCalendar.get(Calendar.DAY_OF_WEEK));
    }

    public static String getDayName(int dayNum) {
        // Maps the Calendar.DAY_OF_WEEK constants to string resources; any other value returns an
        // empty string.
        switch (dayNum) {
            case Calendar.SUNDAY:
                return ZangiApplication.getContext().getResources().getString(DayResources.day_sunday);
            case Calendar.MONDAY:
                return ZangiApplication.getContext().getResources().getString(DayResources.day_monday);
            case Calendar.TUESDAY:
                return ZangiApplication.getContext().getResources().getString(DayResources.day_tuesday);
            case Calendar.WEDNESDAY:
                return ZangiApplication.getContext().getResources().getString(DayResources.day_wednesday);
            case Calendar.THURSDAY:
                return ZangiApplication.getContext().getResources().getString(DayResources.day_thursday);
            case Calendar.FRIDAY:
                return ZangiApplication.getContext().getResources().getString(DayResources.day_friday);
            case Calendar.SATURDAY:
                return ZangiApplication.getContext().getResources().getString(DayResources.day_saturday);
        }

        return "";
    }
}
