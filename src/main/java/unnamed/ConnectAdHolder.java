package unnamed;

import com.google.android.gms.ads.AdRequest;

import org.melrera.linkvpn.activity.MainActivity;

/**
 * The interstitial shown around connect and disconnect. load() asks for one with the unit id the
 * server sent (KEY_FULL_AD_1_a); ActivityCallbackAdapter records the answer in the flags: loaded
 * with ad set, or failed with retryNeeded.
 */
public final class ConnectAdHolder {
    public final MainActivity activity;
    public String adUnitId;
    public FullScreenAd ad;
    public boolean failed;
    public boolean loading;
    public boolean loaded;
    public boolean retryNeeded;

    public ConnectAdHolder(MainActivity activity) {
        this.activity = activity;
    }

    public void load() {
        loading = true;
        adUnitId = activity.appData.prefs.getString("KEY_FULL_AD_1_a", "");
        FullScreenAd.load(activity, adUnitId, new AdRequest.Builder().build(), new ActivityCallbackAdapter(this, 21));
    }

    /**
     * With KEY_CONNECT_AD_SHOW_AT_OPEN set, the ad is shown as soon as it is ready rather than at
     * the next connect or disconnect.
     */
    public static void onAdReady(ConnectAdHolder holder) {
        if (holder.activity.appData.prefs.getBoolean("KEY_CONNECT_AD_SHOW_AT_OPEN", false)) {
            holder.activity.showInterstitialAd();
        }
    }
}
