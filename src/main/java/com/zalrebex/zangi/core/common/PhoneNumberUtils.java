package com.zalrebex.zangi.core.common;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.services.impl.CommonStorageService;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.StorageService;

import java.util.List;
import java.util.Locale;

/**
 * Phone numbers and the signed-in identity. A user number or jid is the E.164 number without "+"
 * (e.g. "37491234567"). A country may be given as its calling code ("374") or its ISO region
 * ("AM"): every method takes either. Validity and formats come from android.telephony's
 * PhoneNumberUtils; calling codes and regions from the country list of CommonStorageService.
 */
public class PhoneNumberUtils {

    static final String IDENTITY_USERNAME = "IDENTITY_USERNAME.com.beint.zangi.core.c.b";
    static final String IDENTITY_COUNTRY_CODE = "IDENTITY_COUNTRY_CODE.com.beint.zangi.core.c.b";
    static final String ACTIVE_COUNTRY_ISO = "ACTIVE_COUNTRY_ISO";

    private static ConfigurationService config() {
        return ConfigurationService.getInstance();
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private static boolean isDigits(String s) {
        return !TextUtils.isEmpty(s) && s.matches("[0-9]+");
    }

    // ---- the signed-in identity

    /** The signed-in user's number (user name), "" before registration. */
    public static String getUserNumber() {
        return config().getString(IDENTITY_USERNAME, "");
    }

    public static String getUserNumber(String defaultValue) {
        String user = getUserNumber();
        return TextUtils.isEmpty(user) ? defaultValue : user;
    }

    public static String getCurrentUserNumber() {
        return getUserNumber();
    }

    public static String getOwnNumber() {
        return getUserNumber();
    }

    public static String getOwnerId(String defaultValue) {
        return getUserNumber(defaultValue);
    }

    /** The user's jid, or defaultValue before registration. */
    public static String getIdentityName(String defaultValue) {
        return getUserNumber(defaultValue);
    }

    /** The name with the user's number appended ("zangi_37491234567"); the bare name before registration. */
    public static String getUserSpecificName(String name) {
        String user = getUserNumber().replaceAll("[^0-9A-Za-z@._-]", "");
        return TextUtils.isEmpty(user) ? name : name + "_" + user;
    }

    // ---- the user's country

    /** The user's calling code, e.g. "374". */
    public static String getCountryCode() {
        String code = config().getString(IDENTITY_COUNTRY_CODE, "");
        if (isDigits(code)) {
            return code;
        }
        String fromNumber = callingCodeOf(getUserNumber());
        if (fromNumber != null) {
            return fromNumber;
        }
        Country country = CommonStorageService.getInstance().getCountryByIso(getUserRegionCode());
        return country == null ? "" : String.valueOf(country.getCode());
    }

    /** The calling code the number starts with; the user's one for null or a number without one. */
    public static String getCountryCode(String number) {
        if (number == null) {
            return getCountryCode();
        }
        String code = callingCodeOf(normalizeNumber(number));
        return code != null ? code : getCountryCode();
    }

    public static String getDefaultCountryCode() {
        return getCountryCode();
    }

    public static String getCurrentCountryCode() {
        return getCountryCode();
    }

    public static String getZipCode() {
        return getCountryCode();
    }

    /** The user's ISO region, e.g. "AM": the chosen country, else the SIM's, else the locale's. */
    public static String getUserRegionCode() {
        String iso = config().getString(ACTIVE_COUNTRY_ISO, "");
        if (!TextUtils.isEmpty(iso)) {
            return iso.toUpperCase(Locale.US);
        }
        String code = config().getString(IDENTITY_COUNTRY_CODE, "");
        if (isDigits(code)) {
            String region = regionOfCallingCode(code);
            if (region != null) {
                return region;
            }
        }
        try {
            TelephonyManager telephony = (TelephonyManager) ZangiApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony != null && !TextUtils.isEmpty(telephony.getSimCountryIso())) {
                return telephony.getSimCountryIso().toUpperCase(Locale.US);
            }
        } catch (RuntimeException ignored) {
            // no telephony: the locale decides
        }
        return Locale.getDefault().getCountry().toUpperCase(Locale.US);
    }

