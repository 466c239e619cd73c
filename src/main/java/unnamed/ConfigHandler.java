/*
 * Handles the reply to a request whose payload is LocationData, and drives what MainActivity shows
 * at startup. While appData.userInfo is null, a reply is ignored. A failed reply or a network
 * error shows the retry view, but only when first is set. A successful reply merges the locations
 * and restores the selection. It then stores the user, products, campaign and version JSON and a
 * long run of ad, timing, rating and subscription settings in appData.prefs. Only after that does
 * it refresh the title, check for an update, reveal the main view and notice banner, and show the
 * notice ad.
 */
package unnamed;

import android.content.SharedPreferences;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import org.melrera.linkvpn.R;
import org.melrera.linkvpn.activity.MainActivity;
import org.json.JSONObject;

/**
 * Each method casts target to the one type it needs: MainActivity. first says whether a failed
 * location load shows the retry view.
 */
public class ConfigHandler implements ApiCallback {

    public Object target;
    public boolean first;

    /**
     * first starts as true here; use the two-argument constructor to choose it.
     */
    public ConfigHandler(Object obj) {
        this.target = obj;
        this.first = true;
    }

    public ConfigHandler(Object obj, boolean flag) {
        this.first = flag;
        this.target = obj;
    }

    /**
     * Puts the screen in its retry state: the loading and main wrappers go to GONE and the retry
     * wrapper to VISIBLE. The retry button gets a new RetryClickListener built from this handler
     * and 1. setOnClickListener replaces the listener set by an earlier failure, so repeated
     * failures do not stack listeners.
     */
    public void showRetryView() {
        final MainActivity mainActivity = (MainActivity)this.target;
        mainActivity.loadingWrapper.setVisibility(View.GONE);
        mainActivity.retryWrapper.setVisibility(View.VISIBLE);
        mainActivity.mainWrapper.setVisibility(View.GONE);
        ((Button)mainActivity.findViewById(R.id.btn_retry)).setOnClickListener(new RetryClickListener(this, 1));
    }

    @Override
    public void onNetworkError() {
        // Network errors follow the same rule as an unsuccessful reply: with first false, the
        // current screen is left as it is.
        if (this.first) {
            showRetryView();
        }
    }

    public void onStart() {

    }

    public void onStop() {
    }

