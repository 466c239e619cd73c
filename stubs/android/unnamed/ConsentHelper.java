package unnamed;

import android.app.Activity;

import com.google.android.gms.internal.consent_sdk.zza;

/**
 * Stand-in for the User Messaging Platform's loadAndShowConsentFormIfRequired: a form is shown only
 * when consent is required, and no form is set up here, so that case answers with an error; every
 * other case closes at once without one.
 */
public final class ConsentHelper {

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(String error);
    }

    public static void loadAndShowConsentForm(Activity activity, OnConsentFormDismissedListener listener) {
        boolean required = zza.zza(activity).zzb().getConsentStatus() == zza.STATUS_REQUIRED;
        listener.onConsentFormDismissed(required ? "No consent form is available" : null);
    }
}
