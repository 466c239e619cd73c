/*
 * Passes a tap on the connect button to MainActivity.startConnection, together with the main
 * screen given when the listener was built.
 */
package unnamed;

import android.view.View;

import org.melrera.linkvpn.activity.MainActivity;

/**
 * The connect button while the VPN is off.
 */
public final class ConnectClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public ConnectClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        MainActivity.startConnection(activity);
    }
}
