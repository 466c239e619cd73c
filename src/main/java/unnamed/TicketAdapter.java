/*
 * Backs a list view with TicketInfo rows held in the public items list, which callers fill and
 * then notify. getView inflates ticket_item or reuses a recycled row, writes content and
 * createTime into it, and colors the text by the read flag. Both colors are resolved once, at
 * construction.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.melrera.linkvpn.R;

/**
 * Rows of TicketInfo, the ticket list or a ticket's messages: unread rows in unreadColor, read
 * ones in readColor.
 */
public class TicketAdapter extends BaseAdapter {
    public ArrayList items;
    public LayoutInflater inflater;
    public int unreadColor;
    public int readColor;

    public TicketAdapter() {
    }

    public TicketAdapter(Context context) {
        items = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        unreadColor = context.getResources().getColor(R.color.ticket_unread);
        readColor = context.getResources().getColor(R.color.ticket_read);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, so every field it shows must be set again below.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.ticket_item, parent, false);
        TicketInfo ticket = (TicketInfo) items.get(position);
        TextView content = view.findViewById(R.id.textContent);
        content.setText(ticket.content);
        // The color is set on every call because a recycled row would otherwise keep the previous
        // ticket's color.
        content.setTextColor(ticket.read ? readColor : unreadColor);
        ((TextView) view.findViewById(R.id.textTime)).setText(ticket.createTime);
        return view;
    }
}
