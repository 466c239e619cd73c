/*
 * Runs a VPN service that asks a remote API for gateways at a chosen location, builds a profile
 * for one of them, and hands it to the native charon code on a dedicated worker thread. Connect
 * and disconnect requests come from onStartCommand, from connectivity broadcasts and from
 * updateStatus. Each request ends in setNextProfile, which stores the next profile under the
 * service's own monitor and wakes run(); run() stops any current connection and starts the new
 * one. Fallback tries the remaining ranked gateways, then one relay gateway, before reporting an
 * error. State and errors go to a bound VpnStateService under mServiceLock.
 */
package org.galvovel.core.logic;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.system.OsConstants;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.melrera.linkvpn.R;
import org.galvovel.core.a.ApiClient;
import org.galvovel.core.a.ApiRequest;
import org.galvovel.core.a.ApiResult;
import org.galvovel.core.a.ErrorReporter;
import org.galvovel.core.c.AppFilter;
import org.galvovel.core.c.AppInfo;
import org.galvovel.core.c.AppInfo2;
import org.galvovel.core.c.StringUtils;
import org.galvovel.core.data.VpnProfile;
import org.galvovel.core.logic.imc.ImcState;
import org.galvovel.core.logic.imc.RemediationInstruction;
import org.galvovel.core.model.AppConfig;
import org.galvovel.core.model.GatewayResponse;
import org.galvovel.core.model.GatewayVo;
import org.galvovel.core.model.UserVo;

/**
 * Implements Runnable so that its own run() can serve as the single connection worker thread,
 * which onCreate starts.
 */
public class CharonVpnService extends VpnService implements Runnable {
    /**
     * Created on the thread that constructs the service, so it is used to post toasts, state
     * changes and config writes from background threads.
     */
    Handler handler = new Handler();
    /**
     * Kept apart from handler so that removeCallbacksAndMessages(null) drops pending ReconnectJobs
     * without also dropping queued toasts or config writes.
     */
    Handler reconnectHandler = new Handler();
    private static final String TAG = CharonVpnService.class.getSimpleName();
    public static final String LOG_FILE = "charon.log";
    /**
     * Status codes that updateStatus switches on; any other value is only logged.
     */
    static final int STATE_CHILD_SA_DOWN = 2;
    static final int STATE_CHILD_SA_UP = 1;
    static final int STATE_AUTH_ERROR = 3;
    static final int STATE_PEER_AUTH_ERROR = 4;
    static final int STATE_LOOKUP_ERROR = 5;
    static final int STATE_UNREACHABLE_ERROR = 6;
    static final int STATE_GENERIC_ERROR = 7;
    /**
     * Intent extras read by onStartCommand; the three boolean modes are checked in the order
     * start-only, fake, then connect-or-disconnect.
     */
    public static final String KEY_CONNECT_OR_DISCONNECT = "KEY_CONNECT_OR_DISCONNECT";
    public static final String KEY_FAKE_MODE = "KEY_FAKE_MODE";
    public static final String KEY_START_ONLY = "KEY_START_ONLY";
    public static final String KEY_RECONNECT = "KEY_RECONNECT";
    public static final String KEY_LOCATION = "KEY_LOCATION";
    public static final String KEY_MAKE_FOREGROUND = "KEY_MAKE_FOREGROUND";
    /**
     * Number of ranked gateways that getFastestGateway keeps; for example, with five gateways
     * returned by the API, at most two are tried before the relay fallback.
     */
    private static final int GATEWAY_CONNECT_SIZE = 2;

    static {
        // Below API 18 the three libraries are loaded explicitly before the bridge; on later
        // versions only androidbridge is loaded here.
        if (Build.VERSION.SDK_INT < 18) {
            System.loadLibrary("strongswan");
            System.loadLibrary("charon");
            System.loadLibrary("ipsec");
        }
        System.loadLibrary("androidbridge");
    }

    /**
     * Volatile because run() writes it on the worker thread while the certificate helpers read it.
     */
    private volatile String mCurrentCertificateAlias;
    private VpnProfile mCurrentProfile;
    /**
     * One-slot handoff guarded by the service monitor: setNextProfile fills it and run() takes it,
     * where null means disconnect.
     */
    private VpnProfile mNextProfile;
    /**
     * Tells run() that a request has arrived, so a null next profile (disconnect) can be told
     * apart from no request at all.
     */
    private volatile boolean mProfileUpdated;
    /**
     * Set by onDestroy so that run() returns after it handles the final null profile.
     */
    private volatile boolean mTerminate;
    private String mLogFile;
    private String mAppDir;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so every use is
     * null-checked under mServiceLock, and calls made before binding are dropped.
     */
    VpnStateService mService;
    Thread mConnectionHandler;
    /**
     * True from stopCurrentConnection until the next start in run(); while set,
     * tryFallbackGateway, setErrorDisconnect and the child-SA-down status do nothing.
     */
    volatile boolean mIsDisconnecting;
    Context context;
    final Object mServiceLock = new Object();
    AppConfig config;
    //can not connect to server, disconnect immediately
    boolean finishForError = false;
    /**
     * Together with finishForError, this flag limits error reporting to one report per connect
     * attempt; onStartCommand resets both before each new attempt.
     */
    private boolean errorSend = false;

