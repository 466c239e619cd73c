/*
 * Shows a summary after a VPN session ends or starts: the connection state, the current location
 * with its flag, the smart route state and, when disconnected, the session length. onCreate reads
 * the "connected" and "duration" intent extras and several stored preferences. It then decides
 * whether to show the rating row, count a disconnect, pop the rating dialog and load a banner ad.
 * The pause, resume and destroy callbacks forward banner handling to ExApplication.current when it
 * exists. showRatingDialog and openStoreListing are shared by the menu, the rating bar and the
 * dialog's rate button.
 */
package org.melrera.linkvpn.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import org.melrera.linkvpn.R;

import unnamed.AppPreferences;
import unnamed.BannerAdLoader;
import unnamed.BaseActivity;
import unnamed.DateFormats;
import unnamed.FlagIcons;
import unnamed.RateDialog;
import unnamed.UserAccount;

public class ReportActivity extends BaseActivity {

    public ViewGroup adWrapper;
    /**
     * Set from the "connected" intent extra in onCreate; it stays false when the extras bundle or
     * the key is missing, which sends the screen down the disconnected path.
     */
    public boolean connected;
    /**
     * Elapsed session time from the "duration" extra. It is divided by 1000 before formatting, so
     * sub-second parts are dropped. It stays 0 without extras, which formats as "00:00:00".
     */
    public long duration;
    public FirebaseAnalytics analytics;
    public SimpleRatingBar ratingBar;
    /**
     * Holds at most one dialog. showRatingDialog replaces it, and onDestroy dismisses and clears
     * it so no dialog window outlives the activity.
     */
    public RateDialog ratingDialog;
    public View ratingView;
    public AppPreferences preferences;

    public ViewGroup smartRouteWrapper;
    public TextView smartRouteStatus;