    @Override
    public void onResponse(ApiResponse result) {
        MainActivity mainActivity = (MainActivity) this.target;
        // Checked before anything else, so with no user loaded, neither the retry view nor the
        // main view is shown and no preference is written.
        if (mainActivity.appData.userInfo == null) {
            return;
        }
        // An unsuccessful reply never writes preferences; at most the retry view appears, and only
        // when first is true.
        if (!result.isSuccess()) {
            if (this.first) {
                showRetryView();
                return;
            }
            return;
        }
        // On success the payload is read as LocationData, and every later step takes its values
        // from this one object.
        LocationData locationData = (LocationData) result.data;
        // Order matters here. The merged list must exist before AppPreferences.selectLocation
        // looks at locationList, and restoreSelectedLocation and the menu rebuild come after that
        // selection.
        mainActivity.mergeLocations(locationData.locations);
        mainActivity.appData.getClass();
        AppPreferences.selectLocation(mainActivity.locationList);
        mainActivity.restoreSelectedLocation();
        mainActivity.invalidateOptionsMenu();
        mainActivity.appData.saveUser(locationData.user);
        AppPreferences appData = mainActivity.appData;
        ActivityInfo campaign = locationData.activity;
        // The campaign is stored as one JSON string under KEY_ACTIVITY, and the key is removed
        // when the reply has none. If building the JSON throws, null is put, which
        // SharedPreferences treats as a removal of the key.
        SharedPreferences.Editor activityEditor = appData.prefs.edit();
        String versionJson = null;
        if (campaign != null) {
            String activityJson;
            try {
                JSONObject json = new JSONObject();
                json.put("key", campaign.key);
                json.put("desc", campaign.desc);
                json.put("action", campaign.action);
                json.put("targetText", campaign.targetText);
                json.put("targetUrl", campaign.targetUrl);
                activityJson = json.toString();
            } catch (Exception e) {
                e.printStackTrace();
                activityJson = null;
            }
            activityEditor.putString("KEY_ACTIVITY", activityJson);
        } else {
            activityEditor.remove("KEY_ACTIVITY");
        }
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        activityEditor.apply();
        mainActivity.appData.saveProductList(locationData.products);
        AppPreferences appData2 = mainActivity.appData;
        VersionInfo versionInfo = locationData.version;
        // Version data follows the same pattern under KEY_VERSION. versionJson stays null if
        // building the JSON throws, and putting that null again clears the key.
        SharedPreferences.Editor versionEditor = appData2.prefs.edit();
        if (versionInfo != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("platform", versionInfo.platform);
                json.put("version", versionInfo.version);
                json.put("versionName", versionInfo.versionName);
                json.put("url", versionInfo.url);
                json.put("desc", versionInfo.desc);
                json.put("force", versionInfo.force);
                versionJson = json.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            versionEditor.putString("KEY_VERSION", versionJson);
        } else {
            versionEditor.remove("KEY_VERSION");
        }
        versionEditor.apply();
        AppPreferences appData3 = mainActivity.appData;
        // From here, each server flag, string, interval and rating value is copied to its own
        // preference key, overwriting what the previous successful load stored. Int and long
        // values each get a fresh editor that is applied at once; booleans and strings go through
        // PrefsUtils.
        boolean connectAd = locationData.connectAd;
        PrefsUtils.putBoolean(appData3.prefs, "KEY_CONNECT_AD", connectAd);
        AppPreferences appData4 = mainActivity.appData;
        boolean connectAdShowAtOpen = locationData.connectAdShowAtOpen;
        PrefsUtils.putBoolean(appData4.prefs, "KEY_CONNECT_AD_SHOW_AT_OPEN", connectAdShowAtOpen);
        AppPreferences appData5 = mainActivity.appData;
        boolean splashAd = locationData.splashAd;
        PrefsUtils.putBoolean(appData5.prefs, "KEY_SPLASH_AD", splashAd);
        AppPreferences appData6 = mainActivity.appData;
        boolean bannerAd1 = locationData.bannerAd1;
        PrefsUtils.putBoolean(appData6.prefs, "KEY_BANNER_AD_1", bannerAd1);
        AppPreferences appData7 = mainActivity.appData;
        String bannerAd1Size = locationData.bannerAd1Size;
        PrefsUtils.putString(appData7.prefs, "KEY_BANNER_AD_1_SIZE", bannerAd1Size);
        AppPreferences appData8 = mainActivity.appData;
        boolean bannerAd2 = locationData.bannerAd2;
        PrefsUtils.putBoolean(appData8.prefs, "KEY_BANNER_AD_2", bannerAd2);
        AppPreferences appData9 = mainActivity.appData;
        boolean bannerAdBack = locationData.bannerAd2Back;
        PrefsUtils.putBoolean(appData9.prefs, "KEY_BANNER_AD_2_BACK", bannerAdBack);
        AppPreferences appData10 = mainActivity.appData;
        int splashTime = locationData.splashTime;
        SharedPreferences.Editor edit8 = appData10.prefs.edit();
        edit8.putInt("KEY_SPLASH_TIME", splashTime);
        edit8.apply();
        AppPreferences appData11 = mainActivity.appData;
        int checkingTime = locationData.checkingTime;
        SharedPreferences.Editor edit9 = appData11.prefs.edit();
        edit9.putInt("KEY_CHECKING_TIME", checkingTime);
        edit9.apply();
        AppPreferences appData12 = mainActivity.appData;
        boolean sendSpeedStat = locationData.sendSpeedStat;
        PrefsUtils.putBoolean(appData12.prefs, "KEY_SEND_SPEED_STAT", sendSpeedStat);
        AppPreferences appData13 = mainActivity.appData;
        String preferGateway = locationData.preferGateway;
        PrefsUtils.putString(appData13.prefs, "KEY_PREFER_GW_2", preferGateway);
        AppPreferences appData14 = mainActivity.appData;
        String adTitle = locationData.adTitle;
        PrefsUtils.putString(appData14.prefs, "KEY_AD_TITLE", adTitle);
        AppPreferences appData15 = mainActivity.appData;
        String linkUrl = locationData.adLink;
        PrefsUtils.putString(appData15.prefs, "KEY_AD_LINK", linkUrl);
        AppPreferences appData16 = mainActivity.appData;
        String fullAd1 = locationData.fullAd1;
        PrefsUtils.putString(appData16.prefs, "KEY_FULL_AD_1_a", fullAd1);
        AppPreferences appData17 = mainActivity.appData;
        String fullAdOn1 = locationData.fullAdOn1;
        PrefsUtils.putString(appData17.prefs, "KEY_FULL_AD_ON_1_a", fullAdOn1);
        AppPreferences appData18 = mainActivity.appData;
        String baAd1 = locationData.baAd1;
        PrefsUtils.putString(appData18.prefs, "KEY_BA_AD_1_a", baAd1);
        AppPreferences appData19 = mainActivity.appData;
        String baAdOn1 = locationData.baAdOn1;
        PrefsUtils.putString(appData19.prefs, "KEY_BA_AD_ON_1_a", baAdOn1);
        AppPreferences appData20 = mainActivity.appData;
        long fullGapTime = locationData.fullGapTime;
        SharedPreferences.Editor edit18 = appData20.prefs.edit();
        edit18.putLong("KEY_FULL_GAP_TIME", fullGapTime);
        edit18.apply();
        AppPreferences appData21 = mainActivity.appData;
        // The reply's openGapTime is the value written under KEY_OPEN_GAP_TIME.
        long baGapTime = locationData.openGapTime;
        SharedPreferences.Editor edit19 = appData21.prefs.edit();
        edit19.putLong("KEY_OPEN_GAP_TIME", baGapTime);
        edit19.apply();
        AppPreferences appData22 = mainActivity.appData;
        boolean showContinueScreen = locationData.showContinueScreen;
        PrefsUtils.putBoolean(appData22.prefs, "KEY_SHOW_CONTINUE_SCREEN", showContinueScreen);
        AppPreferences appData23 = mainActivity.appData;
        String subsSku = locationData.subsSku;
        PrefsUtils.putString(appData23.prefs, "KEY_SUBS_SKU", subsSku);
        AppPreferences appData24 = mainActivity.appData;
        String subsTxt = locationData.subsTxt;
        PrefsUtils.putString(appData24.prefs, "KEY_SUBS_TXT", subsTxt);
        AppPreferences appData25 = mainActivity.appData;
        boolean proxySelf = locationData.proxySelf;
        PrefsUtils.putBoolean(appData25.prefs, "KEY_PROXY_SELF", proxySelf);
        AppPreferences appData26 = mainActivity.appData;
        int rateInit = locationData.rateInit;
        SharedPreferences.Editor edit24 = appData26.prefs.edit();
        edit24.putInt("KEY_RATE_INIT", rateInit);
        edit24.apply();
        AppPreferences appData27 = mainActivity.appData;
        int rateStep = locationData.rateStep;
        SharedPreferences.Editor edit25 = appData27.prefs.edit();
        edit25.putInt("KEY_RATE_STEP", rateStep);
        edit25.apply();
        // These run only after every preference write above, so this reply's settings are already
        // stored when the title and update check are handled.
        mainActivity.updateTitle();
        mainActivity.checkForUpdate();
        // Hides the loading and retry views and shows the main view, the reverse of showRetryView.
        mainActivity.loadingWrapper.setVisibility(View.GONE);
        mainActivity.retryWrapper.setVisibility(View.GONE);
        mainActivity.mainWrapper.setVisibility(View.VISIBLE);
        String noticeMessage = locationData.noticeMessage;
        // The banner appears, with the slide_down animation, only for a non-null, non-empty
        // message; an empty string, for example, hides it. A click handler is attached only when
        // noticeAppId passes VersionUtil.isNotEmpty.
        if (noticeMessage != null && noticeMessage.length() > 0) {
            mainActivity.noticeText.setText(noticeMessage);
            mainActivity.noticeWrapper.setVisibility(View.VISIBLE);
            String noticeAppId = locationData.noticeAppId;
            String noticeAction = locationData.noticeAction;
            if (VersionUtil.isNotEmpty(noticeAppId)) {
                mainActivity.noticeWrapper.setOnClickListener(new NoticeClickListener(this, noticeAppId, noticeAction));
            }
            Animation slideDown = AnimationUtils.loadAnimation(mainActivity, R.anim.slide_down);
            mainActivity.noticeWrapper.startAnimation(slideDown);
        } else {
            mainActivity.noticeWrapper.setVisibility(View.GONE);
        }
        // Called whether or not a notice message was present.
        mainActivity.showNoticeAd();
        String useSubscriptionsSetting = mainActivity.appData.prefs.getString("KEY_SUBS_TXT", "");
        VersionUtil.isNotEmpty(useSubscriptionsSetting);
    }

    /**
     * Leaves target null and first false, so target must be assigned before any callback casts it
     * to MainActivity.
     */
    public ConfigHandler() {}
}
