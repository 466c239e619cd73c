package unnamed;

import org.melrera.linkvpn.activity.LocationActivity;

/**
 * Ties the location list to its screen: a tapped row (ClickHandler kind 1) stores the choice and
 * closes this activity with RESULT_OK.
 */
public final class LocationHolder {
    public final Object activity;

    public LocationHolder(LocationActivity activity) {
        this.activity = activity;
    }
}
