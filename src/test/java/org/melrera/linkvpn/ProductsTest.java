/*
 * Exercises ProductActivity and MainActivity purchases using BillingClient's static test controls
 * and a stub server that refuses every payment apply. setUp resets billing, starts the server,
 * stores a user and saves the product list read from the server's data.json, so ProductActivity
 * has products without waiting for settings. open waits until the billing client is ready before
 * any tap. waitForApplyError waits for an exact number of apply requests together with a showing
 * alert that is not a progress dialog, which is how a refused payment appears. count wraps request
 * counting for use inside waitFor lambdas.
 */
package org.melrera.linkvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melrera.linkvpn.activity.MainActivity;
import org.melrera.linkvpn.activity.ProductActivity;
import org.melrera.linkvpn.logic.VpnStateService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubserver.ApiServer;
import unnamed.AppPreferences;
import unnamed.ProductInfo;
import unnamed.UserAccount;

/**
 * Products and purchase through ProductActivity, the Play Billing stand-in (which takes no
 * money unless a test says so) and the stub server (which refuses every payment).
 */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest {
    /**
     * Path of the payment apply endpoint. Counting its requests shows how often a purchase token
     * was sent.
     */
    private static final String PAY = "/api/payment/applyGooglePayment.json";
    private ApiServer server;
    private Context context;
    private UserAccount account;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The billing test controls are static calls, so they are reset before each test to drop
        // products and purchases set by earlier tests.
        BillingClient.resetTest();
        server = ApiServer.start(0);
        TestSupport.pointAt(context, server);
        account = TestSupport.storeUser(context, server);
        // The products the server sends with its settings, stored as the app stores them.
        JSONArray products = new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/server/stubserver/data.json")))).getJSONArray("products");
        List<ProductInfo> list = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
            list.add(new ProductInfo(products.getJSONObject(i)));
        }
        AppPreferences.getInstance(context).saveProductList(list);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static ProductActivity open() throws Exception {
        ProductActivity activity = Robolectric.buildActivity(ProductActivity.class).setup().get();
        // Taps happen only after the client reports ready, so a purchase never races billing
        // setup.
        TestSupport.waitFor(() -> activity.billingManager.client.isReady());
        return activity;
    }

    private static void tap(ProductActivity activity, int position) {
        // Clicks with a null view, passing the position as both position and id, which reaches the
        // grid's item listener the way a real tap does.
        activity.productGrid.performItemClick(null, position, position);
    }

    private static boolean toasted(Context context, int text) {
        // Compares only with the latest toast, so an earlier toast with the same text stops
        // counting once another toast appears.
        return context.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    private int count(String path) {
        try {
            return server.requests(path).size();
        } catch (Exception e) {
            // Wraps the checked exception from server.requests so count can be called inside a
            // waitFor lambda.
            throw new IllegalStateException(e);
        }
    }

    private MainActivity launchMain() {
        // The host's part: binding VpnStateService gives the main screen the service.
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.bindStateService(app);
        // The battery skip flag is set before setup so the battery alert does not cover the
        // dialogs the purchase tests look for.
        app.getSharedPreferences("ship_preference", 4).edit().putBoolean("KEY_BATTERY_SAVE_SKIP", true).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private AlertDialog waitForApplyError(int requests) throws Exception {
        TestSupport.waitFor(() -> {
            try {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // ProgressDialog extends AlertDialog, so it is excluded to avoid mistaking the
                // purchase spinner for the error dialog. The exact request count keeps a retry's
                // dialog from being taken for the first one.
                return server.requests(PAY).size() == requests && dialog != null && dialog.isShowing()
                        && !(dialog instanceof ProgressDialog);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void billingSetupFailureShowsToast() throws Exception {
        // Billing reports itself unavailable, so setup fails and only the toast is expected.
        BillingClient.setTestBillingAvailable(false);
        Robolectric.buildActivity(ProductActivity.class).setup();

        TestSupport.waitFor(() -> toasted(context, R.string.billing_setup_fail));
    }

    @Test
    public void tapStartsPurchaseThatTheBuyerCancels() throws Exception {
        // 4990000 is the price in micros, which matches "$4.99".
        BillingClient.addTestProduct("vip_1_month", "inapp", 4990000, "$4.99");
        ProductActivity activity = open();

        tap(activity, 0);
        // The progress dialog is up as soon as the tap starts the purchase. With no test purchase
        // set, the flow ends with the error toast and a nulled dialog field, and nothing is sent
        // to the server.
        assertTrue(activity.progressDialog.isShowing());
        TestSupport.waitFor(() -> toasted(context, R.string.purchase_error));
        TestSupport.waitFor(() -> activity.progressDialog == null);
        assertEquals(0, server.requests(PAY).size());
    }

    @Test
    public void paidPurchaseRefusedByServerShowsRetryDialogAndRetrySendsItAgain() throws Exception {
        BillingClient.addTestProduct("vip_1_month", "inapp", 4990000, "$4.99");
        BillingClient.setTestPurchase("vip_1_month");
        ProductActivity activity = open();

        // The price button of the row starts the same purchase as a tap on the row.
        activity.productGrid.getAdapter().getView(0, null, activity.productGrid).findViewById(R.id.btnBuy).performClick();
        AlertDialog dialog = waitForApplyError(1);
        JSONObject sent = server.requests(PAY).get(0);
        assertEquals("vip_1_month", sent.getString("productId"));
        assertEquals(account.username, sent.getString("username"));
        // The token must not be empty, and the retry below must send this same token again.
        assertFalse(sent.getString("token").isEmpty());
        assertEquals(context.getString(R.string.payment_apply_error), shadowOf(dialog).getTitle().toString());

        // The positive button retries the apply, which produces the second request.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog again = waitForApplyError(2);
        assertEquals(sent.getString("token"), server.requests(PAY).get(1).getString("token"));
        // Cancel closes the dialog and sends nothing more.
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(again.isShowing());
        // A short real wait gives any stray request time to arrive before the count is checked.
        Thread.sleep(200);
        assertEquals(2, server.requests(PAY).size());
    }

    @Test
    public void alreadyOwnedProductShowsToastAndIsSentToTheServerAgain() throws Exception {
        BillingClient.addTestProduct("vip_1_month", "inapp", 4990000, "$4.99");
        BillingClient.setTestPurchase("vip_1_month");
        ProductActivity activity = open();
        tap(activity, 0);
        // The first purchase ends refused and its dialog is dismissed, while billing now counts
        // the product as owned.
        waitForApplyError(1).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // A second tap finds the product already owned. The owned toast appears and the existing
        // purchase's token is sent again.
        tap(activity, 0);
        TestSupport.waitFor(() -> toasted(context, R.string.payment_owned_message));
        AlertDialog dialog = waitForApplyError(2);
        assertNotNull(dialog);
        assertEquals(server.requests(PAY).get(0).getString("token"), server.requests(PAY).get(1).getString("token"));
    }

    @Test
    public void mainScreenPurchaseButtonOpensStoredProductsAndBillingGivesSubscriptionPrice() throws Exception {
        BillingClient.addTestProduct("subs_vip_1", "subs", 4990000, "$4.99");
        // Removing the saved list makes the main screen store the server's products itself.
        context.getSharedPreferences("ship_preference", 4).edit().remove("KEY_PRODUCT_LIST").commit();
        MainActivity activity = launchMain();

        // The server's products are stored with the settings; the price comes from billing.
        TestSupport.waitFor(() -> activity.appData.prefs.getString("KEY_PRODUCT_LIST", null) != null);
        // KEY_SUB_PRICE receives the price billing reports for subs_vip_1.
        TestSupport.waitFor(() -> "$4.99".equals(activity.appData.prefs.getString("KEY_SUB_PRICE", null)));

        activity.findViewById(R.id.btnPurchase).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), opened.getComponent().getClassName());
        ProductActivity products = Robolectric.buildActivity(ProductActivity.class, opened).setup().get();
        // Billing was given only subs_vip_1 at $4.99, so the $39.99 on the second row comes from
        // the stored product data.
        assertEquals(2, products.productGrid.getAdapter().getCount());
        View row = products.productGrid.getAdapter().getView(1, null, products.productGrid);
        assertEquals("VIP 12 months", ((TextView) row.findViewById(R.id.textName)).getText().toString());
        assertEquals("$39.99", ((Button) row.findViewById(R.id.btnBuy)).getText().toString());
    }

    @Test
    public void mainScreenSendsPurchasesMadeOutsideTheApp() throws Exception {
        MainActivity activity = launchMain();
        TestSupport.waitFor(() -> activity.billingManager.client.isReady());

        // A purchase reported to the already-running client, not started from the app, is still
        // sent to the server once. Its refusal appears as a toast.
        BillingClient.reportTestPurchase("vip_1_month", "inapp");
        TestSupport.waitFor(() -> count(PAY) == 1);
        TestSupport.waitFor(() -> "The purchase could not be verified".equals(ShadowToast.getTextOfLatestToast()));
    }
}
