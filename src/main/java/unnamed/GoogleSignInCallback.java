package unnamed;

import android.widget.Toast;

import org.melrera.linkvpn.R;
import org.melrera.linkvpn.activity.MainActivity;

/**
 * Answer of /api/googleSignIn.json: the account the server joined to the Google account is stored,
 * the drawer header shows it and the locations and VIP status are loaded for it (also the answer
 * of the sign-out's /api/reset.json). A refusal keeps
 * the device account; signInVisible (the user tapped sign-in) says whether to show why.
 */
public final class GoogleSignInCallback implements ApiCallback {
    public final MainActivity activity;
    public final boolean signInVisible;

    public GoogleSignInCallback(MainActivity activity, boolean signInVisible) {
        this.activity = activity;
        this.signInVisible = signInVisible;
    }

    @Override
    public void onResponse(ApiResponse response) {
        activity.hideLoading();
        if (!response.isSuccess()) {
            if (signInVisible) {
                Toast.makeText(activity, R.string.google_sign_in_fail, Toast.LENGTH_LONG).show();
            }
            return;
        }
        UserAccount account = (UserAccount) response.data;
        activity.appData.saveUser(account);
        MainActivity.refreshHeader(activity, account);
        MainActivity.reloadUserInfo(activity, true);
    }

    @Override
    public void onNetworkError() {
        activity.hideLoading();
        if (signInVisible) {
            Toast.makeText(activity, R.string.google_sign_in_fail, Toast.LENGTH_LONG).show();
        }
    }
}
