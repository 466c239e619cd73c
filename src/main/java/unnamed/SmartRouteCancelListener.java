package unnamed;

import android.content.DialogInterface;

import org.melrera.linkvpn.activity.MainActivity;

/**
 * "Cancel" of the smart-route prompt: closes it and leaves smart route off.
 */
public final class SmartRouteCancelListener implements DialogInterface.OnClickListener {
    public SmartRouteCancelListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
