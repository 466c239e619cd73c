/*
 * Each constructor fixes kind and owner: 0 owns a ProductActivity, 1 a MainActivity, and the third
 * owns a BillingManager with the caller's kind. onResponse and onNetworkError treat kind 0 as the
 * product screen and any other kind as the main screen, while onProductDetailsResponse always
 * treats owner as the BillingManager. Which callbacks an instance may receive therefore follows
 * from the constructor it came from.
 */
package unnamed;

import android.widget.Toast;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.util.List;

import org.melrera.linkvpn.R;
import org.melrera.linkvpn.activity.MainActivity;
import org.melrera.linkvpn.activity.ProductActivity;

/**
 * Purchase roles, picked by kind: 0 the server's answer to a purchase the product screen applied
 * (a refusal or no answer opens the retry dialog), 1 the same for the main screen, 12 the product looked up
 * for a tap on the product screen, whose purchase flow it starts.
 */
public final class PurchaseCallback implements ApiCallback, ProductDetailsResponseListener {
    public final int kind;
    public final Object owner;
    public Purchase purchase;
    public boolean flag;
    public String accountId;

    /**
     * flag travels on to showApplyError so a retry resends the purchase in the same way.
     */
    public PurchaseCallback(ProductActivity activity, Purchase purchase, boolean flag) {
        this.kind = 0;
        this.owner = activity;
        this.purchase = purchase;
        this.flag = flag;
    }

    public PurchaseCallback(MainActivity activity, Purchase purchase) {
        this.kind = 1;
        this.owner = activity;
        this.purchase = purchase;
    }

    /**
     * productId is not kept; only accountId is, for the purchase flow. purchase stays null.
     */
    public PurchaseCallback(BillingManager manager, String productId, String accountId, int kind) {
        this.kind = kind;
        this.owner = manager;
        this.accountId = accountId;
    }

    @Override
    public void onResponse(ApiResponse response) {
        // Every kind but 0 falls to default and casts owner to MainActivity, so an instance built
        // with a BillingManager must not get a server answer.
        switch (kind) {
            case 0: {
                ProductActivity activity = (ProductActivity) owner;
                activity.dismissProgress();
                if (response.isSuccess()) {
                    // On success the server's own message is shown.
                    Toast.makeText(activity, response.getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    // A refusal passes the server's message, the purchase and flag to the retry
                    // dialog.
                    ProductActivity.showApplyError(activity, response.getMessage(), purchase, flag);
                }
                return;
            }
            default:
                Toast.makeText((MainActivity) owner, response.getMessage(), Toast.LENGTH_LONG).show();
                return;
        }
    }

    @Override
    public void onNetworkError() {
        switch (kind) {
            case 0: {
                ProductActivity activity = (ProductActivity) owner;
                activity.dismissProgress();
                // With no answer there is no server text, so the generic retry message fills the
                // dialog.
                ProductActivity.showApplyError(activity, activity.getString(R.string.network_error_retry), purchase, flag);
                return;
            }
            default:
                Toast.makeText((MainActivity) owner, R.string.network_error_retry, Toast.LENGTH_LONG).show();
                return;
        }
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result) {
        BillingManager manager = (BillingManager) owner;
        List<ProductDetails> list = result.getProductDetailsList();
        // A product the store does not know answers 4, ITEM_UNAVAILABLE.
        if (billingResult.getResponseCode() != 0 || list.isEmpty()) {
            // A failing code is passed on as is; code 0 with an empty list reports 4 instead. For
            // example, code 0 and no products gives 4, and code 7 gives 7.
            manager.listener.onPurchaseResult(billingResult.getResponseCode() != 0 ? billingResult.getResponseCode() : 4);
            return;
        }
        // Only the first product is used; the query asks for one product.
        manager.launchPurchase(list.get(0), accountId);
    }
}
