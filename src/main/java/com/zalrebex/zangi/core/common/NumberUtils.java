/*
 * Parses numbers with a fallback value and tells ordinary phone numbers from special ones. The
 * normalize, format and country-code helpers pass straight through to PhoneNumberUtils.
 */
package com.zalrebex.zangi.core.common;

import android.text.TextUtils;

/**
 * Small number helpers; the phone-number ones are those of PhoneNumberUtils.
 */
public class NumberUtils {

    /**
     * The text is trimmed first, so " 42 " gives 42. Null, empty, non-numeric or out-of-range text
     * returns defaultValue, because parseLong throws NumberFormatException on overflow.
     */
    public static long parseLong(String value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int parseInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean isEmpty(String value) {
        return TextUtils.isEmpty(value);
    }

    /**
     * Unlike isEmpty, whitespace-only text such as "  " counts as empty here.
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** Not an ordinary phone number: empty, with letters (e.g. the app's own chat), or a short code. */
    public static boolean isSpecialNumber(String number) {
        if (number == null) {
            return true;
        }
        // Every "+" is removed before the check. So "+37491234567" is ordinary, while "1234"
        // (under 5 digits) or any text with letters or inner spaces is special.
        String value = number.replace("+", "").trim();
        return value.isEmpty() || !value.matches("[0-9]+") || value.length() < 5;
    }

    public static String normalizeNumber(String number) {
        return PhoneNumberUtils.normalizeNumber(number);
    }

    public static String formatNumber(String number, String countryCode, boolean e164) {
        return PhoneNumberUtils.formatNumber(number, countryCode, e164);
    }

    public static String getCountryCode() {
        return PhoneNumberUtils.getCountryCode();
    }
}
