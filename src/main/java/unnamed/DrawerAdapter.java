package unnamed;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.melrera.linkvpn.R;
import org.melrera.linkvpn.activity.AboutActivity;
import org.melrera.linkvpn.activity.FaqActivity;
import org.melrera.linkvpn.activity.MainActivity;
import org.melrera.linkvpn.activity.ProductActivity;
import org.melrera.linkvpn.activity.SettingActivity;
import org.melrera.linkvpn.activity.SmartRouteActivity;
import org.melrera.linkvpn.activity.TicketActivity;

/**
 * Rows of the drawer menu. Each row opens its screen with the request code MainActivity's
 * onActivityResult handles for it (106 purchase: reload on success, 108 smart route: message,
 * 110 tickets and FAQ: nothing, 104 settings: title, 105 about: title and reload). Share and rate
 * open no screen; they go to listener. The about row carries the update marker.
 */
public final class DrawerAdapter extends BaseAdapter {
    public static final int[] titles = {R.string.menu_purchase, R.string.menu_smart_route, R.string.menu_ticket,
            R.string.menu_faq, R.string.menu_setting, R.string.menu_share, R.string.menu_rate, R.string.menu_about};
    public static final Class[] screens = {ProductActivity.class, SmartRouteActivity.class, TicketActivity.class,
            FaqActivity.class, SettingActivity.class, null, null, AboutActivity.class};
    public static final int[] requestCodes = {106, 108, 110, 110, 104, 0, 0, 105};

    public final MainActivity activity;
    public MenuActionListener listener;
    public boolean updateAvailable;

    public DrawerAdapter(MainActivity activity) {
        this.activity = activity;
    }

    public void setUpdateAvailable(boolean available) {
        this.updateAvailable = available;
        notifyDataSetChanged();
    }

    /**
     * Runs row index: share and rate go to listener, every other row opens its screen for result.
     */
    public void open(int index) {
        int title = titles[index];
        if (title == R.string.menu_share) {
            listener.onShareRequested();
        } else if (title == R.string.menu_rate) {
            listener.onRateRequested();
        } else {
            activity.startActivityForResult(new Intent(activity, screens[index]), requestCodes[index]);
        }
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int index) {
        return activity.getString(titles[index]);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.drawer_item, parent, false);
        }
        ((TextView) view.findViewById(R.id.drawer_item_text)).setText(titles[index]);
        boolean marked = updateAvailable && screens[index] == AboutActivity.class;
        view.findViewById(R.id.drawer_item_update).setVisibility(marked ? View.VISIBLE : View.GONE);
        return view;
    }
}
