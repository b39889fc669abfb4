// Stands in for the Google Play in-app billing helper: a plain store that answers unpaid (no purchases, no products) unless a test's own call adds one.
package com.zalrebex.zangi.billing.utils;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Billing as HomeActivity drives it: setup, an inventory query, consuming a purchase, dispose. The store
 * is empty: nothing was bought. Only {@link #addTestPurchase} (a test's own call) puts a product and its
 * purchase into it. Listeners are called at once, on the caller's thread.
 */
public class IabHelper {

    /** Thrown by the real helper when an operation starts while another one still runs. */
    public static class IabAsyncInProgressException extends Exception {
    }

    public interface SetupListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryListener {
        void onQueryFinished(IabResult result, Inventory inv);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Products and purchases a test put into the store, by SKU. */
    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final Map<String, Purchase> purchases = new LinkedHashMap<>();

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests: the store then holds this product, bought and not yet consumed. */
    public static synchronized void addTestPurchase(String sku, String token, double priceAmount, String currencyCode) {
        products.put(sku, new SkuDetails(sku, priceAmount, currencyCode));
        purchases.put(sku, new Purchase(sku, token));
    }

    /** For tests: empties the store again. */
    public static synchronized void clearTestPurchases() {
        products.clear();
        purchases.clear();
    }

    /**
     * For the API server's purchase check: whether the store sold this purchase. It sells nothing (it answers
     * unpaid): a purchase a test put into it with {@link #addTestPurchase} is one the device holds, not a sale.
     */
    public static boolean sold(String sku, String token) {
        return false;
    }

    public void startSetup(SetupListener listener) {
        listener.onSetupFinished(new IabResult(IabResult.OK, "Setup successful"));
    }

    /** Reports the store's details for the requested SKUs and the purchases not yet consumed. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryListener listener) throws IabAsyncInProgressException {
        Inventory inventory;
        synchronized (IabHelper.class) {
            Map<String, SkuDetails> details = new LinkedHashMap<>();
            if (querySkuDetails && moreItemSkus != null) {
                for (String sku : moreItemSkus) {
                    if (products.containsKey(sku)) details.put(sku, products.get(sku));
                }
            }
            inventory = new Inventory(details, new LinkedHashMap<>(purchases));
        }
        listener.onQueryFinished(new IabResult(IabResult.OK, "Inventory refresh successful"), inventory);
    }

    /** Uses up a purchase, so it is no longer owned. */
    public void consumeAsync(Purchase purchase, ConsumeListener listener) throws IabAsyncInProgressException {
        boolean owned;
        synchronized (IabHelper.class) {
            owned = purchases.remove(purchase.getSku()) != null;
        }
        listener.onConsumeFinished(purchase, owned
                ? new IabResult(IabResult.OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(IabResult.ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
    }

    public void dispose() throws IabAsyncInProgressException {
    }
}
