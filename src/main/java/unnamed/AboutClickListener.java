/*
 * One object serves both a view click and a dialog button, and kind chooses the branch. The data
 * deletion path runs in two steps. The view click shows a confirm dialog that has this object as
 * its positive listener. The confirm click shows a non-cancelable progress dialog and sends the
 * delete request asynchronously to MultiRoleHolder kind 0. The progress dialog is stored in
 * activity.progressDialog, and nothing here closes it.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import org.melrera.linkvpn.R;
import org.melrera.linkvpn.activity.AboutActivity;

/**
 * The clicks of the about screen. kind 0 is the upgrade button (opens the stored version's URL),
 * 1 the privacy link, 2 the data deletion link (asks first; the dialog's confirm button comes back
 * here and sends the request).
 */
public final class AboutClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
    public final AboutActivity activity;
    public final int kind;

    public AboutClickListener(AboutActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    // Opens the given URL, showing a toast when no app can handle it
    static void openUrl(AboutActivity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity.getApplicationContext(), R.string.can_not_launch_market, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0: {
                // When no version is stored, the upgrade click does nothing.
                VersionInfo version = activity.sessionManager.getVersion();
                if (version != null) {
                    openUrl(activity, version.url);
                }
                return;
            }
            case 1:
                openUrl(activity, activity.getString(R.string.privacy_url));
                return;
            // Any kind other than 0 and 1 lands here, not only 2.
            default: {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.data_delete_title).setMessage(R.string.data_delete_msg);
                // Passing this as the listener sends the confirm press back to
                // onClick(DialogInterface, int). The cancel button has no listener, so it only
                // closes the dialog.
                builder.setPositiveButton(R.string.data_delete_confirm, this);
                builder.setNegativeButton(android.R.string.cancel, null);
                activity.alertDialog = builder.show();
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored, because only the positive button is given this listener.
        // userInfo is used without a null check.
        UserAccount user = activity.sessionManager.userInfo;
        activity.progressDialog = ProgressDialog.show(activity, activity.getString(R.string.loading), activity.getString(R.string.loading_msg), true, false);
        ApiRequest request = new ApiRequest();
        // The request tries the session's gateways in list order.
        request.hosts = activity.sessionManager.getGateways();
        request.path = "/api/accountDeleteRequest.json";
        request.addParam("username", user.username);
        request.addParam("password", user.password);
        request.addParam("signInUsername", user.signInUsername);
        request.addParam("signInPassword", user.signInPassword);
        // Concatenation turns the int into text, so loginType 2 becomes "2".
        request.addParam("loginType", user.loginType + "");
        request.addParam("platform", "a");
        request.addParam("alias", AppInfoUtil.getAlias(activity));
        request.addParam("channel", AppInfoUtil.getChannel(activity));
        // Returns at once. The answer, or a network error, reaches MultiRoleHolder on the main
        // thread.
        ApiClient.sendAsync(request, new MultiRoleHolder(activity, 0));
    }
}
