/*
 * Forwards each click to MainActivity.signOutGoogle for the activity given at construction, and
 * holds no state beyond that reference.
 */
package unnamed;

import android.view.View;

import org.melrera.linkvpn.activity.MainActivity;

/**
 * The sign-out text of the drawer header.
 */
public final class SignOutClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public SignOutClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        MainActivity.signOutGoogle(activity);
    }
}
