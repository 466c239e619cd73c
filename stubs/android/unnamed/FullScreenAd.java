package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for the ads SDK's full-screen (interstitial) ad: there is no ad network here, so every
 * load answers, on the main thread as the SDK does, that no ad is available (code 3, no fill).
 */
public class FullScreenAd {
    public static void load(Context context, String adUnitId, AdRequest request, final AdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(new AdLoadError(3, "No fill."));
            }
        });
    }

    public void show(Activity activity) {
    }
}
