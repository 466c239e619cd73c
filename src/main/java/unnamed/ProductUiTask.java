package unnamed;

import org.melrera.linkvpn.activity.ProductActivity;

/**
 * Product screen work posted to its handler, picked by kind: 0 once billing started, the owned
 * purchases are listed (and applied); 1 after a purchase flow ended, the progress closes.
 */
public final class ProductUiTask implements Runnable {
    public final ActivityCallbackAdapter adapter;
    public final int kind;

    public ProductUiTask(ActivityCallbackAdapter adapter, int kind) {
        this.adapter = adapter;
        this.kind = kind;
    }

    @Override
    public void run() {
        ProductActivity activity = (ProductActivity) adapter.target;
        switch (kind) {
            case 0:
                activity.billingManager.refreshPurchases();
                return;
            default:
                activity.dismissProgress();
                return;
        }
    }
}
