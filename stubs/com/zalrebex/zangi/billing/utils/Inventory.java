// Stands in for the Google Play in-app billing helper's inventory: product details and owned purchases by SKU.
package com.zalrebex.zangi.billing.utils;

import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> skuDetails;
    private final Map<String, Purchase> purchases;

    Inventory(Map<String, SkuDetails> skuDetails, Map<String, Purchase> purchases) {
        this.skuDetails = skuDetails;
        this.purchases = purchases;
    }

    /** Details of the product, or null when the store has none for it. */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
