/*
 * Runs the app's main screen. onCreate sends a device with no stored account to registration and
 * stops there; otherwise it builds the drawer, header, connect panel and prompts, loads ads,
 * starts and binds VpnStateService, and requests the location list from the API gateways. The
 * bound service reports changes through vpnStateListener, and updateVpnState turns its state and
 * error into the connect button's text, colours, animation and click action. Locations from the
 * server are merged into the synchronized locationList, which getSelectedLocation,
 * restoreSelectedLocation and the options menu read. onActivityResult routes each request code to
 * reconnecting, reloading the user, refreshing the menu or finishing Google sign-in.
 */
package org.melrera.linkvpn.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.melrera.linkvpn.logic.CharonVpnService;
import org.melrera.linkvpn.logic.VpnStateService;

import unnamed.ApiClient;
import unnamed.ApiRequest;
import unnamed.AppInfoUtil;
import unnamed.AppPreferences;
import unnamed.BaseActivity;
import unnamed.BillingManager;
import unnamed.BatterySaveGoListener;
import unnamed.BatterySaveSkipListener;
import unnamed.CancelShareListener;
import unnamed.CheckingTimeoutTask;
import unnamed.ClickHandler;
import unnamed.ConfigHandler;
import unnamed.ConnectAdHolder;
import unnamed.ConnectClickListener;
import unnamed.DisconnectClickListener;
import unnamed.DismissClickListener;
import unnamed.DrawerAdapter;
import unnamed.DrawerItemClickListener;
import unnamed.FakeConnectTask;
import unnamed.FlagIcons;
import unnamed.GoogleSignInCallback;
import unnamed.LaterClickListener;
import unnamed.LocationInfo;
import unnamed.MainBillingListener;
import unnamed.MainDrawerToggle;
import unnamed.MenuActionListener;
import unnamed.NativeAdLoader;
import unnamed.OemAlertSkipListener;
import unnamed.OemSettingsClickListener;
import unnamed.PurchaseCallback;
import unnamed.PurchaseClickListener;
import unnamed.RateClickListener;
import unnamed.RefreshTask;
import unnamed.RetryClickListener;
import unnamed.SelectLocationListener;
import unnamed.ShareClickListener;
import unnamed.ShowCheckingTask;
import unnamed.SignInClickListener;
import unnamed.SignOutClickListener;
import unnamed.SignOutCompleteListener;
import unnamed.SmartRouteCancelListener;
import unnamed.SmartRouteSetListener;
import unnamed.SmartRouteToggleListener;
import unnamed.StatusRefreshTask;
import unnamed.ToastRunnable;
import unnamed.UpgradeClickListener;
import unnamed.UserAccount;
import unnamed.VersionInfo;
import unnamed.VersionUtil;
import unnamed.VpnServiceConnection;
import unnamed.VpnStateHandler;

/**
 * The two MenuActionListener callbacks, onShareRequested and onRateRequested, open the share and
 * rate dialogs; onCreate sets this activity as the drawer adapter's listener so drawer items can
 * reach them.
 */
public class MainActivity extends BaseActivity implements MenuActionListener {
    /**
     * Holds LocationInfo items in the order the server last sent them. The synchronized wrapper
     * makes single calls such as clear, addAll, contains and get atomic, but mergeLocations
     * replaces the contents with two separate calls.
     */
    public List locationList;
    /**
     * Set only by applyVipLimits: 1500 for any paid or trial user, otherwise the free value kept
     * in AppPreferences.
     */
    int trafficLimit;
    /**
     * Set only by applyVipLimits: 10 for any paid or trial user, otherwise the free value kept in
     * AppPreferences.
     */
    int durationLimit;
    /**
     * True from onCreate until the end of the first onStart, so a fresh launch skips
     * showCheckingScreen while a later return from the background shows it.
     */
    private boolean createdThisSession;
    /**
     * Written by connectVpn and read by startVpn, so the id sent to the service is the one
     * resolved at the moment of connecting.
     */
    private String pendingLocation;

    /**
     * Runs before onCreate, so the handler and listener objects built here hold a reference to an
     * activity whose views do not exist yet. The Handler binds to the thread that builds the
     * activity, which is the main thread, so every runnable posted through it runs on the UI
     * thread.
     */
    public MainActivity() {
        locationList = Collections.synchronizedList(new ArrayList());
        trafficLimit = 0;
        durationLimit = 0;
        createdThisSession = false;
        serviceConnection = new VpnServiceConnection(this);
        vpnStateListener = new VpnStateHandler(this);
        handler = new Handler();
        connectionStateListener = new MainBillingListener(this);
        createdAt = 0L;
        splashStartedAt = 0L;
        statusRefresher = new StatusRefreshTask(this);
        checkingTimeout = new CheckingTimeoutTask(this);
        retryDelay = 0L;
        retryStartedAt = 0L;
        refreshTask = new RefreshTask(this);
        animating = false;
        upgradePrompted = false;
    }

    /**
     * Shows the upgrade prompt at most once per activity instance, because upgradePrompted is set
     * after the first show and never cleared. It returns early when no newer version is known, and
     * isUpdateAvailable also updates the drawer's update marker as a side effect.
     */
    public final void checkForUpdate() {
        if(upgradePrompted) return;
        if(!isUpdateAvailable()) return;
        // Dismisses an older upgrade dialog before building a new one, so the field never points
        // at a hidden window while another is on screen.
        if(upgradeDialog != null)
        {
            upgradeDialog.dismiss();
            upgradeDialog = null;
        }
        // Cannot be null here, because isUpdateAvailable returns true only when the server version
        // is present and newer.
        VersionInfo versionInfo = appData.getVersion();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The title is the localized heading, a space and the server's version name; the message
        // body is the server's description text.
        builder.setTitle(getResources().getString(org.melrera.linkvpn.R.string.new_version_title) + " " + versionInfo.versionName).setMessage(versionInfo.desc);
        builder.setPositiveButton(org.melrera.linkvpn.R.string.upgrade, new UpgradeClickListener(this, versionInfo));
        builder.setNegativeButton(org.melrera.linkvpn.R.string.cancel, new DismissClickListener(this));
        upgradeDialog = builder.show();
        upgradePrompted = true;
    }

