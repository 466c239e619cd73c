package unnamed;

import android.widget.CompoundButton;

import org.melrera.linkvpn.activity.MainActivity;

/**
 * "Don't show again" box of the battery alert: while checked, the alert is not shown at start.
 */
public final class BatterySaveSkipListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;

    public BatterySaveSkipListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        PrefsUtils.putBoolean(activity.appData.prefs, "KEY_BATTERY_SAVE_SKIP", checked);
    }
}
