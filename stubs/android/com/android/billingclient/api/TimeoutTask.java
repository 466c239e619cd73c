package com.android.billingclient.api;

import com.google.android.gms.internal.play_billing.zzbw;
import com.google.android.gms.internal.play_billing.zzjd;

/**
 * Stand-in for the Play Billing client's internal timeout answer: when a query does not finish in
 * time, the listener gets SERVICE_TIMEOUT and no purchases; code is the logged call number.
 */
public final class TimeoutTask implements Runnable {
    private final int code;
    private final BillingClient client;
    private final PurchasesResponseListener listener;

    public TimeoutTask(int code, BillingClient client, PurchasesResponseListener listener) {
        this.code = code;
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void run() {
        BillingResult result = client.timeoutResult();
        client.logFailure(code, result, zzjd.EXECUTE_ASYNC_TIMEOUT);
        listener.onQueryPurchasesResponse(result, zzbw.zzk());
    }
}
