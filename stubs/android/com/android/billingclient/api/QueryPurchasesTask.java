package com.android.billingclient.api;

import java.util.concurrent.Callable;

/**
 * Stand-in for the Play Billing client's internal purchases query: lists the owned purchases of
 * one product type on the client's executor and answers on its UI handler.
 */
public final class QueryPurchasesTask implements Callable<Void> {
    private final BillingClient client;
    private final PurchasesResponseListener listener;
    private final String productType;

    public QueryPurchasesTask(BillingClient client, PurchasesResponseListener listener, String productType) {
        this.client = client;
        this.listener = listener;
        this.productType = productType;
    }

    @Override
    public Void call() {
        final BillingResult result;
        final java.util.List list;
        if (client.isReady()) {
            result = new BillingResult(0);
            list = BillingClient.ownedPurchases(productType);
        } else {
            result = new BillingResult(-1);
            list = com.google.android.gms.internal.play_billing.zzbw.zzk();
        }
        client.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result, list);
            }
        });
        return null;
    }
}
