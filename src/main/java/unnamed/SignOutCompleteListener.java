package unnamed;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.melrera.linkvpn.activity.MainActivity;

/**
 * After the Google sign-out (whatever its outcome), the server drops the Google account from the
 * device account (/api/reset.json); its answer is stored and shown like a sign-in's, with no
 * failure toast.
 */
public final class SignOutCompleteListener implements OnCompleteListener {
    public final MainActivity activity;

    public SignOutCompleteListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task task) {
        UserAccount account = activity.appData.userInfo;
        ApiRequest request = new ApiRequest();
        request.hosts = activity.appData.getGateways();
        request.path = "/api/reset.json";
        request.addParam("username", account.username);
        request.addParam("password", account.password);
        request.addParam("signInUsername", account.signInUsername);
        request.addParam("signInPassword", account.signInPassword);
        request.addParam("platform", "a");
        request.addParam("channel", AppInfoUtil.getChannel(activity));
        request.addParam("alias", AppInfoUtil.getAlias(activity));
        ApiClient.sendAsync(request, new GoogleSignInCallback(activity, false));
    }
}
