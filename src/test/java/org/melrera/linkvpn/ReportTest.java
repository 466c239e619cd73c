/*
 * Drives ReportActivity and VpnDialogActivity under Robolectric and checks what the user sees
 * after a disconnect and after a notification's connect action. Each test resets the
 * AppPreferences singleton and seeds keys in the SharedPreferences that singleton reads. It then
 * builds an activity and inspects its views, dialogs, toasts or the intents it started. The report
 * tests share disconnectReport, which passes connected=false and a duration, so every report they
 * build counts as a disconnect.
 */
package org.melrera.linkvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melrera.linkvpn.activity.ExApplication;
import org.melrera.linkvpn.activity.ReportActivity;
import org.melrera.linkvpn.activity.VpnDialogActivity;
import org.melrera.linkvpn.logic.CharonVpnService;
import org.melrera.linkvpn.logic.VpnStateService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.AppPreferences;
import unnamed.RateDialog;
import unnamed.UserAccount;

/**
 * The report after a disconnect and the notification's quick actions.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private Application app;
    /**
     * The store behind AppPreferences; tests write keys here before an activity reads them.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Drops the cached AppPreferences so this test gets one built against the fresh
        // application rather than one left from an earlier test.
        AppPreferences.instance = null;
        app = RuntimeEnvironment.getApplication();
        prefs = AppPreferences.getInstance(app).prefs;
    }

    /**
     * Builds and fully starts a report for a disconnect lasting duration ms; setup() runs create,
     * start and resume, so the report has read its prefs and raised the disconnect count before
     * this returns.
     */
    private ReportActivity disconnectReport(long duration) {
        Intent intent = new Intent(app, ReportActivity.class);
        intent.putExtra("connected", false);
        intent.putExtra("duration", duration);
        return Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
    }

    @Test
    public void userDisconnectReportShowsDuration() {
        // 3725000 ms is 3725 s, that is 1 h, 2 min and 5 s, which gives 01:02:05 below.
        ReportActivity report = disconnectReport(3725000L);
        assertEquals(app.getString(R.string.vpn_disconnected),
                ((TextView) report.findViewById(R.id.connectionStatus)).getText().toString());
        TextView duration = report.findViewById(R.id.textDuration);
        assertEquals(View.VISIBLE, duration.getVisibility());
        assertEquals("01:02:05", duration.getText().toString());
        // Starting from no stored count, one report raises it to 1.
        assertEquals(1, prefs.getInt("KEY_DISCONNECT_COUNT", 0));
    }

    @Test
    public void ratingPromptFollowsDisconnectCount() {
        // With init 3 and step 5 the prompt comes at the 3rd and 8th disconnect, not between.
        prefs.edit().putInt("KEY_RATE_INIT", 3).putInt("KEY_RATE_STEP", 5)
                .putInt("KEY_DISCONNECT_COUNT", 2).putInt("KEY_RUN_COUNT_3", 4).commit();
        // The stored count 2 becomes 3 here, the first prompt point.
        ReportActivity third = disconnectReport(1000L);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RateDialog && dialog.isShowing());
        assertEquals(View.VISIBLE, third.findViewById(R.id.ratingView).getVisibility());
        ((RateDialog) dialog).rateButton.performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getData().toString()
                .endsWith("details?id=" + app.getPackageName()));

        // Clears the recorded dialogs so a null below means this report showed none.
        ShadowDialog.reset();
        prefs.edit().putInt("KEY_DISCONNECT_COUNT", 3).commit();
        // Count 3 becomes 4, between the prompt points 3 and 8, so no dialog.
        disconnectReport(1000L);
        assertNull(ShadowDialog.getLatestDialog());

        // Once rated, neither the prompt nor the rating row comes back.
        prefs.edit().putInt("KEY_DISCONNECT_COUNT", 7).putBoolean("KEY_RATED_5", true).commit();
        // Count 7 becomes 8, a prompt point, so only the rated flag keeps the prompt and the row
        // away.
        ReportActivity rated = disconnectReport(1000L);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, rated.findViewById(R.id.ratingView).getVisibility());
    }

    @Test
    public void bannerRules() throws Exception {
        AppPreferences preferences = AppPreferences.getInstance(app);
        // With a bare account and KEY_BANNER_AD_2 not yet set, the ad area stays hidden.
        preferences.userInfo = new UserAccount(new JSONObject());
        assertEquals(View.GONE, disconnectReport(0L).adWrapper.getVisibility());

        prefs.edit().putBoolean("KEY_BANNER_AD_2", true).commit();
        // A banner shown after its last load pauses the next one.
        preferences.userInfo.bannerInfo = "banner";
        preferences.userInfo.lastLoadedAt = 200;
        preferences.userInfo.lastShownAt = 500;
        // The show time 500 is later than the load time 200, so this report keeps the banner
        // hidden.
        assertEquals(View.GONE, disconnectReport(0L).adWrapper.getVisibility());

        // Otherwise the banner goes into the report, which holds the app's banner until it closes.
        preferences.userInfo.lastShownAt = 100;
        // The show time 100 is before the load at 200, so the banner shows; a controller is kept
        // so the test can later drive the report to destroy.
        ActivityController<ReportActivity> report = Robolectric.buildActivity(ReportActivity.class).setup();
        ViewGroup wrapper = report.get().adWrapper;
        assertEquals(View.VISIBLE, wrapper.getVisibility());
        assertEquals(1, wrapper.getChildCount());
        assertSame(wrapper, ExApplication.current.adContainer);
        // Destroying the report releases the app-wide container, checked next.
        report.pause().stop().destroy();
        assertNull(ExApplication.current.adContainer);
    }

    @Test
    public void quickActionWithoutLocationAsksForOne() {
        // A null prepare result means VPN consent is already given, so only the missing location
        // can stop the connect.
        ShadowVpnService.setPrepareResult(null);
        Intent intent = new Intent(app, VpnDialogActivity.class);
        intent.putExtra("NOTIFY_ACTION_KEY", "NOTIFY_ACTION_CONNECT_BTN");
        VpnDialogActivity dialog = Robolectric.buildActivity(VpnDialogActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.select_location_first), ShadowToast.getTextOfLatestToast());
        // With no KEY_CURRENT_LOCATION stored, nothing is started and the activity finishes at
        // once.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void quickActionConnectStartsTheService() {
        ShadowVpnService.setPrepareResult(null);
        prefs.edit().putString("KEY_CURRENT_LOCATION", "us").commit();
        Intent intent = new Intent(app, VpnDialogActivity.class);
        intent.putExtra("NOTIFY_ACTION_KEY", "NOTIFY_ACTION_CONNECT_BTN");
        Robolectric.buildActivity(VpnDialogActivity.class, intent).setup();

        // Started services are read in order: the state service comes first, then the VPN service
        // carrying the location and a true connect flag.
        assertEquals(VpnStateService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent connect = shadowOf(app).getNextStartedService();
        assertEquals(CharonVpnService.class.getName(), connect.getComponent().getClassName());
        assertEquals("us", connect.getStringExtra(CharonVpnService.KEY_LOCATION));
        assertTrue(connect.getBooleanExtra(CharonVpnService.KEY_CONNECT_OR_DISCONNECT, false));
    }
}
