package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.internal.play_billing.zzjd;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Stand-in for Play Billing's client (BillingClient / BillingClientImpl). The store it talks to
 * lives in this process and takes no money: it knows only the products a test adds
 * (addTestProduct), its buyer cancels every billing flow, and a product is bought only after a
 * test's own setTestPurchase call (or, as a purchase made outside the app, reportTestPurchase).
 * Bought products stay owned (ITEM_ALREADY_OWNED) until resetTest.
 * setTestBillingAvailable(false) makes setup fail with BILLING_UNAVAILABLE.
 */
public class BillingClient {
    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final Set<String> paidNext = new HashSet<>();
    private static final List<BillingClient> connected = new ArrayList<>();
    private static boolean available = true;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final PurchasesUpdatedListener listener;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    // ---- test hooks: only a test's own call changes what the store answers ----

    public static synchronized void resetTest() {
        catalogue.clear();
        owned.clear();
        paidNext.clear();
        connected.clear();
        available = true;
    }

    public static synchronized void setTestBillingAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    /**
     * Puts a product in the store; a "subs" product gets one offer with one pricing phase.
     */
    public static synchronized void addTestProduct(String productId, String productType, long priceMicros, String formattedPrice) {
        List<ProductDetails.SubscriptionOfferDetails> offers = null;
        if ("subs".equals(productType)) {
            ProductDetails.PricingPhases phases = new ProductDetails.PricingPhases();
            phases.getPricingPhaseList().add(new ProductDetails.PricingPhase(priceMicros, formattedPrice));
            offers = new ArrayList<>();
            offers.add(new ProductDetails.SubscriptionOfferDetails(phases));
        }
        catalogue.put(productId, new ProductDetails(productId, productType, offers));
    }

    /**
     * The next billing flow for productId ends paid instead of cancelled.
     */
    public static synchronized void setTestPurchase(String productId) {
        paidNext.add(productId);
    }

    /**
     * A purchase made outside the app (e.g. a redeemed code): every connected client's listener
     * is told of it, as Play Billing does.
     */
    public static synchronized void reportTestPurchase(String productId, String productType) {
        final Purchase purchase = new Purchase(productId, productType, UUID.randomUUID().toString(), "GPA.TEST-" + (owned.size() + 1));
        owned.add(purchase);
        for (final BillingClient client : connected) {
            client.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    List<Purchase> list = new ArrayList<>();
                    list.add(purchase);
                    client.listener.onPurchasesUpdated(new BillingResult(0), list);
                }
            });
        }
    }

    static synchronized List<Purchase> ownedPurchases(String productType) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (purchase.productType.equals(productType)) {
                list.add(purchase);
            }
        }
        return list;
    }

    // ---- client ----

    public void startConnection(final BillingClientStateListener stateListener) {
        final boolean isAvailable;
        synchronized (BillingClient.class) {
            isAvailable = available;
            if (isAvailable) {
                connected.add(this);
            }
        }
        ready = isAvailable;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(isAvailable ? 0 : 3));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        synchronized (BillingClient.class) {
            connected.remove(this);
        }
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        final List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                ProductDetails details = catalogue.get(product.productId);
                if (details != null && details.productType.equals(product.productType)) {
                    found.add(details);
                }
            }
        }
        final BillingResult result = new BillingResult(ready ? 0 : -1);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onProductDetailsResponse(result, new QueryProductDetailsResult(found));
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        if (runAsync(new QueryPurchasesTask(this, responseListener, params.productType), 30000L, new TimeoutTask(9, this, responseListener), uiHandler, executor) == null) {
            responseListener.onQueryPurchasesResponse(timeoutResult(), com.google.android.gms.internal.play_billing.zzbw.zzk());
        }
    }

    /**
     * Starts the purchase screen. The store's buyer pays only for a product a test named with
     * setTestPurchase; an owned product answers ITEM_ALREADY_OWNED, anything else USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(-1);
        }
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        final Purchase purchase;
        synchronized (BillingClient.class) {
            for (Purchase p : owned) {
                if (p.getProducts().get(0).equals(details.getProductId())) {
                    return new BillingResult(7);
                }
            }
            if (!paidNext.remove(details.getProductId())) {
                return new BillingResult(1);
            }
            purchase = new Purchase(details.getProductId(), details.productType, UUID.randomUUID().toString(), "GPA.TEST-" + (owned.size() + 1));
            owned.add(purchase);
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                List<Purchase> list = new ArrayList<>();
                list.add(purchase);
                listener.onPurchasesUpdated(new BillingResult(0), list);
            }
        });
        return new BillingResult(0);
    }

    // ---- internals the app's code reaches directly ----

    /**
     * Runs task on executor; if it has not finished after timeoutMillis, onTimeout runs on
     * handler. Null when the task could not be submitted.
     */
    public static Future runAsync(Callable task, long timeoutMillis, final Runnable onTimeout, Handler handler, ExecutorService executorService) {
        final Future future;
        try {
            future = executorService.submit(task);
        } catch (Exception e) {
            return null;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!future.isDone() && !future.isCancelled()) {
                    future.cancel(true);
                    onTimeout.run();
                }
            }
        }, (long) (timeoutMillis * 0.95));
        return future;
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public BillingResult timeoutResult() {
        return new BillingResult(-3);
    }

    public void logFailure(int code, BillingResult result, zzjd reason) {
        Log.w("BillingClient", "call " + code + " failed: " + reason + " (" + result.getResponseCode() + ")");
    }
}
