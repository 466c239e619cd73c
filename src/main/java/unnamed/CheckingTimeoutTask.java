package unnamed;

import java.util.Calendar;

import org.melrera.linkvpn.activity.MainActivity;

/**
 * Ends the checking screen shown on a return to the app: once KEY_CHECKING_TIME seconds have
 * passed since it appeared, the connect screen replaces it; until then it checks again every 50 ms.
 */
public final class CheckingTimeoutTask implements Runnable {
    public final MainActivity activity;

    public CheckingTimeoutTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        long shown = Calendar.getInstance().getTimeInMillis() - activity.splashStartedAt;
        if (shown < activity.appData.prefs.getInt("KEY_CHECKING_TIME", 0) * 1000L) {
            activity.handler.postDelayed(this, 50L);
            return;
        }
        MainActivity.showConnectScreen(activity);
    }
}
