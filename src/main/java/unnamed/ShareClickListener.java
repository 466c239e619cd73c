package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import org.melrera.linkvpn.R;
import org.melrera.linkvpn.activity.MainActivity;

/**
 * "Share" of the share prompt: marks the app as shared, so the prompt is not shown again, and
 * hands the text to the system share sheet.
 */
public final class ShareClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String text;

    public ShareClickListener(MainActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PrefsUtils.putBoolean(activity.appData.prefs, "KEY_SHARED", true);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.menu_share)));
    }
}
