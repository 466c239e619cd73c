package unnamed;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.melrera.linkvpn.activity.ProductActivity;

/**
 * Sends purchases to the server from the product screen's handler, each "subs_" product as a
 * subscription; kind 0 for purchases a flow just made, 1 for owned ones a refresh found.
 */
public final class ProductListTask implements Runnable {
    public final ActivityCallbackAdapter adapter;
    public final List list;
    public final int kind;

    public ProductListTask(ActivityCallbackAdapter adapter, List list, int kind) {
        this.adapter = adapter;
        // Copied: the caller clears its list once it has handed it on.
        this.list = new ArrayList(list);
        this.kind = kind;
    }

    /**
     * Sends one purchase to the server, a "subs_" product as a subscription.
     */
    static void apply(ProductActivity activity, Purchase purchase, boolean flag) {
        if (purchase.getProducts().get(0).startsWith("subs_")) {
            ProductActivity.applySubscription(activity, purchase, flag);
        } else {
            ProductActivity.applyPayment(activity, purchase, flag);
        }
    }

    @Override
    public void run() {
        ProductActivity activity = (ProductActivity) adapter.target;
        for (Purchase purchase : (List<Purchase>) list) {
            apply(activity, purchase, kind == 1);
        }
    }
}
