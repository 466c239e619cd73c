/*
 * Runs the About, FAQ, Settings and Smart route activities under Robolectric against a local stub
 * API server and checks their views, dialogs, started intents and stored preferences. setUp clears
 * the AppPreferences singleton and opens the ship_preference store the app uses. It then starts
 * the server and points the app at it through TestSupport, and tearDown stops the server again.
 * Network results arrive off the test thread, so tests that wait on them use TestSupport.waitFor,
 * which idles the main looper until the app's result shows. The Smart route test seeds fake
 * packages with install and reads the app lists back with lists.
 */
package org.melrera.linkvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melrera.linkvpn.activity.AboutActivity;
import org.melrera.linkvpn.activity.FaqActivity;
import org.melrera.linkvpn.activity.SettingActivity;
import org.melrera.linkvpn.activity.SmartRouteActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;
import unnamed.AppPreferences;
import unnamed.ClickContext;
import unnamed.UserAccount;

/**
 * About (update, deletion), FAQ, Settings and Smart route screens, through the real activities.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Started fresh in each setUp and stopped in tearDown; a test may stop it early to make the
     * server unreachable.
     */
    private ApiServer server;
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        AppPreferences.instance = null;
        context = RuntimeEnvironment.getApplication();
        // The same file name TestSupport.pointAt writes to, so values seeded here are what the app
        // reads.
        prefs = context.getSharedPreferences("ship_preference", Context.MODE_PRIVATE);
        server = ApiServer.start(0);
        // pointAt must run after the server starts because it stores server.url(); it also resets
        // AppPreferences again.
        TestSupport.pointAt(context, server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A server-known user that signed in (the deletion link needs a sign-in name). */
    private void signIn() throws Exception {
        // storeUser saves an account the server knows; the sign-in name is set afterwards, so the
        // account is saved a second time to keep it.
        UserAccount account = TestSupport.storeUser(context, server);
        account.signInUsername = "someone@example.com";
        AppPreferences.getInstance(context).saveUser(account);
    }

    @Test
    public void aboutShowsUpgradeForNewerStoredVersionAndOpensItsUrlAndPrivacy() throws Exception {
        JSONObject version = new JSONObject();
        // Version 99 has to rank above the app's own for the upgrade row to show; the url is what
        // the upgrade button opens.
        version.put("version", 99);
        version.put("versionName", "9.9");
        version.put("url", "https://download.example/linkvpn.apk");
        prefs.edit().putString("KEY_VERSION", version.toString()).commit();

        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.updateText.getVisibility());
        assertEquals(View.VISIBLE, activity.upgradeButton.getVisibility());
        assertTrue(activity.versionText.getText().toString().contains("1.0"));
        // No signed-in account: no deletion link.
        assertEquals(View.GONE, activity.dataDeleteText.getVisibility());

        // Both clicks open ACTION_VIEW intents, read back from the activity's shadow in start
        // order.
        activity.upgradeButton.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://download.example/linkvpn.apk", opened.getDataString());

        activity.findViewById(R.id.textPrivacy).performClick();
        assertEquals(context.getString(R.string.privacy_url), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aboutDeletesSignedInAccountOnTheServer() throws Exception {
        signIn();
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(View.GONE, activity.upgradeButton.getVisibility());
        assertEquals(View.VISIBLE, activity.dataDeleteText.getVisibility());

        // Confirming in the alert starts the deletion; idling the looper lets the progress dialog
        // show before the request finishes.
        activity.dataDeleteText.performClick();
        activity.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.progressDialog.isShowing());

        // The link hides only once the server has answered, so the test waits on it; the recorded
        // request body then carries the sign-in name.
        TestSupport.waitFor(() -> activity.dataDeleteText.getVisibility() == View.GONE);
        assertFalse(activity.progressDialog.isShowing());
        assertEquals("someone@example.com", server.requests("/api/accountDeleteRequest.json").get(0).getString("signInUsername"));
    }

    @Test
    public void aboutDeletionShowsNetworkErrorWhenServerIsDown() throws Exception {
        signIn();
        // Stopped before the screen exists, so the confirmed deletion cannot reach any server.
        server.stop();
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        activity.dataDeleteText.performClick();
        activity.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // On failure the app shows a retry toast, drops the progress dialog and keeps the deletion
        // link visible.
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(R.string.network_error_retry), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.progressDialog.isShowing());
        assertEquals(View.VISIBLE, activity.dataDeleteText.getVisibility());
    }

    @Test
    public void faqLoadsPageWithAliasAndChannelAndEndsProgressWhenFinished() {
        // The channel comes from KEY_CHANNEL and is sent as a query parameter beside the alias.
        prefs.edit().putString("KEY_CHANNEL", "play").commit();
        FaqActivity activity = Robolectric.buildActivity(FaqActivity.class).setup().get();

        String url = shadowOf(activity.webView).getLastLoadedUrl();
        assertTrue(url, url.contains("/api/faq.html?alias=linkvpn&channel=play"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The shadow WebView does not finish pages by itself, so the test calls the client's
        // onPageFinished; the activity then dismisses the dialog and clears its field.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, url);
        assertFalse(dialog.isShowing());
        assertNull(activity.progressDialog);
    }

    @Test
    public void settingBoxesStoreTheirValues() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(activity.tcpModeCheck.isChecked());

        // Each click writes its key at once, without waiting for the screen to pause.
        activity.tcpModeCheck.performClick();
        activity.proxyGmsCheck.performClick();
        assertTrue(prefs.getBoolean("KEY_TCP_MODE_ENABLE", false));
        assertTrue(prefs.getBoolean("KEY_PROXY_GMS_ENABLE", false));

        activity.tcpModeCheck.performClick();
        // A second click clears TCP mode; reading with a default of true proves false was stored.
        assertFalse(prefs.getBoolean("KEY_TCP_MODE_ENABLE", true));
        // A new screen shows what is stored.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(again.tcpModeCheck.isChecked());
        assertTrue(again.proxyGmsCheck.isChecked());
    }

    /**
     * Registers a fake package with the shadow package manager; its flags decide the tab, and
     * FLAG_SYSTEM places it with the system apps.
     */
    private static void install(Context context, String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * True if the adapter's items include the package; a null adapter, before the list has loaded,
     * counts as not listed, so waitFor keeps polling.
     */
    private static boolean lists(ClickContext adapter, String packageName) {
        if (adapter == null) {
            return false;
        }
        for (Object item : adapter.items) {
            if (((ApplicationInfo) item).packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void smartRouteListsAppsInTabsAndKeepsChoices() throws Exception {
        install(context, "com.example.browser", 0);
        install(context, "com.example.system", ApplicationInfo.FLAG_SYSTEM);
        ActivityController<SmartRouteActivity> controller = Robolectric.buildActivity(SmartRouteActivity.class).setup();
        SmartRouteActivity activity = controller.get();

        // Installed apps in the first tab, system apps in the second, loading dialog gone.
        TestSupport.waitFor(() -> lists(activity.pagerAdapter.firstList.appAdapter, "com.example.browser"));
        // The system package must appear only in the second tab.
        assertFalse(lists(activity.pagerAdapter.firstList.appAdapter, "com.example.system"));
        assertTrue(lists(activity.pagerAdapter.secondList.appAdapter, "com.example.system"));
        assertFalse(activity.loadingDialog.isShowing());
        assertEquals(2, activity.pagerAdapter.getCount());
        assertEquals(2, activity.tabLayout.getTabCount());

        // Smart proxy starts off: the list is covered; the switch turns it on and uncovers it.
        assertFalse(activity.smartProxyCheck.isChecked());
        assertEquals(View.VISIBLE, activity.listOverlay.getVisibility());
        // The switch stores KEY_SMART_PROXY_ENABLE immediately and hides the overlay.
        activity.smartProxyCheck.performClick();
        assertTrue(prefs.getBoolean("KEY_SMART_PROXY_ENABLE", false));
        assertEquals(View.GONE, activity.listOverlay.getVisibility());

        // The app's box adds it to the allowed apps, saved when the screen pauses.
        ClickContext adapter = activity.pagerAdapter.firstList.appAdapter;
        ListView list = (ListView) activity.pagerAdapter.firstList.getView();
        // Finds the browser package's row; the loop relies on it being listed, which the waitFor
        // above ensured.
        int position = 0;
        while (!((ApplicationInfo) adapter.getItem(position)).packageName.equals("com.example.browser")) {
            position++;
        }
        // Builds the row for that position straight from the adapter, with no recycled view.
        CheckBox box = adapter.getView(position, null, list).findViewById(R.id.app_check);
        assertFalse(box.isChecked());
        box.performClick();
        // Idles the looper so any work the click posted has run before allowedApps is read.
        ShadowLooper.idleMainLooper();
        assertTrue(AppPreferences.getInstance(context).allowedApps.contains("com.example.browser"));
        // The allowed list reaches KEY_ALLOW_APPS only on pause; with one app the stored value is
        // just its package name.
        controller.pause();
        assertEquals("com.example.browser", prefs.getString("KEY_ALLOW_APPS", ""));
        assertTrue(AppPreferences.getInstance(context).isSmartProxyEnabled());

        // Turning smart proxy off covers the list again.
        controller.resume();
        // Resumed first so the switch is clicked on a running screen; turning smart proxy off
        // stores false and shows the overlay again.
        activity.smartProxyCheck.performClick();
        assertFalse(prefs.getBoolean("KEY_SMART_PROXY_ENABLE", true));
        assertEquals(View.VISIBLE, activity.listOverlay.getVisibility());
    }
}
