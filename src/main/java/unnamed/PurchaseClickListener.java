package unnamed;

import android.content.Intent;
import android.view.View;

import org.melrera.linkvpn.activity.MainActivity;
import org.melrera.linkvpn.activity.ProductActivity;

/**
 * The purchase button of the main screen: opens the products (request 106; a purchase reloads the
 * account).
 */
public final class PurchaseClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public PurchaseClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startActivityForResult(new Intent(activity, ProductActivity.class), 106);
    }
}
