package unnamed;

import android.widget.Toast;

import org.melrera.linkvpn.R;
import org.melrera.linkvpn.activity.TicketActivity;

/**
 * Holds a screen. Built with kind 0 it is the product screen behind its list rows (ClickHandler
 * kind 3 reads owner); with kind 15 it is the answer to a new ticket, which closes the dialog and
 * reloads the list, or on failure shows the dialog's form again with the reason.
 */
public final class ConnectionState implements ApiCallback {
    public final Object owner;

    public ConnectionState(Object owner, int kind) {
        this.owner = owner;
    }

    @Override
    public void onResponse(ApiResponse response) {
        TicketActivity activity = (TicketActivity) owner;
        if (response.isSuccess()) {
            if (activity.openDialog != null) {
                activity.openDialog.dismiss();
            }
            activity.loadTickets();
        } else {
            Toast.makeText(activity, response.getMessage(), Toast.LENGTH_SHORT).show();
            TicketActivity.showDialog(activity.openDialog);
        }
    }

    @Override
    public void onNetworkError() {
        TicketActivity activity = (TicketActivity) owner;
        Toast.makeText(activity, R.string.network_error_retry, Toast.LENGTH_SHORT).show();
        TicketActivity.showDialog(activity.openDialog);
    }
}
