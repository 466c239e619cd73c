package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import org.melrera.linkvpn.activity.MainActivity;

/**
 * "Go to settings" of the vendor alert: opens the vendor's auto-start screen the intent names.
 */
public final class OemSettingsClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final Intent intent;

    public OemSettingsClickListener(MainActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.startSettingsActivity(activity, intent);
    }
}
