package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import org.melrera.linkvpn.activity.MainActivity;

/**
 * "Go to settings" of the battery alert: opens the system list of battery optimizations, where the
 * user can exempt the app.
 */
public final class BatterySaveGoListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public BatterySaveGoListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.startSettingsActivity(activity, new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
    }
}
