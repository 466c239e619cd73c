package unnamed;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the Play Billing client for one screen. Connects at once; the listener hears whether
 * billing started, the purchases the billing layer reports (through the purchases-updated role
 * of MultiRoleHolder) and the outcome of each purchase flow.
 */
public class BillingManager implements BillingClientStateListener {
    public final Activity activity;
    public final PurchaseListener listener;
    // Purchases reported but not yet handed to the listener.
    public final List<Purchase> purchases = new ArrayList<>();
    public BillingClient client;

    public BillingManager(Activity activity, PurchaseListener listener) {
        this.activity = activity;
        this.listener = listener;
        client = BillingClient.newBuilder(activity).setListener(new MultiRoleHolder(this, 30)).build();
        client.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == 0) {
            listener.onBillingStarted();
        } else {
            listener.onBillingSetupFailed();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        listener.onBillingDisconnected();
    }

    /**
     * Looks up the given products of one type ("inapp" or "subs"); the answer goes to
     * responseListener on the main thread.
     */
    public void queryProducts(String productType, List<String> productIds, ProductDetailsResponseListener responseListener) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(productType).build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        client.queryProductDetailsAsync(params, new MultiRoleHolder(responseListener, 31));
    }

    /**
     * Opens the purchase screen for the product; a flow that does not start (cancelled, already
     * owned, no service) is reported to the listener with its response code.
     */
    public void launchPurchase(ProductDetails productDetails, String accountId) {
        List<BillingFlowParams.ProductDetailsParams> list = new ArrayList<>();
        list.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setProductDetailsParamsList(list);
        if (accountId != null) {
            builder.setObfuscatedAccountId(accountId);
        }
        int responseCode = client.launchBillingFlow(activity, builder.build()).getResponseCode();
        if (responseCode != 0) {
            listener.onPurchaseResult(responseCode);
        }
    }

    /**
     * Lists the owned in-app purchases, then (PurchasesCallback kind 4, the listener's
     * onProductsQueried) the subscriptions, and hands them all to the listener.
     */
    public void refreshPurchases() {
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), new PurchasesCallback(4, this, null));
    }
}
