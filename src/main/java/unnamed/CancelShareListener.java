package unnamed;

import android.content.DialogInterface;

import org.melrera.linkvpn.activity.MainActivity;

/**
 * "Cancel" of the share prompt: closes it; KEY_SHARED stays unset, so a later start may ask again.
 */
public final class CancelShareListener implements DialogInterface.OnClickListener {
    public CancelShareListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
