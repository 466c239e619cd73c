package unnamed;

import org.melrera.linkvpn.activity.MainActivity;

/**
 * Fake mode (KEY_FAKE_MODE): 2.5 s after the tap, the service is told to act out the connection.
 */
public final class FakeConnectTask implements Runnable {
    public final MainActivity activity;

    public FakeConnectTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity.startFakeMode(activity);
    }
}