    private void showRateDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(org.melrera.linkvpn.R.string.rate_title).setMessage(org.melrera.linkvpn.R.string.rate_msg);
        // Not cancelable, so neither the back key nor a tap outside closes it; only the rate or
        // later button does.
        builder.setCancelable(false);
        builder.setPositiveButton(org.melrera.linkvpn.R.string.menu_rate, new RateClickListener(this));
        builder.setNegativeButton(org.melrera.linkvpn.R.string.cancel, new LaterClickListener(this));
        rateDialog = builder.show();
    }

    private void showShareDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(org.melrera.linkvpn.R.string.share_to_friend).setMessage(org.melrera.linkvpn.R.string.share_msg);
        // Not cancelable, so the user must choose share or cancel; the share text is read once
        // here and handed to the click listener.
        builder.setCancelable(false);
        String s = getString(org.melrera.linkvpn.R.string.share_content);
        builder.setPositiveButton(org.melrera.linkvpn.R.string.menu_share, new ShareClickListener(this, s));
        builder.setNegativeButton(org.melrera.linkvpn.R.string.cancel, new CancelShareListener(this));
        shareDialog = builder.show();
    }

    /**
     * Compares the installed versionCode with the version the server reported. With installed 41
     * and server 42 it marks the drawer and returns true; with server 41 or no server data it
     * clears the mark and returns false. If the package lookup throws, it returns false and leaves
     * the drawer mark as it was.
     */
    private boolean isUpdateAvailable()
    {
        try
        {
            int i = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            VersionInfo versionInfo = appData.getVersion();
            if(versionInfo != null && versionInfo.version > i)
            {
                drawerAdapter.setUpdateAvailable(true);
                return true;
            }
            drawerAdapter.setUpdateAvailable(false);
            return false;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return false;
    }

    // Always false; the user lookup result is not used.
    private boolean checkLocationState()
    {
        if(appData.userInfo == null)
        {
        }
        return false;
    }

    /**
     * Called at start-up and after the results for requests 104 and 105. When an update is
     * pending, the action bar title is the app name drawn bold in the error colour; otherwise it
     * is the plain app name.
     */
    public final void updateTitle()
    {
        boolean flag = isUpdateAvailable();
        checkLocationState();
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            if(flag)
            {
                actionBar.setTitle(getString(org.melrera.linkvpn.R.string.app_name));
                SpannableString spannablestring = new SpannableString(getString(org.melrera.linkvpn.R.string.app_name));
                // The error colour and bold weight mark a pending update.
                spannablestring.setSpan(new ForegroundColorSpan(getResources().getColor(org.melrera.linkvpn.R.color.text_error)), 0, spannablestring.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                spannablestring.setSpan(new StyleSpan(Typeface.BOLD), 0, spannablestring.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                actionBar.setTitle(spannablestring);
            } else
            {
                actionBar.setTitle(getString(org.melrera.linkvpn.R.string.app_name));
            }
    }

    /**
     * Static, taking the activity explicitly, like the other static helpers here; it switches the
     * content area to the retry panel.
     */
    static void showRetryContent(MainActivity activity)
    {
        // Exactly one of the loading, retry and main panels is visible at a time.
        activity.loadingWrapper.setVisibility(View.GONE);
        activity.retryWrapper.setVisibility(View.VISIBLE);
        activity.mainWrapper.setVisibility(View.GONE);
    }

    /**
     * Starts CharonVpnService with the KEY_FAKE_MODE extra set to true. It changes no views and
     * sends no location.
     */
    public static void startFakeMode(MainActivity activity)
    {
        Intent intent = new Intent(activity, CharonVpnService.class);
        intent.putExtra("KEY_FAKE_MODE", true);
        activity.startService(intent);
    }

    // In fake mode only the service is started; otherwise a real connection is prepared.
    public static void startConnection(MainActivity activity)
    {
        // Fake mode is a stored preference. In that mode the service gets only KEY_START_ONLY, the
        // button goes to its connecting look at once, and FakeConnectTask runs 2.5 seconds later
        // on the main handler, with no consent request and no location lookup.
        SharedPreferences prefs = activity.appData.prefs;
        if(prefs.getBoolean("KEY_FAKE_MODE", false))
        {
            Intent intent = new Intent(activity, CharonVpnService.class);
            intent.putExtra("KEY_START_ONLY", true);
            activity.startService(intent);
            activity.showConnectingState();
            activity.handler.postDelayed(new FakeConnectTask(activity), 2500L);
            return;
        }
        // The real path needs a stored user; without one the click does nothing and the button
        // keeps its current listener.
        if(activity.appData.userInfo != null)
            activity.connectVpn();
    }

    /**
     * Shows a ready interstitial before asking the service to disconnect. interstitialHolder must
     * already exist, which loadInterstitialAd in onCreate ensures. If the service has not been
     * bound yet, vpnService is null and nothing is disconnected.
     */
    public static void stopConnection(MainActivity activity)
    {
        if(activity.interstitialHolder.loaded)
            activity.showInterstitialAd();
        if(activity.vpnService != null)
            activity.vpnService.disconnect();
    }

    /**
     * Tries the store app through the market scheme first. If no app handles it, it tries the web
     * store page, and if that also finds no handler it shows a short toast instead of throwing.
     */
    public static void openMarket(MainActivity activity)
    {
        try
        {
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + activity.getPackageName())));
            return;
        }
        catch(ActivityNotFoundException activitynotfoundexception)
        {
            activitynotfoundexception.printStackTrace();
            try
            {
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                return;
            }
            catch(ActivityNotFoundException activitynotfoundexception1)
            {
                Toast.makeText(activity.getApplicationContext(), org.melrera.linkvpn.R.string.can_not_launch_market, Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }

    /**
     * Stores the given value and the current time in the public retry fields, then restarts
     * refreshTask. Removing queued copies before posting keeps at most one pending run, even when
     * updateVipStatus is called on every onResume.
     */
    private void scheduleRefresh(long l)
    {
        retryDelay = l;
        retryStartedAt = System.currentTimeMillis();
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
    }

    /**
     * Completes the Google sign-in that requests 111 and 112 started. The loading dialog from
     * startGoogleSignIn is hidden first. getResult throws ApiException when sign-in failed, which
     * leads to a toast and a header redraw. A null account only redraws the header. With an
     * account and a stored device user, it sends the device credentials, the Google ID token and
     * app details to the googleSignIn endpoint, and GoogleSignInCallback receives the response
     * along with signInVisible.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> task, final boolean signInVisible)
    {
        try
        {
            hideLoading();
            GoogleSignInAccount account = task.getResult(ApiException.class);
            if(account == null)
            {
                updateHeader(appData.userInfo);
                return;
            }
            UserAccount uservo = appData.userInfo;
            // With no stored device user, nothing is sent and the loading dialog stays hidden.
            if(uservo != null)
            {
                // A new loading dialog covers the network round trip; this method does not dismiss
                // it.
                showLoading();
                ApiRequest apirequest = new ApiRequest();
                apirequest.hosts = appData.getGateways();
                apirequest.path = "/api/googleSignIn.json";
                apirequest.addParam("username", uservo.username);
                apirequest.addParam("password", uservo.password);
                apirequest.addParam("idToken", account.getIdToken());
                apirequest.addParam("platform", "a");
                apirequest.addParam("channel", AppInfoUtil.getChannel(this));
                apirequest.addParam("alias", AppInfoUtil.getAlias(this));
                apirequest.addParam("appVersionCode", String.valueOf(VersionUtil.getVersionCode(this)));
                ApiClient.sendAsync(apirequest, new GoogleSignInCallback(this, signInVisible));
            }
        }
        catch(ApiException apiexception)
        {
            Toast.makeText(this, org.melrera.linkvpn.R.string.google_sign_in_fail, Toast.LENGTH_LONG).show();
            updateHeader(appData.userInfo);
        }
    }

    /**
     * Posting through the main-thread handler lets code on any thread, such as network callbacks,
     * raise a toast.
     */
    private void showMessage(String s)
    {
        handler.post(new ToastRunnable(this, s));
    }

    /**
     * Rebuilds the list in the order of the incoming one. An item already held that equals an
     * incoming item is kept as the same object, with id, name, flag, country, host and level copied
     * over, so existing references to it stay current. Items missing from the incoming list are
     * dropped. With held [A, B] and incoming [B', C], the result is [B with B's fields replaced by
     * those of B', C].
     */
    public void mergeLocations(List list)
    {
        ArrayList arraylist = new ArrayList();
        LocationInfo locationitem;
        LocationInfo locationitem1;
        // The for-update clause runs after each body pass and appends the held object when one was
        // found, otherwise the incoming object.
        for(Iterator iterator = list.iterator(); iterator.hasNext(); arraylist.add(locationitem1 != null ? locationitem1 : locationitem))
        {
            locationitem = (LocationInfo)iterator.next();
            locationitem1 = null;
            // indexOf uses LocationInfo equality, the same test getSelectedLocation relies on, to
            // find an already held item.
            int i = locationList.indexOf(locationitem);
            if(i != -1)
                locationitem1 = (LocationInfo)locationList.get(i);
            if(locationitem1 != null)
            {
                locationitem1.id = locationitem.id;
                locationitem1.name = locationitem.name;
                locationitem1.flag = locationitem.flag;
                locationitem1.country = locationitem.country;
                locationitem1.host = locationitem.host;
                locationitem1.level = locationitem.level;
            }
        }

        locationList.clear();
        locationList.addAll(arraylist);
        AppPreferences appconfig = appData;
        List list1 = locationList;
        // Saves only when the merged list is non-empty. An empty server list therefore empties
        // locationList in memory but leaves the last saved KEY_LOCATION_LIST in preferences.
        if(list1.size() > 0)
        {
            SharedPreferences.Editor editor = appconfig.prefs.edit();
            editor.putString("KEY_LOCATION_LIST", LocationInfo.serialize(list1));
            editor.commit();
        }
    }

    public static void startSettingsActivity(MainActivity activity, Intent intent)
    {
        // Any failure to launch the settings screen ends in a toast rather than an exception.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            activity.startActivity(intent);
            return;
        }
        catch(Exception exception)
        {
            Toast.makeText(activity, org.melrera.linkvpn.R.string.battery_save_error, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Reports a completed Play purchase to the server with both credential pairs, the purchase
     * token, the order id and only the first product id of the purchase. A stored user is
     * required, since its fields are read without a null check. PurchaseCallback receives the
     * response together with the purchase.
     */
    public static void applyPayment(MainActivity activity, Purchase purchase)
    {
        UserAccount uservo = activity.appData.userInfo;
        ApiRequest apirequest = new ApiRequest();
        apirequest.hosts = activity.appData.getGateways();
        apirequest.path = "/api/payment/applyGooglePayment.json";
        apirequest.addParam("username", uservo.username);
        apirequest.addParam("password", uservo.password);
        apirequest.addParam("signInUsername", uservo.signInUsername);
        apirequest.addParam("signInPassword", uservo.signInPassword);
        apirequest.addParam("token", purchase.getPurchaseToken());
        apirequest.addParam("productId", purchase.getProducts().get(0));
        apirequest.addParam("orderId", purchase.getOrderId());
        ApiClient.sendAsync(apirequest, new PurchaseCallback(activity, purchase));
    }

    /**
     * Opens the link in whatever app handles it. action is the server's notice type, or null for
     * a text ad; every type opens the link the same way.
     */
    public static void handleLinkClick(MainActivity activity, String s, String action)
    {
        Uri uri = Uri.parse(s);
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        try
        {
            activity.startActivity(intent);
            return;
        }
        catch(ActivityNotFoundException activitynotfoundexception)
        {
            Toast.makeText(activity.getApplicationContext(), org.melrera.linkvpn.R.string.can_not_launch_market, Toast.LENGTH_SHORT).show();
            return;
        }
    }

    /**
     * With no notice on show, the text ad of the last location load (KEY_AD_TITLE) takes the
     * notice bar, and a tap opens KEY_AD_LINK. Only free users get it.
     */
    public final void showNoticeAd()
    {
        // Both text-ad values default to empty strings, so a missing title or link stops the
        // method at the check below. appData.userInfo is read without a null check.
        String title = appData.prefs.getString("KEY_AD_TITLE", "");
        String link = appData.prefs.getString("KEY_AD_LINK", "");
        if(noticeWrapper.getVisibility() == View.VISIBLE || !VersionUtil.isNotEmpty(title) || !VersionUtil.isNotEmpty(link) || appData.userInfo.vipType != 0)
            return;
        noticeText.setText(title);
        noticeWrapper.setVisibility(View.VISIBLE);
        noticeWrapper.setOnClickListener(new ClickHandler(2, this, link));
    }

    static void updateLocations(MainActivity activity, List list)
    {
        activity.mergeLocations(list);
    }

    public static void refreshHeader(MainActivity activity, UserAccount uservo)
    {
        activity.updateHeader(uservo);
    }

    /**
     * Puts up the loading dialog before launching the sign-in screen under request 112.
     * handleSignInResult hides the dialog when the result comes back, with signInVisible set to
     * true.
     */
    public static void startGoogleSignIn(MainActivity activity, boolean reload)
    {
        activity.showLoading();
        activity.startActivityForResult(activity.signInClient.getSignInIntent(), 112);
    }

    /**
     * vipType 0 means free, and both limits then come from AppPreferences. Any other vipType,
     * trial or paid, gets 1500 and 10. For example, vipType 2 gives trafficLimit 1500 and
     * durationLimit 10.
     */
    private void applyVipLimits(UserAccount uservo)
    {
        int i;
        trafficLimit = uservo.vipType != 0 ? 1500 : appData.getFreeTrafficLimit();
        if(uservo.vipType == 0)
            i = appData.getFreeDurationLimit();
        else
            i = 10;
        durationLimit = i;
    }

    /**
     * Reads the user from the AppPreferences singleton, the same object onCreate stores in
     * appData. With flag true the loading panel is shown until the location request completes;
     * with false the main panel appears at once. The flag is passed on to fetchLocations and from
     * there to ConfigHandler. With no stored user nothing happens.
     */
    private void loadUserInfo(boolean flag)
    {
        UserAccount uservo = AppPreferences.getInstance(this).userInfo;
        if(uservo != null)
        {
            updateVipStatus(uservo);
            if(flag)
                showLoadingContent();
            else
                showMainContent();
            fetchLocations(flag);
        }
    }

    /**
     * Static helper for code holding only the activity; the reload always runs with the loading
     * panel shown.
     */
    public static void reloadUserInfo(MainActivity activity, boolean flag)
    {
        activity.loadUserInfo(true);
    }

    /**
     * A null user or one without a completed sign-in gets the sign-in header. Signed-in users see
     * their name and a status line: vipType 0 shows the free label and hides the end date, vipType
     * 2 shows the trial label with the end date, and every other value shows the VIP label with
     * the end date.
     */
    private void updateHeader(UserAccount uservo)
    {
        if(uservo == null || !uservo.isSignInComplete())
        {
            loggedOutWrapper.setVisibility(View.VISIBLE);
            loggedInWrapper.setVisibility(View.GONE);
        } else
        {
            loggedOutWrapper.setVisibility(View.GONE);
            loggedInWrapper.setVisibility(View.VISIBLE);
            if(uservo.vipType == 0)
            {
                usernameText.setText(uservo.signInUsername);
                headerVipStatusText.setText(org.melrera.linkvpn.R.string.vip_status_free);
                headerVipTimeText.setVisibility(View.GONE);
            } else
            if(uservo.vipType == 2)
            {
                usernameText.setText(uservo.signInUsername);
                headerVipStatusText.setText(org.melrera.linkvpn.R.string.vip_status_vip_trial);
                headerVipTimeText.setVisibility(View.VISIBLE);
                headerVipTimeText.setText(uservo.getVipEndDate());
            } else
            {
                usernameText.setText(uservo.signInUsername);
                headerVipStatusText.setText(org.melrera.linkvpn.R.string.vip_status_vip);
                headerVipTimeText.setVisibility(View.VISIBLE);
                headerVipTimeText.setText(uservo.getVipEndDate());
            }
        }
    }

    /**
     * Asks the gateways for the location list using both credential pairs, the login type as a
     * decimal string, and app details. ConfigHandler receives the response with initialLoad, and
     * its result reaches updateLocations and mergeLocations. With no stored user no request is
     * sent.
     */
    private void fetchLocations(final boolean initialLoad)
    {
        UserAccount uservo = appData.userInfo;
        if(uservo == null)
            return;
        ApiRequest apirequest = new ApiRequest();
        apirequest.hosts = appData.getGateways();
        apirequest.path = "/api/location.json";
        apirequest.addParam("username", uservo.username);
        apirequest.addParam("password", uservo.password);
        apirequest.addParam("signInUsername", uservo.signInUsername);
        apirequest.addParam("signInPassword", uservo.signInPassword);
        apirequest.addParam("loginType", "" + uservo.loginType);
        apirequest.addParam("platform", "a");
        apirequest.addParam("channel", AppInfoUtil.getChannel(this));
        apirequest.addParam("alias", AppInfoUtil.getAlias(this));
        apirequest.addParam("appVersionCode", String.valueOf(VersionUtil.getVersionCode(this)));
        ApiClient.sendAsync(apirequest, new ConfigHandler(this, initialLoad));
    }

    /**
     * Applies limits and the header before the status area. Free users get the free labels and any
     * pending refresh is cancelled; trial and paid users get their label, and the refresh is
     * restarted with vipRemainSec. onResume calls this, so each return to the foreground restarts
     * the refresh with the stored remaining seconds.
     */
    private void updateVipStatus(UserAccount uservo)
    {
        applyVipLimits(uservo);
        updateHeader(uservo);
        if(uservo.vipType == 0)
        {
            vipStatusText.setText(org.melrera.linkvpn.R.string.vip_status_free);
            vipTimerText.setText(org.melrera.linkvpn.R.string.vip_timer_free);
            stopRefresh();
        } else
        if(uservo.vipType == 2)
        {
            vipStatusText.setText(org.melrera.linkvpn.R.string.vip_status_vip_trial);
            scheduleRefresh(uservo.vipRemainSec);
        } else
        {
            vipStatusText.setText(org.melrera.linkvpn.R.string.vip_status_vip);
            scheduleRefresh(uservo.vipRemainSec);
        }
    }

    static Activity asActivity(MainActivity activity)
    {
        return activity;
    }

    /**
     * Replaces any showing loading dialog so only one is held in the field. The new one is
     * indeterminate and not cancelable, so it stays until hideLoading is called.
     */
    final void showLoading()
    {
        if(loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
        loadingDialog = ProgressDialog.show(this, getString(org.melrera.linkvpn.R.string.loading), getString(org.melrera.linkvpn.R.string.loading), true, false);
    }

    public final void hideLoading()
    {
        if(loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    /**
     * Used by onStart after the activity comes back from the background. It reveals the action bar
     * and drawer, hides the splash, cancels the pending statusRefresher and shows the checking
     * view in place of the connect panel. ShowCheckingTask and checkingTimeout both run 50 ms
     * later, and splashStartedAt records when the check began. showConnectScreen undoes these view
     * changes and cancels checkingTimeout.
     */
    final void showCheckingScreen()
    {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.show();
        splashView.setVisibility(View.GONE);
        drawer.setVisibility(View.VISIBLE);
        handler.removeCallbacks(statusRefresher);
        checkingView.setVisibility(View.VISIBLE);
        connectWrapper.setVisibility(View.GONE);
        handler.postDelayed(new ShowCheckingTask(this), 50L);
        splashStartedAt = Calendar.getInstance().getTimeInMillis();
        handler.postDelayed(checkingTimeout, 50L);
    }

    /**
     * Registers the completion listener with the activity, so the Tasks API drops it if the
     * activity stops before sign-out finishes.
     */
    public static void signOutGoogle(MainActivity activity)
    {
        activity.signInClient.signOut().addOnCompleteListener(activity, new SignOutCompleteListener(activity));
    }

    final void loadInterstitialAd()
    {
        // An ad that is still loading or already loaded is kept rather than replaced by a new
        // request.
        if(interstitialHolder != null && (interstitialHolder.loading || interstitialHolder.loaded))
            return;
        UserAccount uservo = appData.userInfo;
        // A new holder is created even when interstitials are off or the user is not free. After
        // this call interstitialHolder is never null, and connectVpn and stopConnection read its
        // loaded flag without a null check.
        interstitialHolder = new ConnectAdHolder(this);
        // Connect interstitials are off unless the server enabled KEY_CONNECT_AD, and only free
        // users request one.
        if(appData.prefs.getBoolean("KEY_CONNECT_AD", false) && uservo.vipType == 0)
            interstitialHolder.load();
    }

    /**
     * Shows the loaded interstitial only to free users. For paid users it returns before the try
     * block, so the loaded flag stays set.
     */
    public final void showInterstitialAd()
    {
        if(interstitialHolder == null)
            return;
        if(!interstitialHolder.loaded)
            return;
        UserAccount uservo = appData.userInfo;
        if(uservo.vipType != 0)
            return;
        ConnectAdHolder interstitialadholder = interstitialHolder;
        try
        {
            if(interstitialadholder.ad == null)
                return;
            interstitialadholder.ad.show(this);
        }
        finally
        {
            // Runs even when ad is null and the method returns early, so after any attempt the
            // holder counts as neither loading nor loaded and the next loadInterstitialAd builds a
            // new one.
            interstitialadholder.loading = false;
            interstitialadholder.loaded = false;
        }
    }

    /**
     * Returns true when the app is not exempt from battery optimizations. An exception while
     * asking PowerManager also returns true, so a failed query still leads to the battery prompt.
     */
    private boolean isBatteryRestricted()
    {
        try
        {
            if(Build.VERSION.SDK_INT >= 23)
            {
                PowerManager powermanager = (PowerManager)getSystemService("power");
                return !powermanager.isIgnoringBatteryOptimizations(getPackageName());
            }
            // Battery optimizations exist only from API 23.
            return false;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return true;
    }

    private void stopRefresh()
    {
        handler.removeCallbacks(refreshTask);
    }

    final void showMainContent()
    {
        loadingWrapper.setVisibility(View.GONE);
        retryWrapper.setVisibility(View.GONE);
        mainWrapper.setVisibility(View.VISIBLE);
    }

    private void showLoadingContent()
    {
        loadingWrapper.setVisibility(View.VISIBLE);
        retryWrapper.setVisibility(View.GONE);
        mainWrapper.setVisibility(View.GONE);
    }

    /**
     * Only the first item whose id matches the stored location updates the views. With no match
     * they keep their previous text and flag.
     */
    public final void restoreSelectedLocation()
    {
        // getSelectedLocation returns null only when locationList is empty. The lookup below then
        // uses the stored id itself, not the first-item fallback.
        if(getSelectedLocation() == null)
            return;
        String s = appData.getCurrentLocation();
        Iterator iterator = locationList.iterator();
        while(iterator.hasNext()) 
        {
            LocationInfo locationitem = (LocationInfo)iterator.next();
            if(locationitem.id.equals(s))
            {
                countryText.setText(locationitem.name);
                flagImage.setImageDrawable(FlagIcons.flagDrawable(locationitem.flag));
                return;
            }
        }
    }

    /**
     * First call with no consent: VpnService.prepare returns the system consent intent, which is
     * started under request 103. When that result is OK, onActivityResult calls this method again;
     * prepare then returns null and the flow continues. A throwing prepare means the device cannot
     * host a VPN, which is reported by a toast. A ready interstitial is shown before startVpn.
     */
    final void connectVpn()
    {
        pendingLocation = getSelectedLocation();
        if(pendingLocation == null)
        {
            Toast.makeText(this, org.melrera.linkvpn.R.string.select_location_first, Toast.LENGTH_SHORT).show();
            return;
        }
        try
        {
            Intent intent = VpnService.prepare(this);
            if(intent != null)
            {
                startActivityForResult(intent, 103);
                return;
            }
        }
        catch(Exception exception)
        {
            Toast.makeText(this, org.melrera.linkvpn.R.string.error_vpn_support, Toast.LENGTH_LONG).show();
            return;
        }
        if(interstitialHolder.loaded)
            showInterstitialAd();
        startVpn();
    }

    private void startVpn()
    {
        // The button switches to its loading look before the service starts, so repeated taps find
        // no click listener.
        showConnectingState();
        // CharonVpnService acquires gateways for the selected location and connects.
        Intent intent = new Intent(this, CharonVpnService.class);
        intent.putExtra(CharonVpnService.KEY_LOCATION, pendingLocation);
        startService(intent);
    }

    /**
     * Ends the checking phase: both pending timers are cancelled, the checking view is hidden and
     * the connect panel is shown.
     */
    public static void showConnectScreen(MainActivity activity)
    {
        ActionBar actionBar = activity.getSupportActionBar();
        if(actionBar != null)
            actionBar.show();
        activity.splashView.setVisibility(View.GONE);
        activity.drawer.setVisibility(View.VISIBLE);
        activity.handler.removeCallbacks(activity.statusRefresher);
        activity.handler.removeCallbacks(activity.checkingTimeout);
        activity.checkingView.setVisibility(View.GONE);
        activity.connectWrapper.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the stored location when it is still in the list, otherwise the first listed one.
     * With stored id x and list [a, b] the result is a; with an empty list it is null, and
     * connectVpn then asks the user to pick a location.
     */
    private String getSelectedLocation()
    {
        String s = appData.getCurrentLocation();
        // The probe carries only the id, so the contains check is decided by LocationInfo equality
        // on an item with every other field unset.
        LocationInfo locationitem = new LocationInfo();
        locationitem.id = s;
        if(locationList.contains(locationitem))
            return s;
        if(locationList.size() > 0)
            return ((LocationInfo)locationList.get(0)).id;
        else
            return null;
    }

    /**
     * Requires a bound service, since vpnService is read without a null check. onStart calls it
     * only after its null check. The smart-route label is refreshed first. The state switch sets
     * the button, and any error afterwards overrides that through showErrorState, which also asks
     * the service to disconnect.
     */
    public final void updateVpnState()
    {
        if(appData.isSmartProxyEnabled())
        {
            smartRouteStatusText.setText(org.melrera.linkvpn.R.string.smart_route_on);
            smartRouteStatusText.setTextColor(getResources().getColor(org.melrera.linkvpn.R.color.main_smart_proxy_on));
        } else
        {
            smartRouteStatusText.setText(org.melrera.linkvpn.R.string.smart_route_off);
            smartRouteStatusText.setTextColor(getResources().getColor(org.melrera.linkvpn.R.color.main_smart_proxy_off));
        }
        VpnStateService.State state = vpnService.getState();
        VpnStateService.ErrorState errorstate = vpnService.getErrorState();
        switch(state) {
        case DISABLED:
            showDisabledState();
            break;

        case CONNECTING:
            showConnectingState();
            break;

        case CONNECTED:
            vpnService.isUsingSmartRoute();
            showConnectedState();
            break;

        case DISCONNECTING:
            showDisconnectingState();
            break;

        default:
            break;
        }
        if(errorstate != VpnStateService.ErrorState.NO_ERROR)
        {
            showErrorState();
            // For VIP_EXPIRED the service is asked to clear its expired state after the error view
            // is shown.
            if(errorstate == VpnStateService.ErrorState.VIP_EXPIRED)
            {
                if(vpnService != null)
                    vpnService.clearVipExpiredState();
            } else
            if(errorstate == VpnStateService.ErrorState.GENERIC_ERROR)
            {
                // For a generic error the last recorded error text is checked, and a failure to
                // create the TUN interface gets its own long toast.
                String s = AppInfoUtil.getLastError(this);
                if(s != null && s.contains("failed to build TUN device"))
                    Toast.makeText(this, org.melrera.linkvpn.R.string.tun_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The animating flag keeps repeated connecting or disconnecting updates from restarting the
     * loop from its first frame.
     */
    private void startConnectAnimation()
    {
        if(!animating)
        {
            animating = true;
            connectButton.startAnimation(loadingAnimation);
        }
    }

    private void stopConnectAnimation()
    {
        animating = false;
        connectButton.clearAnimation();
    }

    /**
     * Idle look: the off drawables, the status text in the disconnected colour, no animation, and
     * a tap starts a connection.
     */
    private void showDisabledState()
    {
        statusText.setText(org.melrera.linkvpn.R.string.vpn_idle);
        statusText.setTextColor(disconnectedColor);
        connectButton.setBackgroundResource(org.melrera.linkvpn.R.drawable.main_connect_btn_off);
        connectBgImage.setBackgroundResource(org.melrera.linkvpn.R.drawable.main_connect_bg_off);
        stopConnectAnimation();
        connectButton.setOnClickListener(new ConnectClickListener(this));
    }

    /**
     * Used for both the real connect path and the fake mode path. The loading drawable and the
     * looping animation are shown, and the null listener makes taps do nothing until the state
     * changes.
     */
    final void showConnectingState()
    {
        statusText.setText(org.melrera.linkvpn.R.string.vpn_connecting);
        statusText.setTextColor(disconnectedColor);
        connectButton.setBackgroundResource(org.melrera.linkvpn.R.drawable.main_connect_btn_loading);
        connectBgImage.setBackgroundResource(org.melrera.linkvpn.R.drawable.main_connect_bg_off);
        startConnectAnimation();
        connectButton.setOnClickListener(null);
    }

    /**
     * The only state that shows the on drawables and the connected colour; a tap now disconnects.
     */
    private void showConnectedState()
    {
        statusText.setText(org.melrera.linkvpn.R.string.vpn_connected);
        statusText.setTextColor(connectedColor);
        connectButton.setBackgroundResource(org.melrera.linkvpn.R.drawable.main_connect_btn_on);
        connectBgImage.setBackgroundResource(org.melrera.linkvpn.R.drawable.main_connect_bg_on);
        stopConnectAnimation();
        connectButton.setOnClickListener(new DisconnectClickListener(this));
    }

    /**
     * Same look as connecting apart from the text, and taps are ignored until the service reports
     * the next state.
     */
    private void showDisconnectingState()
    {
        statusText.setText(org.melrera.linkvpn.R.string.vpn_disconnecting);
        statusText.setTextColor(disconnectedColor);
        connectButton.setBackgroundResource(org.melrera.linkvpn.R.drawable.main_connect_btn_loading);
        connectBgImage.setBackgroundResource(org.melrera.linkvpn.R.drawable.main_connect_bg_off);
        startConnectAnimation();
        connectButton.setOnClickListener(null);
    }

    /**
     * Disconnects before redrawing, so an error never leaves a tunnel up behind the error view.
     * The button then offers a retry.
     */
    private void showErrorState()
    {
        if(vpnService != null)
            vpnService.disconnect();
        statusText.setText(org.melrera.linkvpn.R.string.vpn_error);
        statusText.setTextColor(disconnectedColor);
        connectButton.setBackgroundResource(org.melrera.linkvpn.R.drawable.main_connect_btn_off);
        connectBgImage.setBackgroundResource(org.melrera.linkvpn.R.drawable.main_connect_bg_off);
        stopConnectAnimation();
        connectButton.setOnClickListener(new RetryClickListener(this));
    }

    @Override
    public final void onShareRequested()
    {
        showShareDialog();
    }

    @Override
    public final void onRateRequested()
    {
        showRateDialog();
    }

    /**
     * Request codes: 103 is VPN consent; 104 and 105 redraw the title, and 105 also reloads the
     * user; 106 reloads only on OK; 107 restarts the activity on OK; 108 shows a toast; 109
     * rebuilds the options menu so the flag icon follows a new location choice; 110 does nothing;
     * 111 and 112 finish Google sign-in. Any other code, or 107 with a non-OK result, changes
     * nothing.
     */
    @Override
    public void onActivityResult(int i, int j, Intent intent)
    {
        // 103 is the VPN consent request. When consent is refused nothing changes, and the button
        // keeps whatever state it had.
        if(i == 103)
            if(j == RESULT_OK)
            {
                connectVpn();
                return;
            } else
            {
                return;
            }
        if(i == 104)
        {
            updateTitle();
            return;
        }
        if(i == 108)
        {
            Toast.makeText(this, org.melrera.linkvpn.R.string.smart_return_msg, Toast.LENGTH_SHORT).show();
            return;
        }
        if(i == 105)
        {
            updateTitle();
            loadUserInfo(true);
            return;
        }
        if(i == 106)
        {
            if(j == RESULT_OK)
                loadUserInfo(true);
            return;
        }
        // On success the activity restarts itself: finish() drops this instance, so onCreate runs
        // again from scratch.
        if(i == 107)
        {
            if(j == RESULT_OK)
            {
                Intent intent1 = new Intent(this, MainActivity.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent1);
                finish();
                return;
            }
        } else
        {
            if(i == 110)
                return;
            if(i == 109)
            {
                invalidateOptionsMenu();
                return;
            }
            if(i == 111)
                handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(intent), false);
            else
            if(i == 112)
                handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(intent), true);
        }
    }

    /**
     * An open drawer takes the back press and closes with animation; only a closed drawer lets the
     * activity handle it.
     */
    @Override
    public void onBackPressed()
    {
        if(drawer.isDrawerOpen(drawerList))
        {
            drawer.closeDrawer(drawerList, true);
            return;
        } else
        {
            super.onBackPressed();
            return;
        }
    }

    /**
     * Passes the new configuration to the drawer toggle so its home icon stays correct after
     * rotation and other changes.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        drawerToggle.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Marks the first onStart after this creation, which then skips the checking screen.
        createdThisSession = true;
        appData = AppPreferences.getInstance(this);
        UserAccount uservo = appData.userInfo;
        // With no stored user, the device id is handed to AutoRegisterActivity and this instance
        // finishes before any view or service is set up, so onDestroy then finds serviceBound
        // false and skips unbinding.
        if(uservo == null)
        {
            String s = appData.getDeviceId();
            Intent intent = new Intent(this, AutoRegisterActivity.class);
            intent.putExtra("I_USERNAME", s);
            startActivity(intent);
            finish();
            return;
        }
        // Limits are set before the layout is inflated, so they exist even if an early step below
        // throws.
        applyVipLimits(uservo);
        setContentView(org.melrera.linkvpn.R.layout.main_activity);
        drawer = (DrawerLayout)findViewById(org.melrera.linkvpn.R.id.drawerLayout);
        splashView = findViewById(org.melrera.linkvpn.R.id.splashLayout);
        checkingView = findViewById(org.melrera.linkvpn.R.id.checkingLayout);
        ActionBar actionBar = getSupportActionBar();
        // The action bar stays hidden behind the splash until showConnectScreen or
        // showCheckingScreen shows it again.
        if(actionBar != null)
            actionBar.hide();
        // Runs once per install: the allowed-app list is saved and KEY_ALLOW_INIT is set, so later
        // launches skip this step.
        if(!appData.prefs.getBoolean("KEY_ALLOW_INIT", false))
        {
            appData.saveAllowedApps();
            SharedPreferences.Editor editor = appData.prefs.edit();
            editor.putBoolean("KEY_ALLOW_INIT", true);
            editor.commit();
        }
        loadingAnimation = AnimationUtils.loadAnimation(this, org.melrera.linkvpn.R.anim.connect_loading);
        // The animation loops until clearAnimation is called.
        loadingAnimation.setRepeatCount(Animation.INFINITE);
        connectedColor = getResources().getColor(org.melrera.linkvpn.R.color.main_status_on);
        disconnectedColor = getResources().getColor(org.melrera.linkvpn.R.color.main_status_off);
        // The toggle is the drawer's listener and draws the home icon; onPostCreate syncs it, and
        // onOptionsItemSelected passes taps to it first.
        drawerToggle = new MainDrawerToggle(this, this, drawer, org.melrera.linkvpn.R.string.app_name, org.melrera.linkvpn.R.string.app_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawer.setDrawerListener(drawerToggle);
        drawerList = (ListView)findViewById(org.melrera.linkvpn.R.id.left_drawer);
        View view = LayoutInflater.from(this).inflate(org.melrera.linkvpn.R.layout.drawer_header, null);
        // The header icon shows only when the show_drawer_icon resource is exactly the string
        // true.
        if(!"true".equals(getString(org.melrera.linkvpn.R.string.show_drawer_icon)))
            view.findViewById(org.melrera.linkvpn.R.id.header_icon).setVisibility(View.GONE);
        drawerList.addHeaderView(view);
        drawerAdapter = new DrawerAdapter(this);
        drawerAdapter.listener = this;
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new DrawerItemClickListener(this));
        signInButton = (SignInButton)findViewById(org.melrera.linkvpn.R.id.signInBtn);
        signInButton.setOnClickListener(new SignInClickListener(this));
        signOutText = (TextView)findViewById(org.melrera.linkvpn.R.id.signOutTxt);
        signOutText.setOnClickListener(new SignOutClickListener(this));
        loggedOutWrapper = findViewById(org.melrera.linkvpn.R.id.header_login_wrapper);
        loggedInWrapper = findViewById(org.melrera.linkvpn.R.id.header_logout_wrapper);
        usernameText = (TextView)findViewById(org.melrera.linkvpn.R.id.headerUsernameTxt);
        headerVipStatusText = (TextView)findViewById(org.melrera.linkvpn.R.id.headerVipStatusTxt);
        headerVipTimeText = (TextView)findViewById(org.melrera.linkvpn.R.id.headerVipTimeTxt);
        // Asks Google Sign-In for an ID token for the app's server client id, plus the email.
        // handleSignInResult sends that token to the server.
        signInClient = GoogleSignIn.getClient(this, (new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)).requestIdToken(getString(org.melrera.linkvpn.R.string.server_client_id)).requestEmail().build());
        updateHeader(appData.userInfo);
        applyVipLimits(appData.userInfo);
        loadingWrapper = (LinearLayout)findViewById(org.melrera.linkvpn.R.id.loading_wrapper);
        mainWrapper = (LinearLayout)findViewById(org.melrera.linkvpn.R.id.main_wrapper);
        retryWrapper = (LinearLayout)findViewById(org.melrera.linkvpn.R.id.retry_wrapper);
        connectWrapper = findViewById(org.melrera.linkvpn.R.id.connectWrapper);
        flagImage = (ImageView)findViewById(org.melrera.linkvpn.R.id.imgActionFlag);
        countryText = (TextView)findViewById(org.melrera.linkvpn.R.id.textCountry);
        statusText = (TextView)findViewById(org.melrera.linkvpn.R.id.textStatus);
        smartRouteStatusText = (TextView)findViewById(org.melrera.linkvpn.R.id.smartRouteStatus);
        vipStatusText = (TextView)findViewById(org.melrera.linkvpn.R.id.vipStatusTxt);
        vipTimerText = (TextView)findViewById(org.melrera.linkvpn.R.id.vipTimerTxt);
        connectButton = (Button)findViewById(org.melrera.linkvpn.R.id.btnConnect);
        connectBgImage = (ImageView)findViewById(org.melrera.linkvpn.R.id.btnConnectBg);
        selectLocationButton = (LinearLayout)findViewById(org.melrera.linkvpn.R.id.selectLocation);
        selectLocationButton.setOnClickListener(new SelectLocationListener(this));
        purchaseButton = (Button)findViewById(org.melrera.linkvpn.R.id.btnPurchase);
        purchaseButton.setOnClickListener(new PurchaseClickListener(this));
        noticeText = (TextView)findViewById(org.melrera.linkvpn.R.id.txtNotice);
        noticeWrapper = findViewById(org.melrera.linkvpn.R.id.txtNoticeWrapper);
        smartRouteWrapper = findViewById(org.melrera.linkvpn.R.id.smartRouteWrapper);
        smartRouteWrapper.setOnClickListener(new SmartRouteToggleListener(this));
        AppPreferences appconfig = appData;
        // Counts launches that get this far. After this launch the saved value is i, so the first
        // launch stores 1 and the fifth stores 5.
        int i = 1 + appconfig.prefs.getInt("KEY_RUN_COUNT_3", 0);
        SharedPreferences.Editor editor1 = appconfig.prefs.edit();
        editor1.putInt("KEY_RUN_COUNT_3", i);
        editor1.commit();
        // Every fifth launch (up to 60) one of the rate, smart route or share prompts is shown.
        if(i <= 60 && i % 5 == 0)
        {
            // flag makes the prompts exclusive: rate first if the user has not rated, otherwise
            // smart route if the API level is at least 21 and it is off, otherwise share if not
            // yet shared. Launches 5, 10 up to 60 give twelve chances at most.
            boolean flag = false;
            if(!appData.prefs.getBoolean("KEY_RATED_5", false))
            {
                flag = true;
                showRateDialog();
            }
            if(!flag && Build.VERSION.SDK_INT >= 21 && !appData.isSmartProxyEnabled())
            {
                // A smart-route dialog that is already showing is kept; a stale one is dismissed
                // before the new one is built.
                if(smartRouteDialog == null || !smartRouteDialog.isShowing())
                {
                    if(smartRouteDialog != null)
                    {
                        smartRouteDialog.dismiss();
                        smartRouteDialog = null;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(org.melrera.linkvpn.R.string.smart_route).setMessage(org.melrera.linkvpn.R.string.smart_route_message);
                    builder.setPositiveButton(org.melrera.linkvpn.R.string.smart_route_set, new SmartRouteSetListener(this));
                    builder.setNegativeButton(org.melrera.linkvpn.R.string.cancel, new SmartRouteCancelListener(this));
                    smartRouteDialog = builder.show();
                }
                flag = true;
            }
            if(!flag && !appData.prefs.getBoolean("KEY_SHARED", false))
                showShareDialog();
        }
        adWrapper = (ViewGroup)findViewById(org.melrera.linkvpn.R.id.ad_wrapper);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        final NativeAdLoader nativeAdLoader = new NativeAdLoader(this, adWrapper);
        // Native ads default to on and are loaded only for free users. lastLoadedAt records the
        // time of this request.
        if(appData.prefs.getBoolean("KEY_NATIVE_AD", true) && appData.userInfo.vipType == 0)
        {
            nativeAdLoader.lastLoadedAt = System.currentTimeMillis();
            nativeAdLoader.adLoader.loadAd(new AdRequest.Builder().build());
        }
        // Always leaves interstitialHolder non-null, which connectVpn and stopConnection rely on.
        loadInterstitialAd();
        boolean flag1;
        // A user with no stored location sees the loading panel until the first location list
        // arrives; otherwise the main panel appears at once.
        if(appData.getCurrentLocation() == null)
            flag1 = true;
        else
            flag1 = false;
        loadUserInfo(flag1);
        updateTitle();
        checkForUpdate();
        // The maker string is lowercased and matched by substring against five names. A match gets
        // a dialog aimed at that maker's own startup or power screen, unless the user ticked its
        // skip option earlier. Every other device gets the generic battery prompt, and only when
        // optimizations restrict the app.
        String s1 = Build.MANUFACTURER.toLowerCase();
        boolean flag4 = s1.contains("huawei") || s1.contains("xiaomi") || s1.contains("vivo") || s1.contains("oppo") || s1.contains("samsung");
        int i2 = org.melrera.linkvpn.R.string.battery_save_msg;
        if(flag4)
        {
            if(oemAlertDialog != null)
            {
                oemAlertDialog.dismiss();
                oemAlertDialog = null;
            }
            if(!appData.prefs.getBoolean("KEY_HUA_WEI_ALERT_SKIP", false))
            {
                String s2 = Build.MANUFACTURER.toLowerCase();
                String s3 = null;
                String s4 = null;
                if(s2.contains("huawei"))
                {
                    // On this maker, API 26 and above uses a different startup-control screen from
                    // older releases.
                    if(Build.VERSION.SDK_INT >= 26)
                        s4 = "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity";
                    else
                        s4 = "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity";
                    s3 = "com.huawei.systemmanager";
                    i2 = org.melrera.linkvpn.R.string.hua_wei_alert_msg;
                } else
                if(s2.contains("xiaomi"))
                {
                    s3 = "com.miui.powerkeeper";
                    s4 = "com.miui.powerkeeper.ui.HiddenAppsContainerManagementActivity";
                    i2 = org.melrera.linkvpn.R.string.xiaomi_alert_msg;
                } else
                if(s2.contains("vivo"))
                {
                    s3 = "com.iqoo.secure";
                    s4 = "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity";
                    i2 = org.melrera.linkvpn.R.string.vivo_alert_msg;
                } else
                if(s2.contains("oppo"))
                {
                    s3 = "com.coloros.oppoguardelf";
                    s4 = "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity";
                    i2 = org.melrera.linkvpn.R.string.oppo_alert_msg;
                } else
                if(s2.contains("samsung"))
                {
                    s3 = "com.samsung.android.sm_cn";
                    s4 = "com.samsung.android.sm.ui.ram.AutoRunActivity";
                    i2 = org.melrera.linkvpn.R.string.samsung_alert_msg;
                }
                // The explicit component from the matching branch is tried first; without one the
                // intent falls back to the general settings action.
                Intent intent1 = new Intent();
                if(s3 != null)
                    intent1.setClassName(s3, s4);
                else
                    intent1.setAction("android.settings.SETTINGS");
                AppCompatCheckBox checkbox = new AppCompatCheckBox(this);
                checkbox.setText(org.melrera.linkvpn.R.string.battery_alert_dont_show_again);
                // setLeft only moves the checkbox's left edge at layout time; the 50 px padding on
                // the wrapping RelativeLayout gives the visible indent.
                checkbox.setLeft(20);
                checkbox.setOnCheckedChangeListener(new OemAlertSkipListener(this));
                RelativeLayout relativelayout = new RelativeLayout(this);
                relativelayout.setPadding(50, 50, 0, 0);
                relativelayout.addView(checkbox);
                // The message resource is a format string filled with the app name. The dialog is
                // not cancelable, so the go-to-settings button is its only exit.
                oemAlertDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(org.melrera.linkvpn.R.string.hua_wei_alert_title)
                        .setMessage(String.format(getString(i2), getString(org.melrera.linkvpn.R.string.app_name)))
                        .setView(relativelayout)
                        .setPositiveButton(org.melrera.linkvpn.R.string.hua_wei_go_set, new OemSettingsClickListener(this, intent1))
                        .setCancelable(false).show();
            }
        } else
        if(isBatteryRestricted() && !appData.prefs.getBoolean("KEY_BATTERY_SAVE_SKIP", false))
        {
            // The generic battery dialog follows the same pattern: any old instance is dismissed,
            // a do-not-show-again checkbox is added, the dialog is not cancelable and the positive
            // button is its only exit.
            if(batteryDialog != null)
            {
                batteryDialog.dismiss();
                batteryDialog = null;
            }
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setTitle(org.melrera.linkvpn.R.string.battery_save_title);
            builder1.setMessage(org.melrera.linkvpn.R.string.battery_save_msg);
            AppCompatCheckBox checkbox1 = new AppCompatCheckBox(this);
            checkbox1.setText(org.melrera.linkvpn.R.string.battery_save_dont_show_again);
            checkbox1.setLeft(20);
            checkbox1.setOnCheckedChangeListener(new BatterySaveSkipListener(this));
            RelativeLayout relativelayout1 = new RelativeLayout(this);
            relativelayout1.setPadding(50, 50, 0, 0);
            relativelayout1.addView(checkbox1);
            builder1.setView(relativelayout1);
            builder1.setPositiveButton(org.melrera.linkvpn.R.string.battery_save_go, new BatterySaveGoListener(this));
            builder1.setCancelable(false);
            batteryDialog = builder1.show();
        }
        // The state service is started before it is bound, so it keeps running after onDestroy
        // unbinds it. The flag value 1 is Context.BIND_AUTO_CREATE. Both calls use the application
        // context, and onDestroy unbinds through the same context, as unbindService requires.
        Context context = getApplicationContext();
        Intent intent = new Intent(context, VpnStateService.class);
        intent.putExtra(VpnStateService.INIT_SHOW_NOTIFY, true);
        context.startService(intent);
        serviceBound = context.bindService(new Intent(context, VpnStateService.class), serviceConnection, 1);
        // createdAt marks when setup finished, and statusRefresher first runs 150 ms later on the
        // main thread; showConnectScreen and showCheckingScreen cancel it.
        createdAt = Calendar.getInstance().getTimeInMillis();
        handler.postDelayed(statusRefresher, 150L);
        // The billing client is created last and reports its connection changes to
        // MainBillingListener.
        billingManager = new BillingManager(this, connectionStateListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(org.melrera.linkvpn.R.menu.menu_main, menu);
        // The flag item shows the selected location's flag only when the show_menu_icon resource
        // is the string true; otherwise it is hidden.
        boolean flag = "true".equals(getString(org.melrera.linkvpn.R.string.show_menu_icon));
        MenuItem menuitem = menu.findItem(org.melrera.linkvpn.R.id.menu_flag);
        if(menuitem != null)
            if(flag)
            {
                String s = "";
                String s1 = getSelectedLocation();
                if(s1 != null)
                {
                    // The loop does not stop at a match, so if ids repeat the last match's flag
                    // wins, while restoreSelectedLocation uses the first.
                    Iterator iterator = locationList.iterator();
                    while(iterator.hasNext()) 
                    {
                        LocationInfo locationitem = (LocationInfo)iterator.next();
                        if(locationitem.id.equals(s1))
                            s = locationitem.flag;
                    }
                }
                menuitem.setIcon(FlagIcons.flagDrawable(s));
            } else
            {
                menuitem.setVisible(false);
            }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        // Each dialog still showing is dismissed before the window goes away, since a dialog left
        // open on a destroyed activity leaks its window.
        if(shareDialog != null)
        {
            shareDialog.dismiss();
            shareDialog = null;
        }
        if(rateDialog != null)
        {
            rateDialog.dismiss();
            rateDialog = null;
        }
        if(upgradeDialog != null)
        {
            upgradeDialog.dismiss();
            upgradeDialog = null;
        }
        if(smartRouteDialog != null)
        {
            smartRouteDialog.dismiss();
            smartRouteDialog = null;
        }
        if(oemAlertDialog != null)
        {
            oemAlertDialog.dismiss();
            oemAlertDialog = null;
        }
        if(batteryDialog != null)
        {
            batteryDialog.dismiss();
            batteryDialog = null;
        }
        hideLoading();
        super.onDestroy();
        // Unbinding happens whenever onCreate bound the service, whether or not the service object
        // has arrived.
        if(serviceBound)
            getApplicationContext().unbindService(serviceConnection);
    }

    /**
     * The drawer toggle handles the home icon first. The flag item opens LocationActivity under
     * request 109 only when the service is bound and idle; while connected or busy it asks the
     * user to disconnect first. With no bound service the tap does nothing here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        if(drawerToggle.onOptionsItemSelected(menuitem))
            return true;
        if(menuitem.getItemId() == org.melrera.linkvpn.R.id.menu_flag && vpnService != null)
            if(vpnService.getState() == VpnStateService.State.DISABLED)
                startActivityForResult(new Intent(this, LocationActivity.class), 109);
            else
                Toast.makeText(this, org.melrera.linkvpn.R.string.disconnect_first, Toast.LENGTH_SHORT).show();
        return super.onOptionsItemSelected(menuitem);
    }

    @Override
    public void onPause()
    {
        // Stops the VIP refresh while in the background; onResume restarts it through
        // updateVipStatus.
        super.onPause();
        stopRefresh();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // onStart registers the listener again and shows the state it missed.
        if(vpnService != null)
            vpnService.unregisterListener(vpnStateListener);
    }

    @Override
    public void onPostCreate(Bundle bundle)
    {
        super.onPostCreate(bundle);
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reapplies limits, header and status on every return to the foreground, and restarts or
        // stops the refresh task to match.
        updateVipStatus(appData.userInfo);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Skipped on the start that follows onCreate, and shown on every later start.
        if(!createdThisSession)
            showCheckingScreen();
        // Registration is skipped until the service is bound. Once registered, updateVpnState
        // redraws the button for whatever changed while the activity was stopped.
        if(vpnService != null)
        {
            vpnService.registerListener(vpnStateListener);
            updateVpnState();
        }
        restoreSelectedLocation();
        // Cleared here so that only the first start after onCreate counts as fresh.
        createdThisSession = false;
    }

    public DrawerAdapter drawerAdapter;
    public TextView noticeText;
    public View noticeWrapper;
    private Button purchaseButton;
    /**
     * Null until the service connection delivers it. Most callers check it, but updateVpnState
     * does not.
     */
    public VpnStateService vpnService;
    /**
     * The return value of bindService in onCreate; onDestroy unbinds only when it is true.
     */
    private boolean serviceBound;
    private Animation loadingAnimation;
    private int connectedColor;
    private int disconnectedColor;
    private View smartRouteWrapper;
    private ViewGroup adWrapper;
    public BillingManager billingManager;
    View connectWrapper;
    /**
     * Replaced by loadInterstitialAd once the previous ad was shown or never loaded. Its loading
     * and loaded flags decide whether an ad is shown before connecting or disconnecting.
     */
    public ConnectAdHolder interstitialHolder;
    GoogleSignInClient signInClient;
    private SignInButton signInButton;
    private TextView signOutText;
    private View loggedOutWrapper;
    private View loggedInWrapper;
    private TextView usernameText;
    private TextView headerVipStatusText;
    private TextView headerVipTimeText;
    public LinearLayout loadingWrapper;
    public LinearLayout mainWrapper;
    public LinearLayout retryWrapper;
    private LinearLayout selectLocationButton;
    public AppPreferences appData;
    private AlertDialog upgradeDialog;
    private AlertDialog smartRouteDialog;
    /**
     * The runnable that scheduleRefresh posts; stopRefresh and onPause remove it from the handler.
     */
    private Runnable refreshTask;
    /**
     * Set after the upgrade dialog is shown and never cleared, so each activity instance prompts
     * at most once.
     */
    private boolean upgradePrompted;
    AlertDialog batteryDialog;
    private AlertDialog shareDialog;
    private AlertDialog rateDialog;
    private ProgressDialog loadingDialog;
    private ImageView flagImage;
    private TextView countryText;
    private TextView statusText;
    private TextView smartRouteStatusText;
    private ImageView connectBgImage;
    private Button connectButton;
    private TextView vipStatusText;
    public TextView vipTimerText;
    public DrawerLayout drawer;
    public View splashView;
    View checkingView;
    private ActionBarDrawerToggle drawerToggle;
    private ListView drawerList;
    AlertDialog oemAlertDialog;
    /**
     * Final and created in the constructor, so onDestroy unbinds the same connection object that
     * onCreate bound.
     */
    private final ServiceConnection serviceConnection;
    public VpnStateService.VpnStateListener vpnStateListener;
    public Handler handler;
    private MainBillingListener connectionStateListener;
    /**
     * Time in milliseconds at the end of onCreate; the public time fields are for other classes to
     * read.
     */
    public long createdAt;
    /**
     * Time in milliseconds when showCheckingScreen began the checking phase.
     */
    public long splashStartedAt;
    Runnable statusRefresher;
    Runnable checkingTimeout;
    /**
     * The value last given to scheduleRefresh, vipRemainSec from updateVipStatus.
     */
    public long retryDelay;
    /**
     * Time in milliseconds when scheduleRefresh last restarted the refresh task.
     */
    public long retryStartedAt;
    /**
     * True while the connect button's looping animation runs; startConnectAnimation checks it and
     * stopConnectAnimation clears it.
     */
    private boolean animating;
}
