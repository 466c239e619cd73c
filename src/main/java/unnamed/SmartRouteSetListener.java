/*
 * Handles the prompt's set button by starting SmartRouteActivity for a result, leaving
 * MainActivity to act on what that screen returns.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import org.melrera.linkvpn.activity.MainActivity;
import org.melrera.linkvpn.activity.SmartRouteActivity;

/**
 * "Set" of the smart-route prompt: opens the smart-route screen (request 108).
 */
public final class SmartRouteSetListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public SmartRouteSetListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Request code 108 is the same as SmartRouteToggleListener's, so MainActivity gets both
        // screens' results under one code.
        activity.startActivityForResult(new Intent(activity, SmartRouteActivity.class), 108);
    }
}
