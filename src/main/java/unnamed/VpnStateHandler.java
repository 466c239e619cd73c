package unnamed;

import org.melrera.linkvpn.activity.MainActivity;
import org.melrera.linkvpn.logic.VpnStateService;

/**
 * Shows each change of the VPN state on the main screen.
 */
public final class VpnStateHandler implements VpnStateService.VpnStateListener {
    public final MainActivity activity;

    public VpnStateHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void stateChanged() {
        activity.updateVpnState();
    }
}
