package unnamed;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import org.melrera.linkvpn.activity.AutoRegisterActivity;
import org.melrera.linkvpn.activity.MainActivity;

/**
 * Answers the register request: success stores the new account and opens the main screen,
 * anything else shows the retry view. Also hears a failed consent update, which only gets logged.
 */
public final class RegisterCallback implements ApiCallback, ConsentFailureListener {
    public final AutoRegisterActivity activity;

    public RegisterCallback(AutoRegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(ApiResponse response) {
        AutoRegisterActivity activity = this.activity;
        if (response.isSuccess()) {
            activity.sessionManager.saveUser(((RegisterData) response.data).user);
            activity.startActivity(new Intent(activity, MainActivity.class));
            activity.finish();
            return;
        }
        // A server message replaces the default error text.
        if (response.getMessage().length() > 0) {
            activity.errorText.setText(response.getMessage());
        }
        activity.loadingWrapper.setVisibility(View.GONE);
        activity.retryWrapper.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNetworkError() {
        AutoRegisterActivity activity = this.activity;
        activity.errorText.setText(org.melrera.linkvpn.R.string.register_error);
        activity.loadingWrapper.setVisibility(View.GONE);
        activity.retryWrapper.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConsentInfoUpdateFailure(String error) {
        Log.w("AutoRegister", "consent update failed: " + error);
    }
}
