/*
 * Drives MainActivity through Robolectric against a stub ApiServer started for each test. It
 * covers location loading and retry, the start-count prompts, drawer navigation, the update
 * dialog, Google sign-in and sign-out, VPN state after a stop, and the install referrer. setUp
 * clears the AppPreferences singleton, points the app at the server, binds VpnStateService and
 * sets the battery skip flag. launchLoaded stores a user and waits until three locations have
 * arrived. waitWithClock polls while also moving the main looper's clock forward.
 * shownDialogTitled finds a showing AlertDialog by the start of its title.
 */
package org.melrera.linkvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melrera.linkvpn.activity.AboutActivity;
import org.melrera.linkvpn.activity.FaqActivity;
import org.melrera.linkvpn.activity.InstallReceiver;
import org.melrera.linkvpn.activity.MainActivity;
import org.melrera.linkvpn.activity.ProductActivity;
import org.melrera.linkvpn.activity.SettingActivity;
import org.melrera.linkvpn.activity.SmartRouteActivity;
import org.melrera.linkvpn.activity.TicketActivity;
import org.melrera.linkvpn.logic.VpnStateService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;
import unnamed.AppInfoUtil;
import unnamed.AppPreferences;
import unnamed.UserAccount;

/**
 * The main screen (MainActivity joined from the older version) against the stub API server:
 * location load, drawer menu, update dialog, Google sign-in/out, install referrer.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ApiServer server;
    private Application app;

    @Before
    public void setUp() {
        // Dropping the singleton makes the next getInstance build a fresh one instead of reusing
        // state from an earlier test.
        AppPreferences.instance = null;
        app = RuntimeEnvironment.getApplication();
        server = ApiServer.start(0);
        TestSupport.pointAt(app, server);
        // The host's part: binding VpnStateService gives the screen the service.
        TestSupport.bindStateService(app);
        // No battery alert on top of the dialogs under test.
        app.getSharedPreferences("ship_preference", 4).edit().putBoolean("KEY_BATTERY_SAVE_SKIP", true).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MainActivity launchLoaded() throws Exception {
        // The user has to be stored before setup. With no stored user, onCreate finishes and
        // starts registration instead, as RegisterLocationTest.registerIntent shows.
        TestSupport.storeUser(app, server);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three is the number of locations the server lists: us1, de1 and jp1.
        TestSupport.waitFor(() -> activity.locationList.size() == 3);
        return activity;
    }

    /** Like TestSupport.waitFor, but the main looper's clock moves on too (timers, GMS timeouts). */
    private static void waitWithClock(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 200 rounds of 150 ms looper time plus a 50 ms real sleep. That gives up to
        // 30 s of simulated clock and about 10 s of real time before the final assert fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            Thread.sleep(50);
        }
        // The condition is checked again after the loop, so a timeout fails the test instead of
        // passing silently.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void stoppedMainScreenFollowsTheVpnStateAgainOnlyOnceStarted() throws Exception {
        TestSupport.storeUser(app, server);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextView status = controller.get().findViewById(R.id.textStatus);
        // The service is kept from the started screen so its state can be changed while the screen
        // is stopped.
        VpnStateService state = controller.get().vpnService;
        assertEquals(app.getString(R.string.vpn_idle), status.getText().toString());

        // While the screen is stopped, the state change reaches the service but the status text
        // stays idle. Only restart and resume bring it up to connecting.
        controller.pause().stop();
        state.setState(VpnStateService.State.CONNECTING, null);
        // Idling runs any posted work, so the unchanged idle text cannot be an update that is
        // still waiting in the queue.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.vpn_idle), status.getText().toString());

        controller.restart().resume();
        assertEquals(app.getString(R.string.vpn_connecting), status.getText().toString());
    }

    private static AlertDialog shownDialogTitled(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Matching by prefix lets a title carrying a suffix, such as a version name, still
            // match. Only dialogs that are still showing count, and String.valueOf turns a null
            // title into "null".
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && String.valueOf(((ShadowAlertDialog) shadowOf(dialog)).getTitle()).startsWith(title)) {
                return (AlertDialog) dialog;
            }
        }
        // A null result means no showing dialog has that title, which tests use to assert that a
        // prompt is absent.
        return null;
    }

    @Test
    public void storedUserLoadsLocationsAndSettings() throws Exception {
        MainActivity activity = launchLoaded();
        assertEquals(View.VISIBLE, activity.mainWrapper.getVisibility());
        assertEquals(View.GONE, activity.retryWrapper.getVisibility());
        // The first location is selected and shown; the list and the server's settings are stored.
        assertEquals("us1", activity.appData.getCurrentLocation());
        assertEquals("United States", ((TextView) activity.findViewById(R.id.textCountry)).getText().toString());
        assertEquals(3, activity.appData.getLocationList().size());
        assertEquals(3, activity.appData.prefs.getInt("KEY_CHECKING_TIME", 0));
        assertEquals("Welcome to the stub server.", activity.noticeText.getText().toString());
        assertEquals(View.VISIBLE, activity.noticeWrapper.getVisibility());
        assertEquals(app.getString(R.string.vip_status_free), ((TextView) activity.findViewById(R.id.vipStatusTxt)).getText().toString());
        // The splash gives way to the connect screen after the server's splash time (2 s).
        waitWithClock(() -> activity.splashView.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.drawer.getVisibility());
    }

    @Test
    public void failedLoadShowsRetryAndRetryLoads() throws Exception {
        // An account the server does not know: the location load is refused.
        AppPreferences.getInstance(app).saveUser(new UserAccount(new JSONObject("{\"username\":\"ghost\",\"password\":\"x\"}")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> activity.retryWrapper.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.mainWrapper.getVisibility());
        // Storing a user the server knows before the retry tap makes the second load succeed in
        // the same activity.
        TestSupport.storeUser(app, server);
        activity.findViewById(R.id.btn_retry).performClick();
        TestSupport.waitFor(() -> activity.locationList.size() == 3);
        assertEquals(View.VISIBLE, activity.mainWrapper.getVisibility());
    }

    @Test
    public void everyFifthStartPromptsAndBatteryAlertUntilSkipped() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("ship_preference", 4);
        // A run count of 4 makes this setup the fifth start. The battery skip is cleared here
        // because setUp set it.
        prefs.edit().putInt("KEY_RUN_COUNT_3", 4).putBoolean("KEY_BATTERY_SAVE_SKIP", false).commit();
        TestSupport.storeUser(app, server);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Fifth start, not rated yet: the rate prompt; battery optimization is on: its alert.
        assertNotNull(shownDialogTitled(app.getString(R.string.rate_title)));
        AlertDialog battery = shownDialogTitled(app.getString(R.string.battery_save_title));
        ((ViewGroup) ((ShadowAlertDialog) shadowOf(battery)).getView()).getChildAt(0).performClick();
        assertTrue(prefs.getBoolean("KEY_BATTERY_SAVE_SKIP", false));

        // Tenth start, rated: the smart-route prompt instead; the skipped alert stays away.
        ShadowDialog.reset();
        // Reset forgets the fifth start's dialogs so they cannot satisfy later lookups. Marking
        // the app rated keeps the rate prompt away.
        prefs.edit().putBoolean("KEY_RATED_5", true).commit();
        // Starts 6 to 9 show no smart-route prompt and start 10 does, because the run count keeps
        // climbing from the fifth start's value.
        for (int start = 6; start <= 10; start++) {
            Robolectric.buildActivity(MainActivity.class).setup();
            assertEquals(start == 10, shownDialogTitled(app.getString(R.string.smart_route)) != null);
        }
        assertEquals(null, shownDialogTitled(app.getString(R.string.battery_save_title)));
    }

    @Test
    public void drawerRowsOpenTheirScreensWithTheirRequestCodes() throws Exception {
        MainActivity activity = launchLoaded();
        ShadowActivity shadow = shadowOf(activity);
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // The two null entries are share and rate, which show prompts instead of starting screens
        // and are checked after the loop.
        Class[] screens = {ProductActivity.class, SmartRouteActivity.class, TicketActivity.class, FaqActivity.class,
                SettingActivity.class, null, null, AboutActivity.class};
        // Request codes pair with screens by index, and TicketActivity and FaqActivity share 110.
        int[] codes = {106, 108, 110, 110, 104, 0, 0, 105};
        for (int row = 0; row < screens.length; row++) {
            if (screens[row] == null) {
                continue;
            }
            // Position 0 is the header.
            shadowOf(drawer).performItemClick(row + 1);
            // Reading the next started activity consumes it, so each loop pass sees only the
            // screen its own click opened.
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            assertEquals(screens[row].getName(), started.intent.getComponent().getClassName());
            assertEquals(codes[row], started.requestCode);
        }
        // Share and rate reach MenuActionListener, which shows their prompts.
        shadowOf(drawer).performItemClick(6);
        // Positions 6 and 7 are rows 5 and 6, the two null entries the loop skipped.
        assertNotNull(shownDialogTitled(app.getString(R.string.share_to_friend)));
        shadowOf(drawer).performItemClick(7);
        assertNotNull(shownDialogTitled(app.getString(R.string.rate_title)));
    }

    @Test
    public void newerStoredVersionShowsUpdateDialogWhoseButtonOpensItsLink() throws Exception {
        // The stored KEY_VERSION names versionName 2.0, and the dialog title is the new-version
        // title followed by that name, which is why the lookup below adds " 2.0".
        app.getSharedPreferences("ship_preference", 4).edit().putString("KEY_VERSION",
                "{\"platform\":\"a\",\"version\":5,\"versionName\":\"2.0\",\"url\":\"https://example.invalid/app.apk\",\"desc\":\"New\"}").commit();
        TestSupport.storeUser(app, server);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = shownDialogTitled(app.getString(R.string.new_version_title) + " 2.0");
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's posted work, so the view intent is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.invalid/app.apk", view.getDataString());
        // The drawer's about row carries the update marker.
        assertTrue(activity.drawerAdapter.updateAvailable);
    }

    @Test
    public void googleSignInFromDrawerHeaderAndSignOut() throws Exception {
        MainActivity activity = launchLoaded();
        ShadowActivity shadow = shadowOf(activity);
        // As on a device, only an activity the manifest declares can be started.
        shadowOf(app).checkActivities(true);
        // SignInButton hands the click of its inner button to the listener.
        ((ViewGroup) activity.findViewById(R.id.signInBtn)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        assertEquals(112, signIn.requestCode);
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.intent.getComponent().getClassName());

        // A failed sign-in (no account in the result) shows its toast.
        shadow.receiveResult(signIn.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals(app.getString(R.string.google_sign_in_fail), ShadowToast.getTextOfLatestToast());

        // A signed-in Google account: its id token goes to /api/googleSignIn.json, the header shows it.
        String payload = Base64.encodeToString("{\"email\":\"me@example.com\"}".getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1", "h." + payload + ".s", "me@example.com", "Me", null, null, null,
                Long.MAX_VALUE / 2000, "me", new HashSet<>());
        shadow.receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        // The header changes only after the server round trip, so the test polls instead of
        // asserting at once.
        TestSupport.waitFor(() -> activity.findViewById(R.id.header_logout_wrapper).getVisibility() == View.VISIBLE);
        assertEquals("me@example.com", ((TextView) activity.findViewById(R.id.headerUsernameTxt)).getText().toString());
        assertEquals("me@example.com", activity.appData.userInfo.signInUsername);

        // Sign-out drops the Google account on the server (/api/reset.json) and in the header.
        activity.findViewById(R.id.signOutTxt).performClick();
        // Uses the clock-advancing wait so that any main-looper timers on the sign-out path can
        // fire.
        waitWithClock(() -> activity.findViewById(R.id.header_login_wrapper).getVisibility() == View.VISIBLE);
        // Exactly one reset request shows that sign-out reached the server once.
        assertEquals(1, server.requests("/api/reset.json").size());
        // A signed-out account has no sign-in name: About offers no account deletion.
        assertEquals(View.GONE, Robolectric.buildActivity(AboutActivity.class).setup().get().dataDeleteText.getVisibility());
    }

    @Test
    public void installReferrerStoresUtmSourceAsChannel() {
        // Only utm_source becomes the channel: partner_site is stored, and utm_medium plays no
        // part in the assertion.
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=partner_site&utm_medium=banner");
        new InstallReceiver().onReceive(app, intent);
        assertEquals("partner_site", AppInfoUtil.getChannel(app));
    }
}
