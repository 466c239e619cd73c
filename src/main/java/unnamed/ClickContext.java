package unnamed;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.melrera.linkvpn.R;

/**
 * List adapter with two roles, picked by kind: 0 lists installed apps for the smart route, each
 * with a check box that adds or removes it from the allowed apps (ClickHandler kind 0); 1 lists
 * the server's locations, marks the selected one, and a tapped row stores the choice (ClickHandler
 * kind 1). Each role reads only its own fields.
 */
public final class ClickContext extends BaseAdapter {
    public final int kind;
    public List items;
    public LayoutInflater inflater;

    public AppPreferences preferences;
    public PackageManager packageManager;
    public ActivityCallbackAdapter selectionCallback;

    public LocationHolder locationHolder;
    public LocationInfo selected;

    public ClickContext(int kind) {
        this.kind = kind;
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
    public View getView(int position, View view, ViewGroup parent) {
        switch (kind) {
            case 0: {
                if (view == null) {
                    view = inflater.inflate(R.layout.smart_route_app_item, parent, false);
                }
                ApplicationInfo app = (ApplicationInfo) items.get(position);
                ((ImageView) view.findViewById(R.id.app_icon)).setImageDrawable(packageManager.getApplicationIcon(app));
                ((TextView) view.findViewById(R.id.app_name)).setText(app.loadLabel(packageManager));
                CheckBox checkBox = view.findViewById(R.id.app_check);
                checkBox.setChecked(preferences.allowedApps.contains(app.packageName));
                checkBox.setOnClickListener(new ClickHandler(0, this, app));
                return view;
            }
            default: {
                if (view == null) {
                    view = inflater.inflate(R.layout.location_item, parent, false);
                }
                LocationInfo location = (LocationInfo) items.get(position);
                ((TextView) view.findViewById(R.id.textLocationName)).setText(location.name);
                // The mark shows on the stored selection only; rows are recycled, so it is set
                // either way.
                view.findViewById(R.id.imageSelected).setVisibility(location.equals(selected) ? View.VISIBLE : View.INVISIBLE);
                view.setOnClickListener(new ClickHandler(1, this, location));
                return view;
            }
        }
    }
}