    @Override
    public final void onPause() {
        // Banner pausing is skipped when no application instance is registered in
        // ExApplication.current.
        super.onPause();
        if (ExApplication.current != null) {
            ExApplication.current.pauseBanner();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (ExApplication.current != null) {
            ExApplication.current.resumeBanner();
        }
    }

    @Override
    public final void onDestroy() {
        // The dialog is dismissed before super.onDestroy, while the activity window still exists.
        if (ratingDialog != null) {
            ratingDialog.dismiss();
            ratingDialog = null;
        }
        super.onDestroy();
        // The shared ad container is emptied and its reference cleared, so it keeps no views from
        // this destroyed screen.
        if (ExApplication.current != null && ExApplication.current.adContainer != null) {
            ExApplication.current.adContainer.removeAllViews();
            ExApplication.current.adContainer = null;
        }
    }

    /**
     * Show rating dialog
     */
    public final void showRatingDialog() {
        // Returns early when a dialog is already visible, so the menu item and the
        // disconnect-count trigger never stack two dialogs. An existing but hidden dialog is
        // dismissed and rebuilt.
        if (ratingDialog != null && ratingDialog.isShowing()) {
            return;
        }
        if (ratingDialog != null) {
            ratingDialog.dismiss();
            ratingDialog = null;
        }
        ratingDialog = new RateDialog(this);
        // The rate button opens the store listing first and then closes the dialog.
        ratingDialog.rateButton.setOnClickListener(v -> {
            openStoreListing(this);
            ratingDialog.dismiss();
        });
        ratingDialog.show();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If the layout cannot be set, the activity closes at once; the return keeps the later
            // findViewById calls from running against a missing layout.
            setContentView(R.layout.report_activity);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        analytics = FirebaseAnalytics.getInstance(this);
        preferences = AppPreferences.getInstance(this);

        ratingView = findViewById(R.id.ratingView);
        ratingBar = findViewById(R.id.reportRatingBar);
        if (ratingBar != null && ratingView != null) {
            // The animation stops at 5 - 0.4 = 4.6 stars and plays once, because the repeat count
            // is 0.
            int ratingTarget = 5;
            ratingBar.getAnimationBuilder().setRepeatCount(0)
                    .setRepeatMode(Animation.RESTART)
                    .setRatingTarget(ratingTarget - 0.4f)
                    .setDuration(600)
                    .setInterpolator(new AccelerateInterpolator(1.5F))
                    .start();
            ratingBar.setOnClickListener(v -> openStoreListing(this));
            // The rating row stays hidden once KEY_RATED_5 is stored. Otherwise it appears only
            // when KEY_RUN_COUNT_3 is above 3: a count of 3 hides it and 4 shows it.
            if (preferences.prefs.getBoolean("KEY_RATED_5", false)) {
                ratingView.setVisibility(View.GONE);
            } else {
                int runCount = preferences.prefs.getInt("KEY_RUN_COUNT_3", 0);
                if (runCount <= 3) {
                    ratingView.setVisibility(View.GONE);
                } else {
                    ratingView.setVisibility(View.VISIBLE);
                }
            }
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            connected = bundle.getBoolean("connected", false);
            duration = bundle.getLong("duration", 0);
        }

        // The location comes from preferences, not from the intent. The name text is null when
        // KEY_CURRENT_LOCATION_NAME was never stored.
        Drawable flag = FlagIcons.flagDrawable(preferences.getCurrentLocation());
        ((ImageView) findViewById(R.id.imgFlag)).setImageDrawable(flag);
        ((TextView) findViewById(R.id.textLocation)).setText(preferences.prefs.getString("KEY_CURRENT_LOCATION_NAME", null));

        TextView connectionStatus = findViewById(R.id.connectionStatus);

        TextView textDuration = findViewById(R.id.textDuration);
        TextView textTip = findViewById(R.id.textTip);

        smartRouteWrapper = findViewById(R.id.smartRouteWrapper);
        smartRouteStatus = findViewById(R.id.smartRouteStatus);
        // The smart route row is always visible; only its text and color depend on
        // isSmartProxyEnabled.
        smartRouteWrapper.setVisibility(View.VISIBLE);

        if (preferences.isSmartProxyEnabled()) {
            smartRouteStatus.setText(R.string.smart_route_on);
            smartRouteStatus.setTextColor(getResources().getColor(R.color.main_smart_proxy_on));
        } else {
            smartRouteStatus.setText(R.string.smart_route_off);
            smartRouteStatus.setTextColor(getResources().getColor(R.color.main_smart_proxy_off));
        }

        // When connected, the tip replaces the duration. Only the disconnected branch formats a
        // duration and counts a disconnect.
        if (connected) {
            connectionStatus.setText(R.string.vpn_connected);
            connectionStatus.setTextColor(getResources().getColor(R.color.main_status_on));

            textTip.setVisibility(View.VISIBLE);
            textDuration.setVisibility(View.GONE);
        } else {
            connectionStatus.setText(R.string.vpn_disconnected);
            connectionStatus.setTextColor(getResources().getColor(R.color.main_status_off));

            textTip.setVisibility(View.GONE);
            textDuration.setVisibility(View.VISIBLE);

            // show duration as HH:mm:ss
            String durationText;
            // Formatting holds the DateFormats class monitor, so it never runs at the same time as
            // other code that synchronizes on that class.
            synchronized (DateFormats.class) {
                // Negative durations are shown as all zeros instead of negative fields.
                if (duration < 0) {
                    durationText = "00:00:00";
                } else {
                    // Example: 3,725,000 ms gives 3725 s, then 1 hour ("01"), a remainder of 125
                    // s, 2 minutes ("02") and 5 seconds ("05"), so the text is "01:02:05".
                    long seconds = duration / 1000;
                    StringBuffer buffer = new StringBuffer("");
                    long hours = seconds / 3600;
                    // Hours are not capped: 100 or more hours print as three or more digits, while
                    // minutes and seconds are always two.
                    if (hours >= 10) {
                        buffer.append(hours);
                    } else {
                        buffer.append("0");
                        buffer.append(hours);
                    }
                    buffer.append(":");
                    long remainder = seconds % 3600;
                    long minutes = remainder / 60;
                    if (minutes >= 10) {
                        buffer.append(minutes);
                    } else {
                        buffer.append("0");
                        buffer.append(minutes);
                    }
                    buffer.append(":");
                    long secs = remainder % 60;
                    if (secs >= 10) {
                        buffer.append(secs);
                    } else {
                        buffer.append("0");
                        buffer.append(secs);
                    }
                    durationText = buffer.toString();
                }
            }
            textDuration.setText(durationText);


            // count the number of disconnect
            int disconnectCount = preferences.prefs.getInt("KEY_DISCONNECT_COUNT", 0);
            // Every creation of this screen in the disconnected state adds one to the stored
            // counter; apply writes it in the background.
            disconnectCount++;
            SharedPreferences.Editor editor = preferences.prefs.edit();
            editor.putInt("KEY_DISCONNECT_COUNT", disconnectCount);
            editor.apply();

            // check to show rating dialog
            if (!preferences.prefs.getBoolean("KEY_RATED_5", false)) {
                int rateDisconnectInit = preferences.prefs.getInt("KEY_RATE_INIT", 0);
                int rateDisconnectStep = preferences.prefs.getInt("KEY_RATE_STEP", 0);
                // Both values must be positive. A zero init or step turns the prompt off and also
                // avoids a modulo by zero. Example: with init 5 and step 3, the dialog shows at
                // counts 5, 8, 11 and so on.
                if (rateDisconnectInit > 0 && rateDisconnectStep > 0) {
                    if (disconnectCount >= rateDisconnectInit && (disconnectCount - rateDisconnectInit) % rateDisconnectStep == 0) {
                        showRatingDialog();
                    }
                }
            }
        }

        adWrapper = findViewById(R.id.ad_wrapper);
        // The banner stays hidden when KEY_BANNER_AD_2 is false or bannerMode is 1. Every other
        // case either hides it by timing or starts BannerAdLoader.
        if (!preferences.prefs.getBoolean("KEY_BANNER_AD_2", false) || preferences.userInfo.bannerMode == 1) {
            adWrapper.setVisibility(View.GONE);
        } else {
            UserAccount ua = preferences.userInfo;
            if (ua.bannerMode == 0 && ua.bannerInfo != null) {
                // Negative differences are clamped to 0. Example: lastShownAt 500 and lastLoadedAt
                // 200 give a pause of 300, so the banner is hidden. With equal values it loads
                // only if lastLoadedAt is not below minInterval.
                long diff = ua.lastShownAt - ua.lastLoadedAt;
                long pause = diff > 0 ? diff : 0;
                if (pause > 0 || ua.lastLoadedAt < ua.minInterval) {
                    adWrapper.setVisibility(View.GONE);
                } else {
                    new BannerAdLoader(this).start();
                }
            } else {
                // Any bannerMode other than 0 and 1, or mode 0 without bannerInfo, loads the
                // banner with no timing check.
                new BannerAdLoader(this).start();
            }
        }
    }


    /**
     * Tries the web store page first and then the market: scheme; a toast appears only when
     * neither intent can be started.
     */
    public static void openStoreListing(ReportActivity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.getPackageName())));
            } catch (Exception e) {
                Toast.makeText(activity.getApplicationContext(), R.string.can_not_launch_market,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_report, menu);
        // Called for each menu creation; it adds the rate item next to any items from the
        // superclass.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen. The rate item opens the dialog even when KEY_RATED_5 is already
        // stored.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.menu_rate: // rate now
                showRatingDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
