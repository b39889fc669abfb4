// Stands in for the Google Play in-app billing helper's product details: SKU, price and currency.
package com.zalrebex.zangi.billing.utils;

public class SkuDetails {
    private final String sku;
    private final double priceAmount;
    private final String currencyCode;

    SkuDetails(String sku, double priceAmount, String currencyCode) {
        this.sku = sku;
        this.priceAmount = priceAmount;
        this.currencyCode = currencyCode;
    }

    public String getSku() {
        return sku;
    }

    public double getPriceAmount() {
        return priceAmount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
