package unnamed;

import java.util.Calendar;

import org.melrera.linkvpn.activity.MainActivity;

/**
 * Ends the splash: once KEY_SPLASH_TIME seconds have passed since the activity was created,
 * the connect screen replaces the splash; until then it checks again every 150 ms.
 */
public final class StatusRefreshTask implements Runnable {
    public final MainActivity activity;

    public StatusRefreshTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        long shown = Calendar.getInstance().getTimeInMillis() - activity.createdAt;
        if (shown < activity.appData.prefs.getInt("KEY_SPLASH_TIME", 0) * 1000L) {
            activity.handler.postDelayed(this, 150L);
            return;
        }
        MainActivity.showConnectScreen(activity);
    }
}
