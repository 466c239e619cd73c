/*
 * Forwards each click to MainActivity.startGoogleSignIn for the activity given at construction,
 * passing true; the sign-in itself is done there.
 */
package unnamed;

import android.view.View;

import org.melrera.linkvpn.activity.MainActivity;

/**
 * The Google sign-in button of the drawer header.
 */
public final class SignInClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public SignInClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        MainActivity.startGoogleSignIn(activity, true);
    }
}
