package unnamed;

import android.util.Log;

/**
 * Hears the consent form close; registration goes on either way, so an error is only logged.
 */
public final class ConsentFormCallback implements ConsentHelper.OnConsentFormDismissedListener {
    public ConsentFormCallback(MultiRoleHolder holder) {
    }

    @Override
    public void onConsentFormDismissed(String error) {
        if (error != null) {
            Log.w("AutoRegister", "consent form: " + error);
        }
    }
}
