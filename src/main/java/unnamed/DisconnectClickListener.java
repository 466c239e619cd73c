package unnamed;

import android.view.View;

import org.melrera.linkvpn.activity.MainActivity;

/**
 * The connect button while the VPN is connected: disconnects.
 */
public final class DisconnectClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public DisconnectClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        MainActivity.stopConnection(activity);
    }
}
