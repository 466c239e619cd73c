/*
 * One object that serves as the listener for several unrelated callbacks. Each callback casts the
 * stored value to the type it needs: a billing manager, an about screen, a registration screen or
 * a product-details listener. The constructor sets the kind field, but no callback here reads it.
 * The caller must therefore pair each value only with the callbacks it will receive, or the cast
 * throws ClassCastException.
 */
package unnamed;

import android.view.View;
import android.widget.Toast;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.util.Iterator;
import java.util.List;

import org.melrera.linkvpn.R;
import org.melrera.linkvpn.activity.AboutActivity;
import org.melrera.linkvpn.activity.AutoRegisterActivity;

public class MultiRoleHolder implements PurchasesUpdatedListener, ApiCallback, ConsentUpdateListener, ProductDetailsResponseListener {
    public final int kind;
    public Object value;

    public MultiRoleHolder(Object obj, int i) {
        this.kind = i;
        this.value = obj;
    }

    @Override
    public void onPurchasesUpdated(BillingResult response, List list) {
        BillingManager manager = (BillingManager) this.value;
        List purchases = manager.purchases;
        // Purchases are merged and delivered only for response code 0; any other code leaves the
        // pending list untouched and notifies nobody.
        if (response.getResponseCode() == 0) {
            if (list != null) {
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    Purchase purchase = (Purchase) it.next();
                    // Skips purchases that are already pending, so a repeated update does not
                    // queue the same purchase twice.
                    if (!purchases.contains(purchase)) {
                        purchases.add(purchase);
                    }
                }
            }
            PurchaseListener listener = manager.listener;
            int i = response.getResponseCode();
            // Delivery needs the manager to still hold a client; without one, the merged purchases
            // stay queued for a later update.
            if (manager.client == null || i != 0) {
                listener.getClass();
            } else {
                listener.onPurchasesReady(purchases);
                // Clearing after delivery means the next update starts from an empty pending list,
                // so the listener does not get the same purchases again.
                purchases.clear();
            }
        }
    }

    @Override
    public void onNetworkError() {
        AboutActivity aboutActivity = (AboutActivity) this.value;
        int i = AboutActivity.requestCode;
        // The progress dialog is dismissed before the error toast, so it does not stay on screen
        // after a failed request.
        aboutActivity.dismissProgressDialog();
        Toast.makeText(aboutActivity, R.string.network_error_retry, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConsentInfoUpdateSuccess() {
        // After consent info updates, loads and shows the consent form with a callback that wraps
        // this holder.
        ConsentHelper.loadAndShowConsentForm((AutoRegisterActivity) this.value, new ConsentFormCallback(this));
    }

    @Override
    public void onResponse(ApiResponse result) {
        AboutActivity aboutActivity = (AboutActivity) this.value;
        int i = AboutActivity.requestCode;
        aboutActivity.dismissProgressDialog();
        // Both paths show the result's message; only success hides the deletion link.
        if (!result.isSuccess()) {
            Toast.makeText(aboutActivity, result.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        aboutActivity.dataDeleteText.setVisibility(View.GONE);
        Toast.makeText(aboutActivity, result.getMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onProductDetailsResponse(BillingResult response, QueryProductDetailsResult results) {
        ((ProductDetailsResponseListener) this.value).onProductDetailsResponse(response, results);
    }
}
