/*
 * Holds preference key strings as public static fields with no methods; all but placeholderKey are
 * mutable, and each value, not the field name, is the text a lookup matches.
 */
package com.zalrebex.zangi.core.common;

/**
 * This class contains key strings
 *
 */
public class PreferenceKeys {
    public static String serverExpirationTimeKey = "onServerExpirationTimeMs";
    public static String registrationIdKey = "registration_id";
    public static String appVersionKey = "appVersion";
    public static String sdkVersionKey = "sdkVersion";
    public static String newZipCodeKey = "NEW_ZIP_CODE";
    /**
     * The value is spelled differently from the field name; that value is the text matched.
     */
    public static String newCountryKey = "NEW_COUBTRY";
	public static String displaySizeKey = "DISPLAY_SIZE";

	public static String timeReminderKey = "TIME_REMINDER";
	public static String fragmentCloseTimeKey = "FRAGMENT_CLOSE_TIME";
	public static String lastUserNameForgotKey = "LAST_USER_NAME_FORGOT";
	public static String continueTimerVerifyKey = "CONTINUE_TIMER_VERIFY";
	public static String isFromAudioPinVerifyKey = "IS_FROM_AUDIO_PIN_VERIFY";
	public static String isFromAudioPinForgotKey = "IS_FROM_AUDIO_PIN_FORGOT";
	public static String isValidNumberKey = "IS_VALID_NUMBER";

	public static String validNumberForVerifyPageKey = "VALID_NUMBER_FOR_VERIFY_PAGE";

	/**
	 * Final and always null.
	 */
	public static final String placeholderKey = null;


}
