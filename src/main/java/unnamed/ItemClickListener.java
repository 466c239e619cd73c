package unnamed;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import org.melrera.linkvpn.activity.TicketActivity;
import org.melrera.linkvpn.activity.TicketDetailActivity;

/**
 * List row taps, picked by kind: 2 a product row starts its purchase as its price button does,
 * 3 a ticket row opens the ticket's thread (request 2003, whose result marks the row read).
 */
public final class ItemClickListener implements AdapterView.OnItemClickListener {
    public final Object owner;
    public final int kind;

    public ItemClickListener(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (kind) {
            case 2: {
                ProductContext adapter = (ProductContext) parent.getAdapter();
                new ClickHandler(3, adapter, adapter.getItem(position)).onClick(view);
                return;
            }
            default: {
                TicketActivity activity = (TicketActivity) owner;
                TicketInfo ticket = (TicketInfo) activity.ticketAdapter.getItem(position);
                Intent intent = new Intent(activity, TicketDetailActivity.class);
                // TicketDetailActivity reads the id as a string extra.
                intent.putExtra("id", "" + ticket.id);
                activity.startActivityForResult(intent, 2003);
                return;
            }
        }
    }
}
