// Stands in for the product's price list (server side): a small table of call and SMS rates per country and currency rates.
package com.zalrebex.zangi.stubs.server;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Rates the loopback server quotes. Prices are per minute (calls) or per message (SMS), in US dollars. */
final class Rates {

    static final class Country {
        final String iso;
        final String name;
        final String phoneCode;
        final double landline;
        final double mobile;
        final double sms;

        Country(String iso, String name, String phoneCode, double landline, double mobile, double sms) {
            this.iso = iso;
            this.name = name;
            this.phoneCode = phoneCode;
            this.landline = landline;
            this.mobile = mobile;
            this.sms = sms;
        }
    }

    static final List<Country> COUNTRIES = Arrays.asList(
            new Country("US", "United States", "1", 0.010, 0.010, 0.020),
            new Country("GB", "United Kingdom", "44", 0.020, 0.050, 0.040),
            new Country("DE", "Germany", "49", 0.020, 0.060, 0.050),
            new Country("FR", "France", "33", 0.020, 0.060, 0.050),
            new Country("AM", "Armenia", "374", 0.080, 0.120, 0.060),
            new Country("RU", "Russia", "7", 0.030, 0.070, 0.040),
            new Country("IN", "India", "91", 0.010, 0.010, 0.010),
            new Country("BR", "Brazil", "55", 0.030, 0.060, 0.050));

    /** The destinations the price list shows first. */
    static final List<String> TOP = Arrays.asList("US", "GB", "DE");

    /** Units of each currency per US dollar. */
    static final Map<String, Double> CURRENCIES = new LinkedHashMap<>();

    static {
        CURRENCIES.put("USD", 1.0);
        CURRENCIES.put("EUR", 0.92);
        CURRENCIES.put("GBP", 0.79);
        CURRENCIES.put("RUB", 90.0);
        CURRENCIES.put("AMD", 390.0);
    }

    private Rates() {
    }

    /** Units per dollar of the currency, or null for an unknown currency. */
    static Double currencyRate(String currency) {
        return currency == null ? null : CURRENCIES.get(currency.toUpperCase());
    }

    static Country byIso(String iso) {
        for (Country c : COUNTRIES) {
            if (c.iso.equalsIgnoreCase(iso)) {
                return c;
            }
        }
        return null;
    }

    /** The country whose calling code starts the number (longest code wins), or null. */
    static Country byNumber(String digits) {
        Country best = null;
        for (Country c : COUNTRIES) {
            if (digits.startsWith(c.phoneCode) && (best == null || c.phoneCode.length() > best.phoneCode.length())) {
                best = c;
            }
        }
        return best;
    }

    /** A dollar price in the currency, to 4 decimals. */
    static double convert(double usd, double rate) {
        return Math.round(usd * rate * 10000.0) / 10000.0;
    }
}
