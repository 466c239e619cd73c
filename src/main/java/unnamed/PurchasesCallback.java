/*
 * BillingManager.refreshPurchases runs two queries that share manager.purchases: the in-app answer
 * (kind 4) fills it with non-pending purchases, and the subscription answer (kind 5) drains it
 * together with the paid subscriptions. Pending in-app purchases go straight to the listener.
 */
package unnamed;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers of BillingManager.refreshPurchases, picked by kind: 4 the owned in-app purchases,
 * 5 the subscriptions queried after them.
 */
public final class PurchasesCallback implements PurchasesResponseListener {
    public final int kind;
    public final BillingManager manager;
    public final String str;

    /**
     * str is not read here except to be handed back through onProductsQueried.
     */
    public PurchasesCallback(int kind, BillingManager manager, String str) {
        this.kind = kind;
        this.manager = manager;
        this.str = str;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
        // Any kind other than 4 is handled as the subscription answer.
        switch (kind) {
            case 4: {
                // Pending payments are reported to the server as they are; paid ones wait in
                // manager.purchases for the subscriptions.
                int pending = 0;
                for (Purchase purchase : (List<Purchase>) list) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        pending++;
                        manager.listener.applyGooglePayment(purchase);
                    } else if (!manager.purchases.contains(purchase)) {
                        manager.purchases.add(purchase);
                    }
                }
                // ready is true only when the query answered OK (code 0); pending is how many
                // purchases went to applyGooglePayment.
                manager.listener.onProductsQueried(pending, str, billingResult.getResponseCode() == 0);
                return;
            }
            default: {
                // Copied before the clear, so the in-app purchases are kept here while
                // manager.purchases starts empty for the next refresh.
                ArrayList owned = new ArrayList(manager.purchases);
                manager.purchases.clear();
                for (Purchase purchase : (List<Purchase>) list) {
                    // Only paid subscriptions join; pending ones are dropped. Example: two paid
                    // in-app purchases plus one pending subscription give a list of two.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        owned.add(purchase);
                    }
                }
                // With nothing owned the listener is not called at all.
                if (owned.size() > 0) {
                    manager.listener.onSkuDetailsLoaded(owned);
                }
                return;
            }
        }
    }
}
