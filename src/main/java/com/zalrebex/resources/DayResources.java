package com.zalrebex.resources;

import com.x2one.flow.R;

/**
 * The string resources of the weekday names (DateUtils.getDayName).
 */
public class DayResources {
    public static final int day_sunday = R.string.day_sunday;
    public static final int day_monday = R.string.day_monday;
    public static final int day_tuesday = R.string.day_tuesday;
    public static final int day_wednesday = R.string.day_wednesday;
    public static final int day_thursday = R.string.day_thursday;
    public static final int day_friday = R.string.day_friday;
    public static final int day_saturday = R.string.day_saturday;
}
