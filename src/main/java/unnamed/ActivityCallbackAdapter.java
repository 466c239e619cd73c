/*
 * Routes billing, ad-loading and ticket API callbacks into a screen or holder object. A single
 * adapter class implements every listener interface, and each callback casts target to the type it
 * expects. Billing callbacks treat target as a ProductActivity, or as a MainBillingListener for
 * product details. Ad callbacks treat it as a ConnectAdHolder, ticket callbacks as a
 * TicketActivity when kind is 25 and a TicketDetailActivity otherwise, and hideSoftInput as a
 * View. Several callbacks post UI work to the activity's handler through ProductUiTask or
 * ProductListTask instead of updating views inline. The creator must pair target with the
 * callbacks it will receive, because a mismatched type fails with a ClassCastException at the
 * cast.
 */
package unnamed;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesTask;
import com.android.billingclient.api.TimeoutTask;
import com.google.android.gms.internal.play_billing.zzbw;
import com.google.android.gms.internal.play_billing.zzjd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.melrera.linkvpn.R;
import org.melrera.linkvpn.activity.MainActivity;
import org.melrera.linkvpn.activity.ProductActivity;
import org.melrera.linkvpn.activity.TicketActivity;
import org.melrera.linkvpn.activity.TicketDetailActivity;

public class ActivityCallbackAdapter implements PurchaseListener, BillingStateListener, ProductDetailsResponseListener, AdLoadListener, ApiCallback {
    /**
     * Selects the target type for the ticket callbacks: 25 means TicketActivity, and any other
     * value means TicketDetailActivity. The billing and ad callbacks ignore it.
     */
    public final int kind;
    /**
     * Receiver of every callback, untyped and cast separately in each method. It is not final, so
     * it can be reassigned after construction.
     */
    public Object target;

    public ActivityCallbackAdapter(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }


    @Override
    public void onBillingDisconnected() {
    }

    @Override
    public void onBillingSetupFailed() {
        // The toast uses the activity as its context, so target must be a ProductActivity by the
        // time billing setup is reported.
        Toast.makeText((ProductActivity) this.target, R.string.billing_setup_fail, Toast.LENGTH_LONG).show();
    }

    /**
     * Posts ProductUiTask kind 0 to the activity's handler, so the UI change runs there rather
     * than inline in this callback.
     */
    @Override
    public void onBillingStarted() {
        ((ProductActivity) this.target).handler.post(new ProductUiTask(this, 0));
    }

    @Override
    public void onBillingIdle() {
    }

