/*
 * Handles taps on VPN notification actions, reading the "NOTIFY_ACTION_KEY" extra. onCreate asks
 * VpnService.prepare whether user consent is needed. If it is, the system dialog is started with
 * request code 103 and onActivityResult continues; if not, startVpnAction runs at once. Either
 * path ends by finishing this activity.
 */
package org.melrera.linkvpn.activity;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.Toast;

import org.melrera.linkvpn.R;
import org.melrera.linkvpn.logic.CharonVpnService;
import org.melrera.linkvpn.logic.VpnStateService;

import unnamed.AppPreferences;
import unnamed.BaseActivity;

@SuppressWarnings({"deprecation", "RedundantSuppression"})
public class VpnDialogActivity extends BaseActivity {

    // Compared against NOTIFY_ACTION_CONNECT_BTN and NOTIFY_ACTION_CONNECT_ICON; any other value,
    // or null, leads to no connect or reconnect request.
    public String notifyAction;

    public final void startVpnAction() {
        AppPreferences preferences = AppPreferences.getInstance(this);
        String lastLoc = preferences.getCurrentLocation();
        // A null or empty stored location stops the action and shows a toast; no service is
        // started.
        if (lastLoc == null || lastLoc.length() == 0) {
            Toast.makeText(this, R.string.select_location_first, Toast.LENGTH_SHORT).show();
        } else {
            // start VPN state service
            startService(new Intent(this, VpnStateService.class));
            if ("NOTIFY_ACTION_CONNECT_BTN".equals(notifyAction)) {
                Intent vpnIntent = new Intent(this, CharonVpnService.class);
                vpnIntent.putExtra("KEY_LOCATION", lastLoc);
                // The connect button sends the stored location with the connect flag; the icon
                // action sends only a reconnect flag and no location.
                vpnIntent.putExtra("KEY_CONNECT_OR_DISCONNECT", true);
                startService(vpnIntent);
            } else if ("NOTIFY_ACTION_CONNECT_ICON".equals(notifyAction)) {
                Toast.makeText(this, R.string.vpn_reconnect_msg, Toast.LENGTH_SHORT).show();
                Intent vpnIntent = new Intent(this, CharonVpnService.class);
                vpnIntent.putExtra("KEY_RECONNECT", true);
                startService(vpnIntent);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpn_dialog);

        // obtain intent
        final Intent intent = getIntent();
        if (intent == null) {
            finish(); // finish now
            return;
        }

        try {
            // Any exception while reading the extra, preparing or starting services is printed,
            // and the activity still finishes below.
            notifyAction = intent.getStringExtra("NOTIFY_ACTION_KEY");
            // check VPN service prepared or not
            Intent preIntent = VpnService.prepare(this);
            if (preIntent != null) {
                startActivityForResult(preIntent, 103);
                // Returning here skips finish, so the activity stays until the consent result
                // arrives.
                return;
            }
            startVpnAction();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // finish now
        finish();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The VPN action runs only after consent is granted; a denied or cancelled consent simply
        // closes the activity.
        if (requestCode == 103 && resultCode == RESULT_OK) {
            startVpnAction();
        }
        finish(); // finish now
    }
}
