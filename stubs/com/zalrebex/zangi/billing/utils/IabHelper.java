// Stands in for the Google Play in-app billing helper: a plain store that answers unpaid (no purchases, no products) unless a test's own call adds one.
package com.zalrebex.zangi.billing.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Billing as HomeActivity drives it: setup, an inventory query, consuming a purchase, dispose. The store
 * is empty: nothing was bought. Only {@link #addTestPurchase} (a test's own call) puts a product and its
 * purchase into it. Listeners are called at once, on the caller's thread.
 */
public class IabHelper {

    /** Thrown when an operation starts while another one still runs. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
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

    private final String publicKey;
    private boolean setUp;
    private boolean disposed;
    private String runningOperation;

    public IabHelper(Context context, String base64PublicKey) {
        this.publicKey = base64PublicKey;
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

    public void startSetup(SetupListener listener) {
        checkNotDisposed();
        if (publicKey == null || publicKey.isEmpty()) {
            listener.onSetupFinished(new IabResult(IabResult.DEVELOPER_ERROR, "No public key for billing"));
            return;
        }
        setUp = true;
        listener.onSetupFinished(new IabResult(IabResult.OK, "Setup successful"));
    }

    /** Reports the store's details for the requested SKUs and the purchases not yet consumed. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryListener listener) throws IabAsyncInProgressException {
        checkSetUp();
        begin("queryInventory");
        Inventory inventory;
        try {
            synchronized (IabHelper.class) {
                Map<String, SkuDetails> details = new LinkedHashMap<>();
                if (querySkuDetails) {
                    List<String> wanted = new ArrayList<>();
                    if (moreItemSkus != null) wanted.addAll(moreItemSkus);
                    if (moreSubsSkus != null) wanted.addAll(moreSubsSkus);
                    for (String sku : wanted) {
                        if (products.containsKey(sku)) details.put(sku, products.get(sku));
                    }
                }
                inventory = new Inventory(details, new LinkedHashMap<>(purchases));
            }
        } finally {
            end();
        }
        listener.onQueryFinished(new IabResult(IabResult.OK, "Inventory refresh successful"), inventory);
    }

    /** Uses up a purchase, so it is no longer owned. */
    public void consumeAsync(Purchase purchase, ConsumeListener listener) throws IabAsyncInProgressException {
        checkSetUp();
        begin("consume");
        IabResult result;
        try {
            synchronized (IabHelper.class) {
                Purchase owned = purchases.get(purchase.getSku());
                if (owned != null && owned.getToken().equals(purchase.getToken())) {
                    purchases.remove(purchase.getSku());
                    result = new IabResult(IabResult.OK, "Successful consume of sku " + purchase.getSku());
                } else {
                    result = new IabResult(IabResult.ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
                }
            }
        } finally {
            end();
        }
        listener.onConsumeFinished(purchase, result);
    }

    public void dispose() throws IabAsyncInProgressException {
        synchronized (this) {
            if (runningOperation != null) {
                throw new IabAsyncInProgressException("Can't dispose while " + runningOperation + " runs");
            }
        }
        setUp = false;
        disposed = true;
    }

    private synchronized void begin(String operation) throws IabAsyncInProgressException {
        if (runningOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + " while " + runningOperation + " runs");
        }
        runningOperation = operation;
    }

    private synchronized void end() {
        runningOperation = null;
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("IabHelper was disposed of");
    }

    private void checkSetUp() {
        checkNotDisposed();
        if (!setUp) throw new IllegalStateException("IabHelper is not set up");
    }
}
