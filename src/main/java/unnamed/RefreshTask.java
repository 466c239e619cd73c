package unnamed;

import java.util.Locale;

import org.melrera.linkvpn.activity.MainActivity;

/**
 * The VIP timer of the main screen: shows the time left (retryDelay seconds from retryStartedAt)
 * as hours:minutes:seconds and runs again every second until it reaches zero.
 */
public final class RefreshTask implements Runnable {
    public final MainActivity activity;

    public RefreshTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        long left = activity.retryDelay - (System.currentTimeMillis() - activity.retryStartedAt) / 1000L;
        if (left < 0) {
            left = 0;
        }
        activity.vipTimerText.setText(String.format(Locale.US, "%02d:%02d:%02d", left / 3600, left / 60 % 60, left % 60));
        if (left > 0) {
            activity.handler.postDelayed(this, 1000L);
        }
    }
}
