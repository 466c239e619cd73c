package unnamed;

import android.content.DialogInterface;

/**
 * Dialog cancel buttons; kind 4 closes the payment-apply error dialog and sends nothing.
 */
public final class CancelListener implements DialogInterface.OnClickListener {
    public CancelListener(int kind) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
