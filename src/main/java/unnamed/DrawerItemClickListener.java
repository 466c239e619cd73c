package unnamed;

import android.view.View;
import android.widget.AdapterView;

import org.melrera.linkvpn.activity.MainActivity;

/**
 * A tap on a drawer row closes the drawer and runs the row. Position 0 is the header (account and
 * sign-in), which has its own buttons.
 */
public final class DrawerItemClickListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;

    public DrawerItemClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (position < 1) {
            return;
        }
        activity.drawer.closeDrawers();
        activity.drawerAdapter.open(position - 1);
    }
}
