/*
 * Gives an activity a new LinearLayout as its content view, then has the subclass fill it through
 * populateLayout; setUp is final, so this order always holds.
 */
package unnamed;

import android.widget.LinearLayout;

import androidx.activity.ComponentActivity;

public abstract class ActivityLayoutInitializer implements ActivitySetup {
    public abstract void populateLayout(ComponentActivity activity, LinearLayout linearLayout);

    @Override
    public final void setUp(ComponentActivity activity) {
        LinearLayout layout = new LinearLayout(activity);
        activity.setContentView(layout);
        this.populateLayout(activity, layout);
    }
}
