/*
 * Lists products and runs an in-app purchase followed by server confirmation. startPurchase shows
 * progress and queues a PurchaseFlowTask for the product ID, with type "inapp", on the
 * ConnectionMonitor built in onCreate. applyPayment sends the user's credentials and the
 * purchase's three values to the payment endpoint, and PaymentApplyListener handles the reply.
 * showApplyError offers retry or cancel through their own listeners. showProgress and hideProgress
 * share the single progressDialog field.
 */
package org.galvovel.core.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.ListView;

import org.melrera.linkvpn.R;
import org.galvovel.core.api.ApiClient;
import org.galvovel.core.api.ApiRequest;
import org.galvovel.core.activity.adapter.ProductAdapter;
import org.galvovel.core.activity.billing.ConnectionListener;
import org.galvovel.core.activity.billing.ConnectionMonitor;
import org.galvovel.core.activity.billing.PurchaseFlowTask;
import org.galvovel.core.model.AppConfig;
import org.galvovel.core.model.ProductVo;
import org.galvovel.core.model.UserVo;

public class ProductActivity extends BaseActivity {
    private ProgressDialog progressDialog = null;
    private ListView productList;
    AppConfig appConfig;
    Handler handler = new Handler();
    ConnectionMonitor connectionMonitor;
    /**
     * A field initializer runs before onCreate, so this listener already exists when
     * connectionMonitor is built there.
     */
    private ConnectionListener connectionListener = new ProductConnectionListener(this);

    // Reports a Google Play purchase to the server
    static void applyPayment(ProductActivity activity, com.android.billingclient.api.o purchase, boolean flag) {
        // The user comes from the config; a null user throws on the field reads below.
        UserVo user = activity.appConfig.getUser();
        ApiRequest request = new ApiRequest();
        request.hosts = activity.appConfig.getHosts();
        request.path = "/api/payment/applyGooglePayment.json";
        request.addParam("username", user.username);
        request.addParam("password", user.password);
        request.addParam("signInUsername", user.signInUsername);
        request.addParam("signInPassword", user.signInPassword);
        request.addParam("token", purchase.c());
        request.addParam("productId", purchase.b());
        request.addParam("orderId", purchase.a());
        // The listener receives the same purchase and flag that showApplyError later hands to its
        // retry listener.
        ApiClient.send(request, new PaymentApplyListener(activity, purchase, flag));
        activity.showProgress();
    }

    static void showApplyError(ProductActivity activity, String message, com.android.billingclient.api.o purchase, boolean flag) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.payment_apply_error).setMessage(message);
        // Non-cancelable, so the dialog closes only through the retry or cancel button.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.retry, new RetryApplyClickListener(activity, purchase, flag));
        builder.setNegativeButton(R.string.cancel, new CancelApplyClickListener(activity));
        builder.show();
    }

    static void startPurchase(ProductActivity activity, ProductVo product) {
        activity.showProgress();
        ConnectionMonitor monitor = activity.connectionMonitor;
        String productId = product.productId;
        // Progress is shown before the request is queued; the null argument and "inapp" type go to
        // PurchaseFlowTask as given.
        monitor.executeRequest(new PurchaseFlowTask(monitor, null, productId, "inapp"));
    }

    final void showProgress() {
        // Dismissing any current dialog first keeps at most one dialog tracked, so repeated calls
        // leave no orphaned dialog behind.
        hideProgress();

        // No dialog is created on a finishing activity, and progressDialog then stays null.
        if (!isFinishing()) {
            progressDialog = ProgressDialog.show(this, getString(R.string.loading),
                    getString(R.string.loading_msg), true, false);
        }
    }

    final void hideProgress() {
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product);

        appConfig = AppConfig.getInstance(this);
        android.support.v7.app.a actionBar = c().a();
        if (actionBar != null) actionBar.a(true);

        productList = (ListView) findViewById(R.id.gridProduct);
        ProductAdapter productAdapter = new ProductAdapter(this, new ProductSelectListener(ProductActivity.this));
        productList.setAdapter(productAdapter);
        productList.setOnItemClickListener(new ProductItemClickListener(this));
        connectionMonitor = new ConnectionMonitor(this, connectionListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing on destroy keeps the dialog from outliving the activity's window.
        hideProgress();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
