// Stands in for the Google Play in-app billing helper's purchase: the product bought and its purchase token.
package com.zalrebex.zangi.billing.utils;

public class Purchase {
    private final String sku;
    private final String token;

    Purchase(String sku, String token) {
        this.sku = sku;
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