    public static String getDefaultRegion() {
        return getUserRegionCode();
    }

    public static String defaultRegion() {
        return getUserRegionCode();
    }

    /** The ISO region of a calling code ("374") or ISO code; the user's region for an empty one. */
    static String regionOf(String countryCodeOrIso) {
        if (TextUtils.isEmpty(countryCodeOrIso)) {
            return getUserRegionCode();
        }
        String value = countryCodeOrIso.replace("+", "").trim();
        if (isDigits(value)) {
            String region = regionOfCallingCode(value);
            return region != null ? region : getUserRegionCode();
        }
        return value.toUpperCase(Locale.US);
    }

    private static String regionOfCallingCode(String code) {
        try {
            List<Country> countries = CommonStorageService.getInstance().getCountriesByCode(Integer.parseInt(code));
            return countries.isEmpty() ? null : countries.get(0).getIso();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String callingCodeOf(String number) {
        String d = digits(number);
        if (d.length() < 4) {
            return null;
        }
        for (int length = 1; length <= 3; length++) {
            if (!CommonStorageService.getInstance().getCountriesByCode(Integer.parseInt(d.substring(0, length))).isEmpty()) {
                return d.substring(0, length);
            }
        }
        return null;
    }

    // ---- numbers

    /** The E.164 form when the number is valid in the region (or carries its own code), else null. */
    private static String validE164(String number, String region) {
        if (TextUtils.isEmpty(number) || number.contains("@")) {
            return null;
        }
        String e164 = android.telephony.PhoneNumberUtils.formatNumberToE164(number, region);
        if (e164 == null && !number.trim().startsWith("+") && isDigits(number.trim()) && number.trim().length() > 7) {
            e164 = android.telephony.PhoneNumberUtils.formatNumberToE164("+" + number.trim(), region);
        }
        return e164;
    }

    /**
     * The number as the user's E.164 digits ("37491234567", with "+" when withPlus): valid numbers
     * through the region's rules, others by putting the calling code before the national digits
     * (a leading trunk 0 dropped) unless they already carry one (written with "+" or "00", starting
     * with the region's code, or 11 digits and more). Null when there are no digits.
     */
    public static String normalizeNumber(String number, String countryCodeOrIso, boolean withPlus) {
        if (number == null || number.contains("@")) {
            return null;
        }
        String d = digits(number);
        if (d.isEmpty()) {
            return null;
        }
        String region = regionOf(countryCodeOrIso);
        String e164 = validE164(number, region);
        String result;
        if (e164 != null) {
            result = digits(e164);
        } else if (number.trim().startsWith("+")) {
            result = d;
        } else if (d.startsWith("00")) {
            result = d.substring(2);
        } else {
            Country country = CommonStorageService.getInstance().getCountryByIso(region);
            String code = country == null ? "" : String.valueOf(country.getCode());
            if (!code.isEmpty() && d.startsWith(code) && d.length() > 8 || d.length() >= 11) {
                // already with a calling code (a jid, or a full number of another country)
                result = d;
            } else {
                result = code + d.replaceFirst("^0+", "");
            }
        }
        return withPlus ? "+" + result : result;
    }

    public static String normalizeNumber(String number) {
        return normalizeNumber(number, getCountryCode(), false);
    }

    public static String normalize(String number, String countryCodeOrIso, boolean withPlus) {
        return normalizeNumber(number, countryCodeOrIso, withPlus);
    }

    /**
     * A valid number for showing: international format ("+374 91 234567"), or E.164 ("+37491234567")
     * when e164. Null when the number is not valid.
     */
    public static String formatNumber(String number, String countryCodeOrIso, boolean e164) {
        String region = regionOf(countryCodeOrIso);
        String valid = validE164(number, region);
        if (valid == null) {
            return null;
        }
        if (e164) {
            return valid;
        }
        String formatted = android.telephony.PhoneNumberUtils.formatNumber(valid, region);
        return formatted != null ? formatted : valid;
    }

    public static String formatNumber(String number, String countryCodeOrIso) {
        return formatNumber(number, countryCodeOrIso, false);
    }

    /** "+" and the E.164 digits; the text itself when it has no digits. */
    public static String toE164(String number) {
        String normalized = normalizeNumber(number, getCountryCode(), true);
        return normalized != null ? normalized : number;
    }

    public static String formatE164(String number) {
        return toE164(number);
    }

    /** The E.164 number (with "+" when withPlus) if the number is valid in the region, else null. */
    public static String getValidE164(String number, String countryCodeOrIso, boolean withPlus) {
        String valid = validE164(number, regionOf(countryCodeOrIso));
        if (valid == null) {
            return null;
        }
        return withPlus ? valid : digits(valid);
    }

    public static boolean isValidNumber(String number) {
        return validE164(number, getUserRegionCode()) != null;
    }

    /** Digits with phone punctuation only (at least 3 digits), no e-mail. */
    public static boolean isPhoneNumber(String text) {
        return text != null && !text.contains("@") && text.trim().matches("[+0-9 ()\\-.]+") && digits(text).length() >= 3;
    }

    public static boolean isEmail(String text) {
        return text != null && AppConstants.emailPattern.matcher(text.trim()).matches();
    }

    /** The number is stored as an app user's number. */
    public static boolean isZangiNumber(String number) {
        String normalized = normalizeNumber(number);
        return normalized != null && StorageService.getInstance().getZangiNumber(normalized) != null;
    }

    public static String getNumberWithPlus(String number) {
        if (number == null) {
            return null;
        }
        return number.startsWith("+") ? number : "+" + digits(number);
    }

    /** The app user name of a number: its E.164 digits in the given country. */
    public static String getUserNameFromNumber(String number, String countryCodeOrIso, boolean withPlus) {
        return normalizeNumber(number, countryCodeOrIso, withPlus);
    }

    /** The national part of a full number: its digits without the user's calling code. */
    public static String getNumberFromFullNumber(String fullNumber) {
        String d = digits(fullNumber);
        String code = getCountryCode();
        if (!TextUtils.isEmpty(code) && d.startsWith(code) && d.length() > code.length()) {
            return d.substring(code.length());
        }
        return d;
    }

    // ---- jids

    /** The number of a jid: the part before "@" or "/", without "+". */
    public static String jidToNumber(String jid) {
        if (jid == null) {
            return null;
        }
        String number = jid;
        int cut = number.indexOf('/');
        if (cut >= 0) {
            number = number.substring(0, cut);
        }
        cut = number.indexOf('@');
        if (cut >= 0) {
            number = number.substring(0, cut);
        }
        return number.startsWith("+") ? number.substring(1) : number;
    }

    public static String getNumberFromJid(String jid) {
        return jidToNumber(jid);
    }

    /** The address part of a sender or jid ("" for none): what is before "@" or "/". */
    public static String extractNumber(String value) {
        if (value == null) {
            return "";
        }
        String number = value.trim();
        int cut = number.indexOf('/');
        if (cut >= 0) {
            number = number.substring(0, cut);
        }
        cut = number.indexOf('@');
        if (cut >= 0 && isPhoneNumber(number.substring(0, cut))) {
            number = number.substring(0, cut);
        }
        return number;
    }

    /** A jid in the stored form: lower case, no resource; "number@host" becomes the number. */
    public static String normalizeJid(String jid) {
        if (jid == null) {
            return null;
        }
        String value = jid.trim().toLowerCase(Locale.US);
        int cut = value.indexOf('/');
        if (cut >= 0) {
            value = value.substring(0, cut);
        }
        cut = value.indexOf('@');
        if (cut > 0 && isPhoneNumber(value.substring(0, cut))) {
            return digits(value.substring(0, cut));
        }
        return value;
    }

    // ---- sizes

    /** A byte count for people: "512 B", "1.5 KB", "2.0 MB", "1.1 GB". */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    public static String fileSizeReadable(long bytes) {
        return formatSize(bytes);
    }
}
