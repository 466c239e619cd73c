package unnamed;

import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.melrera.linkvpn.activity.ExApplication;
import org.melrera.linkvpn.activity.ReportActivity;

/**
 * Loads the report screen's banner: a banner view goes into the screen's ad wrapper, which becomes
 * the app's banner container, then the ads SDK is asked for the ad.
 */
public class BannerAdLoader {
    private final ReportActivity activity;

    public BannerAdLoader(ReportActivity activity) {
        this.activity = activity;
    }

    public void start() {
        AdView banner = new AdView(activity);
        activity.adWrapper.removeAllViews();
        activity.adWrapper.addView(banner);
        activity.adWrapper.setVisibility(View.VISIBLE);
        ExApplication.current.adContainer = activity.adWrapper;
        banner.loadAd(new AdRequest.Builder().build());
    }
}
