package unnamed;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.melrera.linkvpn.activity.MainActivity;

/**
 * The main screen's billing listener: once billing started it looks up the subscription product,
 * whose price ActivityCallbackAdapter (kind 27) stores as KEY_SUB_PRICE; purchases the billing
 * layer reports go to the server through MainActivity.applyPayment.
 */
public final class MainBillingListener implements PurchaseListener {
    public final MainActivity activity;

    public MainBillingListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBillingStarted() {
        List<String> ids = new ArrayList<>();
        ids.add(activity.appData.getSubsSku());
        activity.billingManager.queryProducts("subs", ids, new ActivityCallbackAdapter(this, 27));
    }

    @Override
    public void onPurchasesReady(List list) {
        for (Purchase purchase : (List<Purchase>) list) {
            MainActivity.applyPayment(activity, purchase);
        }
    }
}
