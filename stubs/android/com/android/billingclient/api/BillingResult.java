package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's BillingResult: the response code of one billing call
 * (0 OK, 1 USER_CANCELED, 3 BILLING_UNAVAILABLE, 4 ITEM_UNAVAILABLE, 7 ITEM_ALREADY_OWNED,
 * -1 SERVICE_DISCONNECTED, -3 SERVICE_TIMEOUT).
 */
public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
