package unnamed;

import android.content.Intent;
import android.view.View;

import org.melrera.linkvpn.activity.MainActivity;
import org.melrera.linkvpn.activity.SmartRouteActivity;

/**
 * The smart-route row of the main screen: opens the smart-route screen (request 108), where it is
 * switched on or off.
 */
public final class SmartRouteToggleListener implements View.OnClickListener {
    public final MainActivity activity;

    public SmartRouteToggleListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startActivityForResult(new Intent(activity, SmartRouteActivity.class), 108);
    }
}
