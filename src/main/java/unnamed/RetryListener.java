package unnamed;

import android.content.DialogInterface;

import com.android.billingclient.api.Purchase;

import org.melrera.linkvpn.activity.ProductActivity;

/**
 * The retry button of the payment-apply error dialog: sends the same purchase to the server
 * again, a "subs_" product as a subscription.
 */
public final class RetryListener implements DialogInterface.OnClickListener {
    public final ProductActivity activity;
    public final Purchase purchase;
    public final boolean flag;

    public RetryListener(ProductActivity activity, Purchase purchase, boolean flag) {
        this.activity = activity;
        this.purchase = purchase;
        this.flag = flag;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ProductListTask.apply(activity, purchase, flag);
    }
}
