package unnamed;

import android.content.DialogInterface;

import org.melrera.linkvpn.activity.MainActivity;

/**
 * "Cancel" of the update dialog: closes it; the next start asks again.
 */
public final class DismissClickListener implements DialogInterface.OnClickListener {
    public DismissClickListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
