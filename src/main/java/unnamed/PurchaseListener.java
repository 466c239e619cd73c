package unnamed;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * BillingManager's listener: the purchases the billing layer reports and the outcome of a
 * purchase flow. The product screen handles every call; the main screen only billing start and
 * the purchases, so the product-screen calls do nothing unless implemented.
 */
public interface PurchaseListener extends BillingStateListener {
    void onPurchasesReady(List list);

    default void onPurchaseResult(int responseCode) {
    }

    default void onProductsQueried(int pendingCount, String str, boolean ready) {
    }

    default void onSkuDetailsLoaded(List list) {
    }

    default void applyGooglePayment(Purchase purchase) {
    }

    @Override
    default void onBillingSetupFailed() {
    }

    @Override
    default void onBillingDisconnected() {
    }

    @Override
    default void onBillingIdle() {
    }
}