    /**
     * Caches the display price of the configured subscription. Only the product whose id equals
     * appData.getSubsSku() is used, and only the pricing phases of its first offer are scanned.
     */
    @Override
    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
        MainActivity mainActivity = ((MainBillingListener) this.target).activity;
        for (ProductDetails details : productDetailsResult.getProductDetailsList()) {
            if (details.getProductId().equals(mainActivity.appData.getSubsSku())) {
                if (details.getSubscriptionOfferDetails() != null && details.getSubscriptionOfferDetails().size() > 0) {
                    // A product with a null or empty offer list is skipped, so any stored price is
                    // left unchanged.
                    List phases = details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
                    Iterator it = phases.iterator();
                    while (it.hasNext()) {
                        ProductDetails.PricingPhase phase = (ProductDetails.PricingPhase) it.next();
                        // Free phases (zero micros) are skipped. Each paid phase overwrites
                        // KEY_SUB_PRICE, so the last paid phase wins: phases priced [0, 4990000]
                        // store the second phase's formatted price.
                        if (phase.getPriceAmountMicros() > 0) {
                            String price = phase.getFormattedPrice();
                            PrefsUtils.putString(mainActivity.appData.prefs, "KEY_SUB_PRICE", price);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a query for owned subscriptions once the products are ready. When ready is false the
     * call is ignored entirely; a nonzero status only shows the pending-payment toast.
     */
    @Override
    public void onProductsQueried(int i, String str, boolean ready) {
        if (!ready) {
            return;
        }
        if (i != 0) {
            Toast.makeText((ProductActivity) this.target, R.string.payment_pending_wait, Toast.LENGTH_SHORT).show();
            return;
        }
        BillingManager billingManager = ((ProductActivity) this.target).billingManager;
        BillingClient client = billingManager.client;
        // PurchasesCallback kind 5 receives the purchases result together with the billing manager
        // and str from this call.
        PurchasesCallback callback = new PurchasesCallback(5, billingManager, str);
        // Dereferences client so that a null client throws a NullPointerException here, not inside
        // runAsync.
        client.getClass();
        // Runs the query asynchronously with a 30000 ms limit, after which TimeoutTask 27 is the
        // timeout action. A null return is treated as the task not being started.
        if (BillingClient.runAsync(new QueryPurchasesTask(client, callback, "subs"), 30000L, new TimeoutTask(27, client, callback), client.getUiHandler(), client.getExecutor()) == null) {
            // Without this branch the callback would never be called when the task cannot start,
            // so a timeout result is logged and handed to the callback directly.
            BillingResult result = client.timeoutResult();
            client.logFailure(9, result, zzjd.MISSING_RESULT_FROM_EXECUTE_ASYNC);
            callback.onQueryPurchasesResponse(result, zzbw.zzk());
        }
    }

    @Override
    public void onSkuDetailsLoaded(List list) {
        ((ProductActivity) this.target).handler.post(new ProductListTask(this, list, 1));
    }

    @Override
    public void onPurchasesReady(List list) {
        ((ProductActivity) this.target).handler.post(new ProductListTask(this, list, 0));
    }

    @Override
    public void applyGooglePayment(Purchase purchase) {
        // Subscriptions are skipped by prefix, judged only by the first product id. For example,
        // "subs_month" returns at once, while any other id is reported to the server.
        if (purchase.getProducts().get(0).startsWith("subs_")) {
            return;
        }
        ProductActivity productActivity = (ProductActivity) this.target;
        UserAccount mobileAccount = productActivity.sessionManager.userInfo;
        // The request targets the session's gateway hosts. It carries the account and sign-in
        // credentials from the session's user info, the purchase token and the first product id.
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.hosts = productActivity.sessionManager.getGateways();
        apiRequest.path = "/api/payment/applyGooglePayment.json";
        apiRequest.addParam("username", mobileAccount.username);
        apiRequest.addParam("password", mobileAccount.password);
        apiRequest.addParam("signInUsername", mobileAccount.signInUsername);
        apiRequest.addParam("signInPassword", mobileAccount.signInPassword);
        apiRequest.addParam("token", purchase.getPurchaseToken());
        apiRequest.addParam("productId", purchase.getProducts().get(0));
        apiRequest.addParam("orderId", "PENDING_ORDER_ID");
        ApiClient.sendAsync(apiRequest, new PurchaseCallback(productActivity, purchase, false));
        // The progress indicator is shown only after the request has been handed to
        // ApiClient.sendAsync.
        productActivity.showProgress();
    }

    @Override
    public void onPurchaseResult(int i) {
        ProductActivity productActivity = (ProductActivity) this.target;
        // ProductUiTask kind 1 is posted for every result code, before the toast is chosen.
        productActivity.handler.post(new ProductUiTask(this, 1));
        // Code 7 is the one paired with the already-owned message, and it also triggers
        // refreshPurchases. Every other code shows the generic purchase error.
        if (i != 7) {
            Toast.makeText(productActivity, R.string.purchase_error, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(productActivity, R.string.payment_owned_message, Toast.LENGTH_LONG).show();
            productActivity.billingManager.refreshPurchases();
        }
    }

    @Override
    public void onNetworkError() {
        // Kind 25 puts the ticket list screen into its retry state by hiding the loading bar, the
        // list and the new-ticket button. Any other kind defers to TicketDetailActivity.showRetry.
        switch (kind) {
            case 25:
                TicketActivity ticketActivity = (TicketActivity) this.target;
                ticketActivity.loadingBar.setVisibility(View.GONE);
                ticketActivity.retryText.setVisibility(View.VISIBLE);
                ticketActivity.ticketList.setVisibility(View.GONE);
                ticketActivity.newTicketButton.setVisibility(View.GONE);
                return;
            default:
                TicketDetailActivity.showRetry((TicketDetailActivity) this.target);
                return;
        }
    }

    @Override
    public void onAdLoaded(Object obj) {
        // Every kind that reaches here serves a ConnectAdHolder.
        switch (this.kind) {
            default:
                // The ad is stored and the failed, loading and retryNeeded flags are cleared
                // before onAdReady is called, so the holder is already in its loaded state at that
                // call.
                FullScreenAd ad = (FullScreenAd) obj;
                ConnectAdHolder connectAdHolder = (ConnectAdHolder) this.target;
                String adUnitId = connectAdHolder.adUnitId;
                connectAdHolder.ad = ad;
                connectAdHolder.failed = false;
                connectAdHolder.loading = false;
                connectAdHolder.loaded = true;
                connectAdHolder.retryNeeded = false;
                ConnectAdHolder.onAdReady(connectAdHolder);
                return;
        }
    }

    @Override
    public void onAdFailedToLoad(AdLoadError error) {
        switch (this.kind) {
            default:
                ConnectAdHolder connectAdHolder = (ConnectAdHolder) this.target;
                // Failure drops any earlier ad reference and sets retryNeeded, leaving the holder
                // neither loading nor loaded.
                connectAdHolder.ad = null;
                connectAdHolder.failed = true;
                connectAdHolder.loading = false;
                connectAdHolder.loaded = false;
                connectAdHolder.retryNeeded = true;
                return;
        }
    }

    @Override
    public void onResponse(ApiResponse apiResponse) {
        // Both branches read TicketList.tickets only after isSuccess() is true, because data is
        // cast without a type check.
        switch (this.kind) {
            case 25:
                TicketActivity ticketActivity = (TicketActivity) this.target;
                if (apiResponse.isSuccess()) {
                    ArrayList arrayList = ((TicketList) apiResponse.data).tickets;
                    if (arrayList.size() > 0) {
                        TicketAdapter ticketAdapter = ticketActivity.ticketAdapter;
                        ArrayList arrayList2 = ticketAdapter.items;
                        // The adapter's list is replaced in place (clear, then addAll), and
                        // notifyDataSetChanged makes the view redraw from the new contents.
                        arrayList2.clear();
                        arrayList2.addAll(arrayList);
                        ticketAdapter.notifyDataSetChanged();
                        ticketActivity.loadingBar.setVisibility(View.GONE);
                        ticketActivity.retryText.setVisibility(View.GONE);
                        ticketActivity.ticketList.setVisibility(View.VISIBLE);
                        ticketActivity.newTicketButton.setVisibility(View.GONE);
                        return;
                    }
                    // An empty result shows the empty text and the new-ticket button but leaves
                    // the list visible.
                    ticketActivity.retryText.setText(R.string.ticket_empty);
                    ticketActivity.loadingBar.setVisibility(View.GONE);
                    ticketActivity.retryText.setVisibility(View.VISIBLE);
                    ticketActivity.ticketList.setVisibility(View.VISIBLE);
                    ticketActivity.newTicketButton.setVisibility(View.VISIBLE);
                    return;
                }
                // On failure, retryText is reused for the network error message and the list is
                // hidden, which gives the same layout onNetworkError sets for kind 25.
                ticketActivity.retryText.setText(R.string.network_error_retry);
                ticketActivity.loadingBar.setVisibility(View.GONE);
                ticketActivity.retryText.setVisibility(View.VISIBLE);
                ticketActivity.ticketList.setVisibility(View.GONE);
                ticketActivity.newTicketButton.setVisibility(View.GONE);
                return;
            default:
                TicketDetailActivity ticketDetailActivity = (TicketDetailActivity) this.target;
                if (apiResponse.isSuccess()) {
                    ArrayList arrayList3 = ((TicketList) apiResponse.data).tickets;
                    // A non-empty result shows the list and the reply button. An empty result
                    // falls to showRetry without changing the retry text, while a failure sets the
                    // network-error text first.
                    if (arrayList3.size() > 0) {
                        TicketAdapter detailAdapter = ticketDetailActivity.ticketAdapter;
                        ArrayList arrayList4 = detailAdapter.items;
                        arrayList4.clear();
                        arrayList4.addAll(arrayList3);
                        detailAdapter.notifyDataSetChanged();
                        ticketDetailActivity.loadingBar.setVisibility(View.GONE);
                        ticketDetailActivity.retryText.setVisibility(View.GONE);
                        ticketDetailActivity.ticketList.setVisibility(View.VISIBLE);
                        ticketDetailActivity.replyButton.setVisibility(View.VISIBLE);
                        // The ticket is marked viewed only after its entries have been loaded into
                        // the adapter and shown.
                        TicketDetailActivity.markTicketViewed(ticketDetailActivity);
                        return;
                    }
                    TicketDetailActivity.showRetry(ticketDetailActivity);
                    return;
                }
                ticketDetailActivity.retryText.setText(R.string.network_error_retry);
                TicketDetailActivity.showRetry(ticketDetailActivity);
                return;
        }
    }

    /**
     * Closes the soft keyboard for the window holding target, which must be a View here. A null
     * target does nothing.
     */
    public void hideSoftInput() {
        View view = (View) this.target;
        if (view != null) {
            ((InputMethodManager) view.getContext().getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
