package unnamed;

import org.melrera.linkvpn.activity.MainActivity;

/**
 * Runs just after the checking screen appears: brings the connect screen's state up to date with
 * the VPN service, if it is bound yet.
 */
public final class ShowCheckingTask implements Runnable {
    public final MainActivity activity;

    public ShowCheckingTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.vpnService != null) {
            activity.updateVpnState();
        }
    }
}