    /**
     * Ranked gateways that have not been tried yet; obtainOneGatewayToConnect removes them from
     * the front.
     */
    List gatewayToConnectList = new ArrayList<GatewayVo>();
    /**
     * Set once the first relay gateway has been tried, so the relay is used at most once per
     * attempt.
     */
    private boolean useRelay = false;
    List relayGatewayVos = new ArrayList();

    private NetworkManagerReceiver networkManagerReceiver;
    private String currentLocation = null;
    /**
     * Written by configAllowApps each time a tunnel is established, and read through
     * isUsingSmartRoute.
     */
    boolean isSmartRoute = false;

    public CharonVpnService() {
    }

    /**
     * On a usable network, reconnects to the last location if the user is logged in and the tunnel
     * is idle or being torn down; when no usable network is left, it marks the state disabled.
     */
    private class NetworkManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                if (isNetworkAvailable()) { //only reconnect when service's state is disconnected
                    // Only reconnects when no connection is active, i.e. a teardown is in progress
                    // or the state service reports DISABLED, so an active tunnel is not restarted.
                    if (mIsDisconnecting || (mService != null && mService.getState() == VpnStateService.State.DISABLED)){
                        if (config.getUser() != null){
                            String location = config.getLastLocation();
                            if (location != null && location.length() > 0) {
                                acquireVpnAndConnect(location);
                            }
                        }
                    }
                } else {
                    // setError does nothing unless the current attempt already ended in error and
                    // that error has not yet been sent, so in most cases only the DISABLED state
                    // takes effect.
                    setError(VpnStateService.ErrorState.NO_ERROR);
                    setState(VpnStateService.State.DISABLED);
                }
            }
        }

        /**
         * Only Wi-Fi and mobile networks count; any other active network type returns false even
         * when it is connected.
         */
        private boolean isNetworkAvailable() {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            if (activeNetwork != null) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                    return isConnected;
            }
            return false;
        }
    }

    public boolean isUsingSmartRoute() {
        return isSmartRoute;
    }

    /**
     * Static so that other code can find the log path from any Context without a service instance.
     */
    public static String getLogFile(Context context){
        return context.getFilesDir().getAbsolutePath() + File.separator + LOG_FILE;
    }

    @Override
    public void onCreate() {
        context = this;
        config = AppConfig.getInstance(this);
        mLogFile = getLogFile(this);
        mAppDir = getFilesDir().getAbsolutePath();
        // The worker thread starts before binding finishes, so mService may still be null for its
        // first requests and their state updates are dropped.
        mConnectionHandler = new Thread(this);
        mConnectionHandler.start();
        bindService(new Intent(this, VpnStateService.class), mServiceConnection, Context.BIND_AUTO_CREATE);

        //register receiver to detect network changes
        networkManagerReceiver = new NetworkManagerReceiver();
        // The receiver is registered here and unregistered in onDestroy, so network changes
        // trigger reconnects only while the service exists.
        registerReceiver(networkManagerReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Native entry points; run() calls initializeCharon first and initiate only when it returns
     * true, and stopCurrentConnection calls deinitializeCharon.
     */
    public native boolean initializeCharon(BuilderAdapter builder, String logfile,
                                           String appdir, boolean byod);
    public native void deinitializeCharon();
    public native void initiate(String settings);


    @Override
    public void onDestroy() {
        // mTerminate must be set before the null profile is posted, so that run() sees it after
        // stopping the connection and returns, which lets join() finish.
        mTerminate = true;
        setNextProfile(null);
        try {
            // Blocks the calling thread until the worker has stopped charon and exited.
            mConnectionHandler.join();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        if (networkManagerReceiver != null){
            unregisterReceiver(networkManagerReceiver);
        }

        if (mService != null) {
            unbindService(mServiceConnection);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.getBooleanExtra(KEY_START_ONLY, false)) {
                // only start up the VPN service
                return START_NOT_STICKY;
            } else if (intent.getBooleanExtra(KEY_FAKE_MODE, false)) {
                // enable fake mode
                setState(VpnStateService.State.CONNECTED);
                return START_NOT_STICKY;
            } else if (intent.getBooleanExtra(KEY_CONNECT_OR_DISCONNECT, false)) {//check and reject unlogin situation
                // When the toggle arrives while connected, it only disconnects; otherwise it falls
                // through to the connect path, but only if a user is logged in.
                if (mService != null && mService.getState() == VpnStateService.State.CONNECTED){
                    Toast.makeText(this, R.string.vpn_disconnect_msg, Toast.LENGTH_SHORT).show();
                    setNextProfile(null); //disconnect when user perform toggle connect button
                    return START_NOT_STICKY;
                }

                if (config.getUser() == null){
                    Toast.makeText(this, R.string.login_require_msg, Toast.LENGTH_SHORT).show();
                    return START_NOT_STICKY;
                } else {
                    Toast.makeText(this, R.string.vpn_connect_msg, Toast.LENGTH_SHORT).show();
                }
            }

            // Drops any pending ReconnectJob so that a stale reconnect cannot override this newer
            // request.
            reconnectHandler.removeCallbacksAndMessages(null);

            String location = intent.getStringExtra(KEY_LOCATION);
            boolean isReconnect = intent.getBooleanExtra(KEY_RECONNECT, false);
            // Resets the per-attempt error gates so that the new attempt can report its own
            // failure once.
            finishForError = false;
            errorSend = false;

            // Re-arms the relay fallback; the relay list is filled again from the next acquire
            // response.
            useRelay = false;
            relayGatewayVos = new ArrayList();

            if (isReconnect) {
                reconnect();
            } else if (location != null && location.length() > 0) {
                acquireVpnAndConnect(location);
            } else {
                // With no reconnect flag and no location, the request is treated as a disconnect.
                setNextProfile(null);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Connect job posted by reconnect(); it runs on the next looper turn, after the null profile
     * has already been handed to the worker.
     */
    private class ReconnectJob implements Runnable {
        String location;

        public ReconnectJob(String location){
            this.location = location;
        }

        public void run() {
            acquireVpnAndConnect(location);
        }
    }

    /**
     * Reconnects to the saved location. If a connection is not disabled, it first requests a
     * disconnect and then posts the connect job; otherwise it connects at once. Nothing happens
     * when no location is saved.
     */
    private void reconnect() {
        String location = config.getLastLocation();

        if (location != null && location.length() > 0) {
            if (mService != null && mService.getState() != VpnStateService.State.DISABLED) {
                setNextProfile(null);
                reconnectHandler.removeCallbacksAndMessages(null);
                reconnectHandler.post(new ReconnectJob(location));
            } else {
                acquireVpnAndConnect(location);
            }
        }
    }

    /**
     * Posts CONNECTING, then calls the acquire API on a new thread with the user's credentials and
     * device details. On success it stores geo data, ranks the gateways and queues one for
     * connection or falls back; on failure or exception it ends the attempt with an error. Without
     * a logged-in user it returns before any state change.
     */
    final void acquireVpnAndConnect(final String loc){
        this.currentLocation = loc;
        // Clears gateways left over from a previous attempt so that fallback only walks this
        // response's list.
        gatewayToConnectList = new ArrayList();

        if (config.getUser() == null){
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                setState(VpnStateService.State.CONNECTING);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    UserVo userVo = config.getUser();
                    ApiRequest req = new ApiRequest();
                    req.baseUrl = config.getApiBaseUrl();
                    req.path = "/api/acquire.json";
                    req.addParam("username", userVo.username);
                    req.addParam("password", userVo.password);
                    req.addParam("signInUsername", userVo.signInUsername);
                    req.addParam("signInPassword", userVo.signInPassword);
                    req.addParam("loginType", "" + userVo.loginType);
                    req.addParam("platform", "a");
                    req.addParam("location", loc);
                    req.addParam("alias", AppInfo2.getAlias(context));
                    req.addParam("channel", AppInfo2.getChannel(context));
                    req.addParam("appVersionCode", "" + AppInfo.getVersionCode(context));
                    req.addParam("deviceId", AppInfo.getDeviceId(context));
                    req.addParam("imsi", AppInfo.getImsi(context));
                    req.addParam("package", AppInfo2.getPackageName(context));

                    // ApiClient.execute is called on this background thread rather than the main
                    // thread; its result is handled here, and UI work is posted to handler.
                    final ApiResult result = ApiClient.execute(req);
                    if (result.isSuccess()){
                        GatewayResponse gatewayResponse = (GatewayResponse) result.data;
                        saveGeo(gatewayResponse.country, gatewayResponse.region);

                        String msg = result.message;
                        // A null message is treated as empty, so a toast appears only for a
                        // non-empty server message.
                        final String showMsg = (msg == null || msg.length() == 0) ? "" : msg;
                        if (showMsg.length() > 0){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, result.getMessage(), Toast.LENGTH_LONG).show();
                                };
                            });
                        }

                        List<GatewayVo> gatewayVoList = ((GatewayResponse) result.data).gateways;
                        relayGatewayVos = ((GatewayResponse) result.data).relayGateways;

                        // Fails only when both lists are empty; with, say, zero gateways and one
                        // relay, the ranked list is empty, obtainOneGatewayToConnect returns null,
                        // and tryFallbackGateway moves straight to the relay.
                        if (gatewayVoList.size() == 0 && relayGatewayVos.size() == 0){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, R.string.try_another, Toast.LENGTH_SHORT).show();

                                    // finishForError and a cleared mIsDisconnecting must both be
                                    // in place before setErrorDisconnect, because that method
                                    // checks both.
                                    finishForError = true;
                                    mIsDisconnecting = false;
                                    setErrorDisconnect(VpnStateService.ErrorState.ACQUIRE_FAIL);
                                }
                            });
                        } else {
                            // Ranks the gateways and keeps at most GATEWAY_CONNECT_SIZE of them;
                            // the first is used now and the rest are kept for fallback.
                            gatewayToConnectList = getFastestGateway(gatewayVoList);

                            GatewayVo gatewayVo = obtainOneGatewayToConnect();
                            if (gatewayVo != null){
                                prepareProfileAndConnect(gatewayVo);
                            } else { //else retry
                                tryFallbackGateway(VpnStateService.ErrorState.ACQUIRE_FAIL);
                                // Returning here skips saveApiGateway, so API servers are saved
                                // only when a gateway came from the ranked list.
                                return;
                            }

                            //save api gateways
                            List<String> apiGateways = req.apiGateways;
                            saveApiGateway(gatewayVoList, apiGateways);
                        }

                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Posted to the main thread so that the toast and the state
                                // changes happen on the looper thread.
                                if (result.getMessage().length() > 0){
                                    Toast.makeText(context, result.getMessage(), Toast.LENGTH_LONG).show();
                                }

                                mIsDisconnecting = false;
                                finishForError = true;

                                // A result code of -11 is reported as VIP_EXPIRED; every other
                                // failed result is reported as ACQUIRE_FAIL.
                                if (result.code == -11){
                                    setErrorDisconnect(VpnStateService.ErrorState.VIP_EXPIRED);
                                } else {
                                    setErrorDisconnect(VpnStateService.ErrorState.ACQUIRE_FAIL);
                                }
                            }
                        });
                    }
                } catch (Exception e){
                    // Any exception while building or sending the request or reading the response
                    // ends the attempt with GENERIC_ERROR and a network error toast.
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mIsDisconnecting = false;
                            finishForError = true;
                            setErrorDisconnect(VpnStateService.ErrorState.GENERIC_ERROR);
                            Toast.makeText(context, R.string.network_error_message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Merges the API servers returned with the request and each gateway's own API address into a
     * set, so duplicates collapse, then stores them on the main thread.
     */
    final void saveApiGateway(final List gatewayVoList, final List<String> apiGateways) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                //save api gateways
                Set<String> apis = new HashSet<String>();
                apis.addAll(apiGateways);

                for (int i = 0; i < gatewayVoList.size(); i++) {
                    GatewayVo gateway = (GatewayVo) gatewayVoList.get(i);
                    apis.add(gateway.getApi());
                }

                config.setApiServers(apis);
            }
        });
    }

    /**
     * Posted to handler so that the config write happens on the main thread rather than the API
     * thread.
     */
    final void saveGeo(final String country, final String region) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                config.setGeo(country, region);
            }
        });
    }

    /**
     * Reports an error only if the attempt has ended in error, nothing has been sent yet, and no
     * intentional disconnect is in progress. If mService is unbound, errorSend stays false and a
     * later call may still report.
     */
    final void setErrorDisconnect(final VpnStateService.ErrorState err){
        if (!finishForError) return;
        if (errorSend) return;

        synchronized (mServiceLock){
            if (mService != null && !mIsDisconnecting){
                mService.setError(err);

                errorSend = true;
                ErrorReporter.report(this, handler, AppConfig.getInstance(this), getCurrentGateway(), 1, ErrorReporter.buildMessage(err, this));
            }
        }
    }

    /**
     * Returns an empty string when no profile is active, for example after stopCurrentConnection
     * has cleared it.
     */
    private String getCurrentGateway(){
        String server = "";
        if (mCurrentProfile != null){
            server = mCurrentProfile.getGateway();
        }
        return server;
    }

    /**
     * Same gating as setErrorDisconnect except for the mIsDisconnecting check, so it also reports
     * while a teardown is in progress; errorSend is set before the report.
     */
    private void setError(VpnStateService.ErrorState err){
        if (!finishForError) return;
        if (errorSend) return;

        synchronized (mServiceLock) {
            if (mService != null) {
                errorSend = true;
                mService.setError(err);

                ErrorReporter.report(this, handler, AppConfig.getInstance(this), getCurrentGateway(), 1, ErrorReporter.buildMessage(err, this));
            }
        }
    }

    /**
     * Forwards the IMC state only while the state service is bound.
     */
    private void setImcState(final ImcState state) {
        synchronized (mServiceLock) {
            if (mService != null) {
                mService.setImcState(state);
            }
        }
    }

    /**
     * Uses the same monitor that run() waits on, and notifyAll wakes it. If a second call comes
     * before the worker reads the slot, it overwrites the first, so only the latest request is
     * acted on.
     */
    private void setNextProfile(VpnProfile profile) {
        synchronized (CharonVpnService.this) {
            mNextProfile = profile;
            mProfileUpdated = true;
            CharonVpnService.this.notifyAll();
        }
    }

    /**
     * Besides updating the state service, a CONNECTED state also sends a success report for the
     * current gateway.
     */
    final void setState(final VpnStateService.State state) {
        synchronized (mServiceLock) {
            if (mService != null) {
                mService.setState(state, this);

                if (state == VpnStateService.State.CONNECTED){
                    ErrorReporter.report(this, handler, AppConfig.getInstance(this), getCurrentGateway(), 0, 0);
                }
            }
        }
    }

    /**
     * Sets per-app routing on the builder. Below Lollipop it does nothing. Without smart route,
     * the filtered packages are kept out of the tunnel; with it, only the allowed apps not in the
     * filter, plus a fixed set of system packages, go through the tunnel. The two branches never
     * mix, because a VpnService.Builder rejects allowed and disallowed apps together.
     */
    final void configAllowApps(VpnService.Builder builder) {
        // Synchronizes on the service monitor, which run() and BuilderAdapter.establish also hold.
        synchronized (this){
            isSmartRoute = false;
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP){
                return;
            }

            // without smart route, only keep the filtered apps out of the tunnel
            if (!config.isSmartRouteEnabled()){
                for (String ip : (Set<String>) AppFilter.getExcludedPackages()) {
                    try {
                        // Packages that are not installed are skipped silently so the remaining
                        // entries are still applied.
                        builder.addDisallowedApplication(ip);
                    } catch (PackageManager.NameNotFoundException e) { }
                }
                return;
            }

            isSmartRoute = true;
            Set ips = AppFilter.getExcludedPackages(); //filter apps

            //add allowed apps
            for (String app : (Set<String>) config.allowedApps) {
                if (!ips.contains(app)){
                    try {
                        builder.addAllowedApplication(app);
                    } catch (PackageManager.NameNotFoundException e) {}
                }
            }

            //add system apps for some exception cases
            try {
                builder.addAllowedApplication("android");
            } catch (Exception e) {}
            try {
                builder.addAllowedApplication("com.google.android.gsf.login");
            } catch (Exception e) {}
            try {
                builder.addAllowedApplication("com.google.android.gsf");
            } catch (Exception e) {}
            try {
                builder.addAllowedApplication("com.google.android.gms");
            } catch (Exception e) {}
            try {
                builder.addAllowedApplication("com.android.providers.downloads");
            } catch (Exception e) {}
            try {
                builder.addAllowedApplication("com.android.providers.downloads.ui");
            } catch (Exception e) {}
        }
    }

    /**
     * Removes and returns the head of the list under the service monitor; it returns null once
     * every ranked gateway has been used.
     */
    final GatewayVo obtainOneGatewayToConnect() {
        synchronized (this) {
            if (gatewayToConnectList.size() > 0) {
                GatewayVo vo = (GatewayVo) gatewayToConnectList.remove(0);
                return vo;
            } else {
                return null;
            }
        }
    }

    /**
     * Wraps each gateway with a speed of 0 on a pool of up to 15 threads, waits on the latch until
     * every task has finished, sorts by speed from high to low and keeps the first
     * GATEWAY_CONNECT_SIZE. Tasks add in completion order, so among equal speeds the order follows
     * completion rather than input order.
     */
    final List getFastestGateway(List gatewayVoList) {
        final List result = Collections.synchronizedList(new ArrayList());
        // The latch starts at the list size and each task counts down in a finally block, so
        // await() returns even if a task throws; an empty list gives a zero count and no wait.
        final CountDownLatch latch = new CountDownLatch(gatewayVoList.size());
        ExecutorService pool = Executors.newFixedThreadPool(15);
        for (int i = 0; i < gatewayVoList.size(); i++) {
            final GatewayVo gatewayVo = (GatewayVo) gatewayVoList.get(i);
            pool.execute(new Runnable() {
                public void run() {
                    try {
                        result.add(new GatewaySpeed(gatewayVo, 0));
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }

        try {
            latch.await();  //blocking until threads all complete their work
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Shutdown comes after await, so no task is still queued when the pool is shut down.
        pool.shutdown();

        Collections.sort(result);

        List res = new ArrayList();
        // The loop visits every entry but only adds while fewer than GATEWAY_CONNECT_SIZE are
        // kept; for example, four sorted entries yield the first two.
        for (Iterator iter = result.iterator(); iter.hasNext();) {
            GatewaySpeed gs = (GatewaySpeed) iter.next();
            if (res.size() < GATEWAY_CONNECT_SIZE) {
                res.add(gs.gatewayVo);
            }
        }
        return res;
    }

    /**
     * compareTo is reversed so that higher speeds sort first; for example, speeds 10 and 5 compare
     * as -1, which places 10 ahead.
     */
    private class GatewaySpeed implements Comparable {
        GatewayVo gatewayVo;
        long speed;

        GatewaySpeed(GatewayVo gatewayVo, long speed) {
            this.gatewayVo = gatewayVo;
            this.speed = speed;
        }

        public int compareTo(Object o) {
            GatewaySpeed gs = (GatewaySpeed) o;
            if (speed > gs.speed) {
                return -1;
            } else if (speed == gs.speed) {
                return 0;
            } else {
                return 1;
            }
        }
    }


    /**
     * Reads the stream to its end and returns bits per second; for example, 2500 bytes in 20 ms
     * gives 2500 * 8 * 1000 / 20 = 1,000,000. It returns 0 on any exception.
     */
    private long getGatewaySpeed(InputStream in) {
        long speed;
        try {
            long now = Calendar.getInstance().getTimeInMillis();
            long downloadSize = 0;
            byte[] buffer = new byte[1024 * 2];

            int r = 0;
            while ((r = in.read(buffer)) != -1) {
                downloadSize += r;
            }
            in.close();
            long end = Calendar.getInstance().getTimeInMillis();
            long singal = end - now;
            // Zero elapsed milliseconds returns 0 instead of dividing by zero.
            if (singal == 0) {
                return 0;
            }
            speed = (long) (downloadSize * 8.0 * 1000.0 / (double) singal);
            return speed;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Fallback order: the next ranked gateway, then the first relay gateway once, then a final
     * error. Nothing happens during an intentional disconnect.
     */
    final void tryFallbackGateway(final VpnStateService.ErrorState err) {
        if (mIsDisconnecting) return;

        GatewayVo gatewayVo = obtainOneGatewayToConnect();
        if (gatewayVo != null){
            prepareProfileAndConnect(gatewayVo);
        } else{
            //fall back to the first relay gateway once
            if (!useRelay && relayGatewayVos.size() > 0){
                // The failure of the direct gateways is reported before the switch, because the
                // relay's own failure is reported separately.
                ErrorReporter.report(this, handler, config, getCurrentGateway(), 1, ErrorReporter.buildMessage(err, this));
                useRelay = true;
                prepareProfileAndConnect((GatewayVo) relayGatewayVos.get(0));
            } else { //finally stop
                // Sets the gate first so that setErrorDisconnect will actually send the error.
                finishForError = true;
                setErrorDisconnect(err);
            }
        }
    }

    /**
     * Builds a profile from the gateway and the logged-in user. A null gateway or a missing user
     * yields a null profile, which the worker treats as a disconnect. Sign-in credentials replace
     * the regular ones only when both sign-in fields are non-empty.
     */
    final void prepareProfileAndConnect(GatewayVo gateway){
        UserVo user = config.getUser();

        VpnProfile profile = null;
        if (gateway != null && user != null){
            profile = new VpnProfile();
            profile.setName(getResources().getString(R.string.app_name));
            profile.setGateway(gateway.ip);

            boolean isEnterpriseUser = StringUtils.isNotEmpty(user.signInUsername) && StringUtils.isNotEmpty(user.signInPassword);
            profile.setUsername(isEnterpriseUser ? user.signInUsername : user.username);
            profile.setPassword(isEnterpriseUser ? user.signInPassword : user.password);
            // The gateway's cert string is stored as the certificate alias; the certificate
            // helpers later parse this value as X.509 data.
            profile.setCertificateAlias(gateway.cert);
            profile.setPort(gateway.port);
        }

        setNextProfile(profile);
    }

    private void showConnectedMsg(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, R.string.vpn_connected_msg, Toast.LENGTH_SHORT).show();
            };
        });
    }

    /**
     * Informs the state service of the new profile; it is skipped while the service is unbound.
     */
    private void startConnection(VpnProfile profile) {
        synchronized (mServiceLock) {
            if (mService != null) {
                mService.startConnection(profile);
            }
        }
    }

    /**
     * Runs only when a profile is active. DISCONNECTING and mIsDisconnecting are set before
     * deinitializeCharon, so status callbacks raised during teardown, such as child SA down or
     * errors, start neither a fallback nor a new disconnect.
     */
    private void stopCurrentConnection() {
        synchronized (this) {
            if (mCurrentProfile != null) {
                setState(VpnStateService.State.DISCONNECTING);
                mIsDisconnecting = true;
                SimpleFetcher.disable();
                deinitializeCharon();
                Log.i(TAG, "charon stopped");
                mCurrentProfile = null;
            }
        }
    }

    /**
     * Worker loop. It waits for a request, stops any current connection, and then either starts
     * charon with the next profile or reports DISABLED. The monitor is held for all of this except
     * while waiting, so setNextProfile callers block until the pass is done.
     */
    public void run() {
        VpnProfile profile = null;
        while (true) {
            synchronized (CharonVpnService.this) {
                try {
                    while (!mProfileUpdated) {
                        CharonVpnService.this.wait();
                    }

                    // Clears the flag before doing any work, so a request that arrives afterwards
                    // triggers another pass of the loop.
                    mProfileUpdated = false;
                    stopCurrentConnection();
                    profile = mNextProfile;
                    if (profile != null) {
                        mCurrentProfile = mNextProfile;
                        mNextProfile = null;
                        mCurrentCertificateAlias = mCurrentProfile
                                .getCertificateAlias();
                        startConnection(mCurrentProfile);

                        SettingsWriter writer;
                        // Clearing the flag re-enables fallback and error reporting for the new
                        // connection before any native status can arrive.
                        mIsDisconnecting = false;
                        SimpleFetcher.enable();
                        if (initializeCharon(new BuilderAdapter(mCurrentProfile.getName()), mLogFile,
                                mAppDir, false)) {
                            Log.i(TAG, "charon started");

                            writer = new SettingsWriter();
                            writer.setValue("global.language", Locale.getDefault()
                                    .getLanguage());
                            // The MTU passed to charon is fixed at 1280 and does not depend on the
                            // network.
                            writer.setValue("global.mtu", 1280);
                            writer.setValue("connection.type", mCurrentProfile
                                    .getVpnType().getIdentifier());
                            writer.setValue("connection.server",
                                    mCurrentProfile.getGateway());
                            writer.setValue("connection.port", mCurrentProfile.getPort());
                            writer.setValue("connection.username",
                                    mCurrentProfile.getUsername());
                            writer.setValue("connection.password",
                                    mCurrentProfile.getPassword());
                            initiate(writer.serialize());
                        } else {
                            Log.e(TAG, "failed to start charon");

                            // Sets the gate so that setError reports GENERIC_ERROR, then clears
                            // the profile so the next stop does not deinitialize charon again.
                            finishForError = true;
                            setError(VpnStateService.ErrorState.GENERIC_ERROR);
                            setState(VpnStateService.State.DISABLED);
                            mCurrentProfile = null;
                        }
                    } else {
                        setState(VpnStateService.State.DISABLED);
                        // The loop exits only here, on a null profile after onDestroy has set
                        // mTerminate; other null profiles just report DISABLED.
                        if (mTerminate) {
                            return;
                        }
                    }
                } catch (InterruptedException ex) {
                    stopCurrentConnection();
                    setState(VpnStateService.State.DISABLED);
                }
            }
        }
    }

    /**
     * mService is assigned and cleared under mServiceLock, which every reader also takes.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (mServiceLock) {
                mService = ((VpnStateService.LocalBinder) service).getService();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (mServiceLock) {
                mService = null;
            }
        }
    };

    /**
     * Wraps one VpnService.Builder for a single connection; run() passes a new instance to
     * initializeCharon each time it starts charon.
     */
    class BuilderAdapter {
        private String mName;
        private Builder mNewBuilder;
        private String mSession;
        private boolean mAddedAllowedRoutes;

        public BuilderAdapter(String name) {
            mName = name;
            mNewBuilder = new Builder();
        }

        public void setSession(String session) {
            mSession = session;
            mNewBuilder.setSession(mSession);
        }

        public void addAddress(String address, int prefixLength) {
            mNewBuilder.addAddress(address, prefixLength);
        }

        public void addRoute(String address, int prefixLength) {
            // Once addAllowedRoutes has added any route, later addRoute calls are ignored, so the
            // explicit list wins over routes added after it; routes added before it stay in place.
            if (mAddedAllowedRoutes) {
                return;
            }
            mNewBuilder.addRoute(address, prefixLength);
        }

        public void addDnsServer(String address) {
            mNewBuilder.addDnsServer(address);
        }

        public void setMtu(int mtu) {
            // The MTU is applied only on API 21 and above; older versions ignore it.
            if (Build.VERSION.SDK_INT >= 21) {
                mNewBuilder.setMtu(mtu);
            }
        }

        /**
         * Applies the per-app rules, establishes the interface and detaches its descriptor, so
         * ownership of the fd passes to the caller. Builder.establish returns null when the app is
         * not prepared, and the resulting NullPointerException becomes -1.
         */
        public int establish() {
            synchronized (CharonVpnService.this) {
                configAllowApps(mNewBuilder); //use allowed apps
                try {
                    int fd = mNewBuilder.establish().detachFd();
                    setState(VpnStateService.State.CONNECTED);
                    return fd;
                } catch (NullPointerException ex) {
                    // catch NPE thrown inside Builder.establish()
                    ex.printStackTrace();
                    return -1;
                }
            }
        }

        public boolean addAllowedApplication(String packageName) {
            try {
                mNewBuilder.addAllowedApplication(packageName);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /**
         * getMethod throws NoSuchMethodException when allowFamily is missing, so the caller gets
         * an exception instead of true.
         */
        public boolean hasIPv6() throws Exception {
            // throws if the platform has no allowFamily()
            Builder.class.getMethod("allowFamily", Integer.TYPE);
            mNewBuilder.allowFamily(OsConstants.AF_INET6);
            return true;
        }

        public void addAllowedRoutes(String routes) {
            if (routes != null && !"".equals(routes)) {
                String[] stringArray = routes.split(";");
                for (String str : stringArray) {
                    String[] strs = str.split("/");
                    if (strs != null && strs.length == 2) {
                        try {
                            // Add route to full range of ip scope if ip is "0.0.0.0"
                            if ("0.0.0.0".equals(strs[0]) && Build.VERSION.SDK_INT >= 21){
                                mNewBuilder.addRoute("0.0.0.0", 1);
                                mNewBuilder.addRoute("128.0.0.0", 1);
                            } else {
                                mNewBuilder.addRoute(strs[0], Integer.parseInt(strs[1]));
                            }
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            // A bad address or a prefix that is not a number skips only that
                            // entry, and the flag stays unset for it.
                            continue;
                        } catch (Exception e) {
                            e.printStackTrace();
                            continue;
                        }

                        // Set only after a route was added, so a string whose entries are all
                        // invalid leaves addRoute working.
                        mAddedAllowedRoutes = true;
                    }
                }
            }
        }
    }

    /**
     * Maps status codes to actions: child SA up reports CONNECTED and shows a toast; child SA down
     * disconnects unless a teardown is in progress; each error code tries the next gateway with
     * the matching error state.
     */
    public void updateStatus(int status){
        switch (status) {
            case STATE_CHILD_SA_UP:
                setState(VpnStateService.State.CONNECTED);
                showConnectedMsg();
                break;
            case STATE_CHILD_SA_DOWN:
                if (mIsDisconnecting) {
                    break;
                }
                // Handing over a null profile lets the worker stop charon and report DISABLED.
                setNextProfile(null); //stop connection
                break;
            case STATE_AUTH_ERROR:
                tryFallbackGateway(VpnStateService.ErrorState.AUTH_FAILED);
                break;
            case STATE_PEER_AUTH_ERROR:
                tryFallbackGateway(VpnStateService.ErrorState.PEER_AUTH_FAILED);
                break;
            case STATE_LOOKUP_ERROR:
                tryFallbackGateway(VpnStateService.ErrorState.LOOKUP_FAILED);
                break;
            case STATE_UNREACHABLE_ERROR:
                tryFallbackGateway(VpnStateService.ErrorState.UNREACHABLE);
                break;
            case STATE_GENERIC_ERROR:
                tryFallbackGateway(VpnStateService.ErrorState.GENERIC_ERROR);
                break;
            default:
                Log.e(TAG, "Unknown status code received");
                break;
        }
    }

    /**
     * Values that ImcState.fromValue does not map (a null result) are ignored.
     */
    public void updateImcState(int state) {
        ImcState imcState = ImcState.fromValue(state);
        if (imcState != null) {
            setImcState(imcState);
        }
    }

    /**
     * Parses the XML and forwards each instruction, taking the lock once per instruction so the
     * state service can unbind between them.
     */
    public void addRemediationInstruction(String xml) {
        for (RemediationInstruction instr : (List<RemediationInstruction>) RemediationInstruction.fromXml(xml)) {
            synchronized (mServiceLock) {
                if (mService != null) {
                    mService.addRemediationInstruction(instr);
                }
            }
        }
    }

    /**
     * When the system revokes the VPN, the connection is torn down through the same null-profile
     * path as a user disconnect.
     */
    @Override
    public void onRevoke() {
        setNextProfile(null);
    }

    private PrivateKey getUserKey() throws KeyChainException, InterruptedException
    {
        // Requests a private key from KeyChain with a null alias; it declares KeyChainException
        // and InterruptedException and passes them to its caller.
        return KeyChain.getPrivateKey(getApplicationContext(), null);
    }

    /**
     * Parses the bytes of mCurrentCertificateAlias, in the platform default charset, as one X.509
     * certificate and returns its encoding as a one-element array. Any failure, including a null
     * alias, returns null.
     */
    private byte[][] getUserCertificate()
    {
        ArrayList<byte[]> certs = new ArrayList<byte[]>();
        CertificateFactory factory;
        try {
            factory = CertificateFactory.getInstance("X.509");

            InputStream in = new ByteArrayInputStream(mCurrentCertificateAlias.getBytes());
            Certificate cert = factory.generateCertificate(in);
            in.close();
            certs.add(cert.getEncoded());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return certs.toArray(new byte[certs.size()][]);
    }

    /**
     * Same parsing as getUserCertificate: the value from mCurrentCertificateAlias becomes the only
     * entry in the returned array, or null on failure.
     */
    private byte[][] getTrustedCertificates()
    {
        ArrayList<byte[]> certs = new ArrayList<byte[]>();
        CertificateFactory factory;
        try {
            factory = CertificateFactory.getInstance("X.509");

            InputStream in = new ByteArrayInputStream(mCurrentCertificateAlias.getBytes());
            Certificate cert = factory.generateCertificate(in);
            in.close();
            certs.add(cert.getEncoded());
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }


        return certs.toArray(new byte[certs.size()][]);
    }

    /**
     * Builds a device description in the form "model - brand/product/manufacturer".
     */
    private static String getDeviceString()
    {
        return android.os.Build.MODEL + " - "
                + android.os.Build.BRAND + "/"
                + android.os.Build.PRODUCT + "/"
                + android.os.Build.MANUFACTURER;
    }

    private static String getAndroidVersion()
    {
        String osVersion = "Android "
                + android.os.Build.VERSION.RELEASE + " - "
                + android.os.Build.DISPLAY;

        // The security patch level is appended only on API 23 (M) and above, where the field
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            osVersion += "/" + Build.VERSION.SECURITY_PATCH;
        }

        return osVersion;
    }

}
