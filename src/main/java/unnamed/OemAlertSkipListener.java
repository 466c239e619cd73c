package unnamed;

import android.widget.CompoundButton;

import org.melrera.linkvpn.activity.MainActivity;

/**
 * "Don't show again" box of the vendor alert: while checked, the alert is not shown at start.
 */
public final class OemAlertSkipListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;

    public OemAlertSkipListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        PrefsUtils.putBoolean(activity.appData.prefs, "KEY_HUA_WEI_ALERT_SKIP", checked);
    }
}
