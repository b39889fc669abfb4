// Stands in for the product's price list (server side): call and SMS prices per country, in the currencies it quotes.
package com.zalrebex.zangi.stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The server's own price table, in US dollars, and the currencies it converts them to. */
final class Rates {

    static final class Country {
        final String iso;
        final String phoneCode;
        final String name;
        /** Per minute to a landline and to a mobile; per SMS (one part of 160 characters). */
        final double landline;
        final double mobile;
        final double sms;
        /** Among the destinations the price list shows first. */
        final boolean top;

        Country(String iso, String phoneCode, String name, double landline, double mobile, double sms, boolean top) {
            this.iso = iso;
            this.phoneCode = phoneCode;
            this.name = name;
            this.landline = landline;
            this.mobile = mobile;
            this.sms = sms;
            this.top = top;
        }
    }

    static final List<Country> COUNTRIES = List.of(
            new Country("US", "1", "United States", 0.010, 0.010, 0.050, true),
            new Country("GB", "44", "United Kingdom", 0.020, 0.090, 0.060, true),
            new Country("DE", "49", "Germany", 0.020, 0.110, 0.080, false),
            new Country("FR", "33", "France", 0.020, 0.100, 0.070, false),
            new Country("AM", "374", "Armenia", 0.090, 0.150, 0.100, true),
            new Country("RU", "7", "Russia", 0.050, 0.060, 0.090, false));

    /** Units of each currency quoted per US dollar. */
    static double rate(String currency) {
        switch (currency == null ? "" : currency.toUpperCase(Locale.ROOT)) {
            case "USD": return 1.0;
            case "EUR": return 0.92;
            case "GBP": return 0.79;
            case "RUB": return 92.5;
            default: return 0;
        }
    }

    static Country byIso(String iso) {
        for (Country c : COUNTRIES) {
            if (c.iso.equalsIgnoreCase(iso)) return c;
        }
        return null;
    }

    /** The country whose phone code the international number starts with (the longest that matches), or null. */
    static Country byNumber(String number) {
        String digits = SignInService.digits(number);
        Country found = null;
        for (Country c : COUNTRIES) {
            if (digits.startsWith(c.phoneCode) && (found == null || c.phoneCode.length() > found.phoneCode.length())) {
                found = c;
            }
        }
        return found;
    }

    /** The price of the text as SMS to the country, in US cents: one SMS per 160 characters begun. */
    static long smsCents(Country c, String text) {
        int parts = Math.max(1, (text == null ? 0 : text.length() + 159) / 160);
        return Math.round(c.sms * 100) * parts;
    }

    static List<String> top() {
        List<String> top = new ArrayList<>();
        for (Country c : COUNTRIES) {
            if (c.top) top.add(c.iso);
        }
        return top;
    }

    /** The price in the currency, rounded to a thousandth. */
    static double in(double usd, double rate) {
        return Math.round(usd * rate * 1000) / 1000.0;
    }
}
