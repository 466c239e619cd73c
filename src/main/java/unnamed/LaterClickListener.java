package unnamed;

import android.content.DialogInterface;

import org.melrera.linkvpn.activity.MainActivity;

/**
 * "Cancel" of the rate prompt: closes it; KEY_RATED_5 stays unset, so a later start may ask again.
 */
public final class LaterClickListener implements DialogInterface.OnClickListener {
    public LaterClickListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
