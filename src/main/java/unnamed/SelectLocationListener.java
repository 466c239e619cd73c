package unnamed;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import org.melrera.linkvpn.R;
import org.melrera.linkvpn.activity.LocationActivity;
import org.melrera.linkvpn.activity.MainActivity;
import org.melrera.linkvpn.logic.VpnStateService;

/**
 * The location row of the main screen: like the menu flag, it opens the location list (request
 * 109) only while the VPN is off.
 */
public final class SelectLocationListener implements View.OnClickListener {
    public final MainActivity activity;

    public SelectLocationListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.vpnService != null && activity.vpnService.getState() != VpnStateService.State.DISABLED) {
            Toast.makeText(activity, R.string.disconnect_first, Toast.LENGTH_SHORT).show();
            return;
        }
        activity.startActivityForResult(new Intent(activity, LocationActivity.class), 109);
    }
}
