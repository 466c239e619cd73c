package unnamed;

import android.content.DialogInterface;

import org.melrera.linkvpn.activity.MainActivity;

/**
 * "Rate" of the rate prompt: marks the app as rated, so the prompt is not shown again, and opens
 * the store page.
 */
public final class RateClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public RateClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.appData.markRated();
        MainActivity.openMarket(activity);
    }
}
