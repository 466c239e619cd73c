/*
 * Receives the results of the reply and mark-viewed calls for TicketDetailActivity, reaching back
 * into its public views and adapter. For kind 0, success, failure and network error all first put
 * the reply button back in place of the loading bar. Success then swaps the adapter's items for
 * the returned thread; failure toasts the server's message. Kind 1 is ignored on every path.
 */
package unnamed;

import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import org.melrera.linkvpn.R;
import org.melrera.linkvpn.activity.TicketDetailActivity;

/**
 * Answers on the ticket thread screen, picked by kind: 0 a reply was sent (the thread the server
 * returns replaces the list, the input clears); 1 the ticket was marked viewed (nothing to show).
 */
public final class TicketResponseHandler implements ApiCallback {
    public final TicketDetailActivity activity;
    public final int kind;

    public TicketResponseHandler(TicketDetailActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onResponse(ApiResponse response) {
        switch (kind) {
            case 0:
                activity.loadingBar.setVisibility(View.GONE);
                activity.replyButton.setVisibility(View.VISIBLE);
                if (response.isSuccess()) {
                    // data is cast to TicketList, so a successful reply must carry one; clear
                    // followed by addAll keeps the same list object the adapter reads.
                    ArrayList tickets = ((TicketList) response.data).tickets;
                    activity.ticketAdapter.items.clear();
                    activity.ticketAdapter.items.addAll(tickets);
                    activity.ticketAdapter.notifyDataSetChanged();
                    activity.inputField.setText("");
                } else {
                    Toast.makeText(activity, response.getMessage(), Toast.LENGTH_SHORT).show();
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onNetworkError() {
        if (kind == 0) {
            activity.loadingBar.setVisibility(View.GONE);
            activity.replyButton.setVisibility(View.VISIBLE);
            Toast.makeText(activity, R.string.network_error_retry, Toast.LENGTH_SHORT).show();
        }
    }
}
