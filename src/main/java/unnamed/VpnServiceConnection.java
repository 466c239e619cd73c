package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.melrera.linkvpn.activity.MainActivity;
import org.melrera.linkvpn.logic.VpnStateService;

/**
 * Binding of the main screen to VpnStateService: once bound, the screen listens to its state and
 * shows it.
 */
public final class VpnServiceConnection implements ServiceConnection {
    public final MainActivity activity;

    public VpnServiceConnection(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        activity.vpnService = ((VpnStateService.LocalBinder) binder).getService();
        activity.vpnService.registerListener(activity.vpnStateListener);
        activity.updateVpnState();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.vpnService = null;
    }
}
