/*
 * Lists purchasable products and reports completed purchases to the server. onCreate reads the
 * product list cached as JSON under KEY_PRODUCT_LIST and turns each object into a ProductInfo for
 * the list adapter. It also creates a BillingManager that reports purchases to purchaseListener.
 * applyPayment and applySubscription send the same account and purchase fields to different
 * endpoints, show a progress dialog and leave the reply to PurchaseCallback. showApplyError offers
 * a retry through RetryListener. onDestroy ends a ready billing connection and closes the dialog.
 */
package org.melrera.linkvpn.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.melrera.linkvpn.R;
import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ApiRequest;
import unnamed.AppPreferences;
import unnamed.BaseActivity;
import unnamed.BillingManager;
import unnamed.CancelListener;
import unnamed.ConnectionState;
import unnamed.ActivityCallbackAdapter;
import unnamed.ItemClickListener;
import unnamed.ProductContext;
import unnamed.ProductInfo;
import unnamed.PurchaseCallback;
import unnamed.RetryListener;
import unnamed.UserAccount;

/**
 * 产品列表页
 * Product Activity - The interface for display the available products and corresponding pricing
 */
public class ProductActivity extends BaseActivity {
    public ProgressDialog progressDialog = null;
    public AppPreferences sessionManager;
    public BillingManager billingManager;
    public ListView productGrid;

    /**
     * Bound to the main looper at construction.
     */
    public final Handler handler = new Handler();

    public final ActivityCallbackAdapter purchaseListener = new ActivityCallbackAdapter(this, 9);

    public static void applyPayment(final ProductActivity activity, final Purchase purchase, final boolean isAndroid8) {
        // Precondition: sessionManager.userInfo must be set, since its fields are read directly.
        UserAccount userAccount = activity.sessionManager.userInfo;
        ApiRequest requestInfo = new ApiRequest();
        requestInfo.hosts = activity.sessionManager.getGateways();
        requestInfo.path = "/api/payment/applyGooglePayment.json";
        requestInfo.addParam("username", userAccount.username);
        requestInfo.addParam("password", userAccount.password);
        requestInfo.addParam("signInUsername", userAccount.signInUsername);
        requestInfo.addParam("signInPassword", userAccount.signInPassword);
        requestInfo.addParam("token", purchase.getPurchaseToken());
        // Only the first product id of the purchase is sent.
        requestInfo.addParam("productId", purchase.getProducts().get(0));
        requestInfo.addParam("orderId", purchase.getOrderId());

        // 执行请求
        ApiClient.sendAsync(requestInfo, new PurchaseCallback(activity, purchase, isAndroid8));
        // Shown after the request is queued. Because showProgress first closes any earlier dialog,
        // repeated calls keep at most one open.
        activity.showProgress();
    }

    public static void applySubscription(final ProductActivity activity, final Purchase purchase, final boolean isAndroid8) {
        UserAccount userAccount = activity.sessionManager.userInfo;
        ApiRequest requestInfo = new ApiRequest();
        requestInfo.hosts = activity.sessionManager.getGateways();
        // Sends the same fields as applyPayment; only the endpoint differs, so both share
        // PurchaseCallback.
        requestInfo.path = "/api/payment/applyGoogleSubs.json";
        requestInfo.addParam("username", userAccount.username);
        requestInfo.addParam("password", userAccount.password);
        requestInfo.addParam("signInUsername", userAccount.signInUsername);
        requestInfo.addParam("signInPassword", userAccount.signInPassword);
        requestInfo.addParam("token", purchase.getPurchaseToken());
        requestInfo.addParam("productId", purchase.getProducts().get(0));
        requestInfo.addParam("orderId", purchase.getOrderId());

        // 执行请求
        ApiClient.sendAsync(requestInfo, new PurchaseCallback(activity, purchase, isAndroid8));
        activity.showProgress();
    }

    /**
     * Nulling the field after dismissing lets showProgress and onDestroy call this repeatedly.
     */
    public final void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Takes the failed purchase and flag so that retry can resend them.
     */
    public static void showApplyError(ProductActivity activity, String msg, Purchase purchase, boolean isAndroid8) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.payment_apply_error).setMessage(msg);
        // Not cancelable, so the user must pick retry or cancel. Retry hands the same purchase and
        // flag to RetryListener.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.retry, new RetryListener(activity, purchase, isAndroid8));
        builder.setNegativeButton(R.string.cancel, new CancelListener(4));
        builder.show();
    }

    public final void showProgress() {
        dismissProgress();
        // No dialog is created once the activity is finishing, so no window is attached to a
        // closing activity.
        if (!isFinishing()) {
            progressDialog = ProgressDialog.show(this, this.getString(R.string.loading), this
                    .getString(R.string.loading_msg), true, true);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product);
        this.sessionManager = AppPreferences.getInstance(this);

        //开启顶部返回功能
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // 产品列表
        productGrid = (ListView) findViewById(R.id.gridProduct);
        ConnectionState handler = new ConnectionState(this, 0);

        ProductContext productItemAdapter = new ProductContext();
        List<ProductInfo> products = new ArrayList<ProductInfo>();

        // A missing key leaves the list empty. A malformed string or entry stops parsing at that
        // point and keeps the products parsed before it. For example, a two-object array yields
        // two ProductInfo items in the same order.
        String productJson = AppPreferences.getInstance(this).prefs.getString("KEY_PRODUCT_LIST", null);
        try {
            if (productJson != null) {
                JSONArray jsonArray = new JSONArray(productJson);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject product = jsonArray.getJSONObject(i);
                    products.add(new ProductInfo(product));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        productItemAdapter.items = products;
        productItemAdapter.inflater = LayoutInflater.from(this);
        productItemAdapter.state = handler;
        productGrid.setAdapter(productItemAdapter);
        productGrid.setOnItemClickListener(new ItemClickListener(this, 2));
        billingManager = new BillingManager(this, purchaseListener);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        //销毁billing
        if (this.billingManager.client != null && this.billingManager.client.isReady()) {
            this.billingManager.client.endConnection();
            this.billingManager.client = null;
        }

        dismissProgress();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        //处理顶部返回时间
        switch (item.getItemId()) {
            // The up arrow, enabled in onCreate, finishes this screen.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
