package unnamed;

import android.app.Activity;

/**
 * Stand-in for the User Messaging Platform's loadAndShowConsentFormIfRequired: a form is shown only
 * when consent is required, which it never is here (zza's update stores "not required"), so the
 * call closes at once without one.
 */
public final class ConsentHelper {

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(String error);
    }

    public static void loadAndShowConsentForm(Activity activity, OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
