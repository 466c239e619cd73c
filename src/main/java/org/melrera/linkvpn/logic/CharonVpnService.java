/*
 * Runs the app's VPN tunnel. A start command asks the API for gateways at a chosen location,
 * probes and ranks them, turns the first usable one into a VpnProfile and hands it to a background
 * loop. That loop stops the old tunnel and starts the new one through the native charon library, a
 * TcpConnection or an Hy2Connection, according to the gateway type. Other threads never connect
 * directly; they post the next profile through setNextProfile, and a null profile means
 * disconnect. State and errors go to a bound VpnStateService whose reference may be null until
 * binding completes. After a tunnel error, tryFallbackGateway takes the next entry from
 * gatewayToConnectList, so that ordered list is shared by the acquire thread and later failure
 * callbacks.
 */
package org.melrera.linkvpn.logic;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.util.Log;
import android.widget.Toast;

import cmd.Cmd;
import cmd.LoggerBridge;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.melrera.linkvpn.R;
import org.melrera.linkvpn.activity.MainActivity;
import org.melrera.linkvpn.data.VpnProfile;
import org.melrera.linkvpn.logic.imc.ImcState;
import org.melrera.linkvpn.logic.imc.RemediationInstruction;

import unnamed.UserAccount;
import unnamed.ResponseException;
import unnamed.AppPreferences;
import unnamed.BypassApps;
import unnamed.PrefsUtils;
import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.VersionUtil;
import unnamed.StatusRunnable;
import unnamed.TaskRunnable;
import unnamed.ErrorCodes;
import unnamed.GatewayVo;
import unnamed.ApiClient;
import unnamed.AcquireData;
import unnamed.AppInfoUtil;

/**
 * Implements Runnable so the service itself is the body of mConnectionHandler, the worker that
 * applies profile changes one at a time.
 */
public class CharonVpnService extends VpnService implements Runnable
{
    private static final String     TAG             = CharonVpnService.class.getSimpleName();
    /**
     * Package names kept out of the tunnel in full-tunnel mode unless GMS or self proxying is
     * enabled; configAllowApps ignores the exception thrown for any of them that isn't installed.
     */
    public static final String[]    GMS_PROCESS     ={"com.google.android.gms","com.google.android.gms.ads","com.android.sdksandbox","com.google.android.gms.persistent","com.google.android.gms.ui","com.google.android.gsf"
                                                    , "com.android.vending", "com.google.android.adservices", "com.google.android.adservices.api","com.android.adservices.api","com.android.adservices", "com.google.android.webview","com.android.webview"};
    public static final String      LOG_FILE        = "charon.log";
    /**
     * Set by the static initializer once the native library loads. While it is false,
     * obtainOneGatewayToConnect skips gateway types 0 and 1, so TCP and Hy2 gateways can still be
     * used.
     */
    public static boolean           STRONGSWAN_JNI_LOADED   = false;
    static
    {
        try
        {
            // Any Throwable, including UnsatisfiedLinkError, is caught so that loading this class
            // never fails here; the flag simply stays false.
            System.loadLibrary("androidbridge");
            STRONGSWAN_JNI_LOADED = true;
        }catch(Throwable throwable)
        {
            throwable.printStackTrace();
        }
    }

    private static final int GATEWAY_CONNECT_SIZE_HY2                        = 2;
    private static final int GATEWAY_CONNECT_SIZE_HY2_BACK                   = 1;
    private static final int GATEWAY_CONNECT_SIZE_MAIN                       = 2;
    private static final int GATEWAY_CONNECT_SIZE_RELAY                      = 1;
    private static final int GATEWAY_CONNECT_SIZE_TCP                        = 2;
    private static final int GATEWAY_CONNECT_SIZE_TCP_BACK                   = 1;

    /**
     * Codes passed to updateStatus: 1 marks the tunnel up, 2 marks it down, and 3 to 8 are errors
     * that each map to an ErrorState and lead to tryFallbackGateway.
     */
    static final int STATE_CHILD_SA_UP                                       = 1;
    static final int STATE_CHILD_SA_DOWN                                     = 2;
    static final int STATE_AUTH_ERROR                                        = 3;
    static final int STATE_PEER_AUTH_ERROR                                   = 4;
    static final int STATE_LOOKUP_ERROR                                      = 5;
    static final int STATE_UNREACHABLE_ERROR                                 = 6;
    static final int STATE_CERTIFICATE_UNAVAILABLE                           = 7;
    static final int STATE_GENERIC_ERROR                                     = 8;

    /**
     * Intent extra keys that onStartCommand reads to choose between bringing the service up only,
     * faking a connection, toggling, reconnecting, connecting to a location or disconnecting.
     */
    public static final String KEY_START_ONLY                                = "KEY_START_ONLY";
    public static final String KEY_LOCATION                                  = "KEY_LOCATION";
    public static final String KEY_CONNECT_OR_DISCONNECT                     = "KEY_CONNECT_OR_DISCONNECT";
    public static final String KEY_FAKE_MODE                                 = "KEY_FAKE_MODE";
    public static final String KEY_RECONNECT                                 = "KEY_RECONNECT";
    public static final String KEY_DISCONNECT_FROM_USER                      = "KEY_DISCONNECT_FROM_USER";
    public static final String KEY_MAKE_FOREGROUND                           = "KEY_MAKE_FOREGROUND";

    /**
     * Handlers built without a Looper bind to the thread that constructs the service, which for a
     * Service is the main thread, so worker threads post toasts, state changes and preference
     * writes through them. Keeping three separate handlers lets removeCallbacksAndMessages on one
     * of them leave the jobs queued on the others in place.
     */
    private             Handler handler                                      = new Handler();
    private             Handler disconnectHandler                            = new Handler();
    private             Handler reconnectHandler                             = new Handler();
    private             AppPreferences config;
    private             FirebaseAnalytics mFirebaseAnalytics;

    private Context             context;
    private VpnStateService     mService;
    /**
     * Guards mService, which the binding callbacks set and clear on the main thread while worker
     * and connection threads read it.
     */
    private final Object        mServiceLock = new Object();
    /**
     * Created in onCreate but started only from onServiceConnected, so run() can report states as
     * soon as it begins.
     */
    private Thread              mConnectionHandler;
    /**
     * mNextProfile and mProfileUpdated form a one-slot mailbox guarded by this object's monitor.
     * setNextProfile fills it and run() empties it. A newer request replaces one that hasn't been
     * consumed yet, so only the latest request takes effect.
     */
    private VpnProfile          mNextProfile;
    private volatile boolean    mProfileUpdated;
    private VpnProfile          mCurrentProfile;
    private volatile String     mCurrentCertificateAlias;
    /**
     * True from the start of stopCurrentConnection until run() starts the next profile, or until
     * an acquire failure resets it. While it is true, tunnel-down and error callbacks are ignored,
     * so a deliberate teardown isn't treated as a failure.
     */
    private volatile boolean    mIsDisconnecting;
    /**
     * Set only by onDestroy; after run() handles a null profile, this flag makes it return instead
     * of waiting for another request.
     */
    private volatile boolean    mTerminate;
    private String              mLogFile;
    private String              mAppDir;

    /**
     * Ordered candidates from the last acquire. Each connect attempt removes the head, so
     * fallbacks consume the list, and only acquireVpnAndConnect builds a new one.
     */
    private List<GatewayVo>     gatewayToConnectList                    = new ArrayList<>();
    /**
     * Set when a fallback gateway is used, which makes initUdpConnection lower the MTU from 1360
     * to 1000. Each start command resets it to false.
     */
    private boolean             alreadyUseRelay                         = false;
    private String              currentLocation                         = null;
    /**
     * Set by configAllowApps when the per-app allow list is used instead of the bypass list.
     */
    private boolean             isSmartRoute                            = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            synchronized (mServiceLock)
            {
                mService = ((VpnStateService.LocalBinder) binder).getService();
            }
            // The loop thread starts only after mService is set, so the states that run() reports
            // from its first iteration reach the state service.
            mConnectionHandler.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            synchronized (mServiceLock)
            {
                mService = null;
            }
        }
    };

    /**
     * Taken from KEY_DISCONNECT_FROM_USER on every start command. It decides whether
     * stopCurrentConnection reports DISCONNECTING_SHOW_REPORT or plain DISCONNECTING.
     */
    private boolean             disconnectFromUser                      = false;


    /**
     * Sets up what every later command relies on: preferences, the log path, the run-loop thread
     * (created but not started), the binding to the state service, and the connectivity and
     * screen-on receiver.
     */
    @Override
    public void onCreate()
    {
        context = this;
        config = AppPreferences.getInstance(this);
        mLogFile = getLogFile(this);
        mAppDir = getFilesDir().getAbsolutePath();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mConnectionHandler = new Thread(this);
        // BIND_AUTO_CREATE creates the state service if needed. Connection requests are only acted
        // on after this binding connects, because that is when the loop thread starts.
        bindService(new Intent(this, VpnStateService.class), mServiceConnection, Context.BIND_AUTO_CREATE);

        broadcastReceiver = new SuperBroadcastReceiver();
        IntentFilter intentFilter     = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(broadcastReceiver, intentFilter);

        // The Go-side callback and logger are registered only when the Hy2 native library loaded;
        // otherwise goVpnServiceCB stays null.
        if (Hy2Connection.HY2_JNI_LOADED)
        {
            goVpnServiceCB = new GoVpnServiceCB(this);
            Cmd.registerVpnServiceCB(goVpnServiceCB);
            Cmd.setLogger(bridge);
        }
    }

    @Override
    public void onDestroy()
    {
        // mTerminate is set before the null profile is posted, so run() stops the tunnel, reports
        // DISABLED and returns. join then waits up to 3 seconds for that to finish.
        mTerminate = true;
        setNextProfile(null);
        try
        {
            mConnectionHandler.join(3000);
        }catch(InterruptedException ex)
        {
            ex.printStackTrace();
        }
        if(broadcastReceiver != null)
        {
            unregisterReceiver(broadcastReceiver);
        }

        // Unbinds only while the binding is connected; once onServiceDisconnected has cleared
        // mService, the unbind is skipped.
        if(mService != null)
        {
            unbindService(mServiceConnection);
        }
    }

    /**
     * Each start intent is one request, checked in this priority order: start-only, fake mode,
     * toggle, then reconnect, location or disconnect. START_NOT_STICKY on every path means the
     * system won't restart the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            if (intent.getBooleanExtra(KEY_START_ONLY, false))
            {
                return START_NOT_STICKY;
            }
            // Reports CONNECTED to the state service without building any tunnel.
            if(intent.getBooleanExtra(KEY_FAKE_MODE, false))
            {
                setState(VpnStateService.State.CONNECTED);
                return START_NOT_STICKY;
            }
            // Toggle: if a tunnel is connected, posting a null profile disconnects it. Otherwise a
            // logged-in user falls through to the location handling below, and a request without a
            // user stops here.
            if(intent.getBooleanExtra(KEY_CONNECT_OR_DISCONNECT, false))
            {
                VpnStateService service = mService;
                if (service != null && service.getState() == VpnStateService.State.CONNECTED)
                {
                    Toast.makeText(this, R.string.vpn_disconnect_msg, Toast.LENGTH_SHORT).show();
                    setNextProfile(null);
                    return START_NOT_STICKY;
                }
                if (config.userInfo == null)
                {
                    Toast.makeText(this, R.string.login_require_msg, Toast.LENGTH_SHORT).show();
                    return START_NOT_STICKY;
                } else
                {
                    Toast.makeText(this, R.string.vpn_connect_msg, Toast.LENGTH_SHORT).show();
                }
            }

            // Drops any pending ReconnectJob so that an earlier reconnect can't fire after this
            // newer command.
            reconnectHandler.removeCallbacksAndMessages(null);

            String      location                        = intent.getStringExtra(KEY_LOCATION);
            boolean     reconnect                       = intent.getBooleanExtra(KEY_RECONNECT, false);
            disconnectFromUser                          = intent.getBooleanExtra(KEY_DISCONNECT_FROM_USER, false);

            alreadyUseRelay = false;

            // A reconnect request wins over KEY_LOCATION. With neither, including an empty
            // location string, the command is treated as a disconnect.
            if (reconnect)
            {
                reconnect();
            } else if (location != null && location.length() > 0)
            {
                acquireVpnAndConnect(location);
            } else
            {
                setNextProfile(null);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Reports CONNECTING on the main thread, then sends the acquire request on a new thread. The
     * gateways it returns are probed, ordered into gatewayToConnectList, and the first usable one
     * goes to prepareProfileAndConnect. Every failure ends in setErrorDisconnect or setError.
     */
    private void acquireVpnAndConnect(String location)
    {
        currentLocation     = location;
        // A fresh list replaces the old one, so later fallbacks draw only on gateways from this
        // acquire.
        gatewayToConnectList= new ArrayList<>();
        UserAccount acc     = config.userInfo;
        // Without a logged-in account no request is sent and the reported state is left as it was.
        if (acc == null)
        {
            return;
        }

        // Cancels any time-limit disconnect still pending from the previous session.
        disconnectHandler.removeCallbacksAndMessages(null);
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                setState(VpnStateService.State.CONNECTING);
            }
        });

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    UserAccount acc         = config.userInfo;

                    ApiRequest  apiRequest  = new ApiRequest();
                    // The request can try several API hosts. Hosts that fail are collected in
                    // apiRequest.failedHosts, which saveApiGateway later moves to the end of the
                    // stored list.
                    apiRequest.hosts        = config.getGateways();
                    apiRequest.path         = "/api/acquire.json";

                    String uName = acc.username;
                    apiRequest.addParam("username", uName);
                    apiRequest.addParam("password", acc.password);
                    apiRequest.addParam("signInUsername", acc.signInUsername);
                    apiRequest.addParam("signInPassword", acc.signInPassword);
                    apiRequest.addParam("loginType", acc.loginType + "");
                    apiRequest.addParam("platform", "a");
                    apiRequest.addParam("location", location);
                    apiRequest.addParam("alias", AppInfoUtil.getAlias(context));
                    apiRequest.addParam("channel", AppInfoUtil.getChannel(context));
                    apiRequest.addParam("appVersionCode", VersionUtil.getVersionCode(context) + "");
                    apiRequest.addParam("deviceId", AppPreferences.getInstance(context).getDeviceId());
                    apiRequest.addParam("imsi", AppPreferences.getInstance(context).getDeviceId());
                    // If getPackageName throws, the package parameter is sent empty instead of
                    // aborting the request.
                    String packageName;
                    try
                    {
                        packageName = context.getPackageName();
                    }catch(Exception ex)
                    {
                        ex.printStackTrace();
                        packageName = "";
                    }
                    apiRequest.addParam("package", packageName);
                    apiRequest.addParam("sign", AppInfoUtil.getSign(context));
                    apiRequest.addParam("localGeo", AppInfoUtil.getLocalGeo(context));
                    // s1 and s2 come from native methods. If the native library didn't load, the
                    // call throws UnsatisfiedLinkError, which is caught, and the request is sent
                    // without them.
                    try
                    {
                        apiRequest.addParam("s1", getS1(uName));
                        apiRequest.addParam("s2", getS2(uName));
                    }catch(Throwable throwable)
                    {
                        throwable.printStackTrace();
                    }
                    apiRequest.addParam("tcp", "true");
                    apiRequest.addParam("hy2", "true");
                    apiRequest.addParam("tcpOnly", config.prefs.getBoolean("KEY_TCP_MODE_ENABLE", false) + "");
                    // configVersion sends back the last KEY_CONFIG_VERSION saved below, or 0
                    // before any has been saved.
                    apiRequest.addParam("configVersion", config.prefs.getInt("KEY_CONFIG_VERSION", 0) + "");

                    // A null signature or any exception from send becomes ResponseException, which
                    // the outer catch reports as ACQUIRE_FAIL.
                    String  hash            = ApiClient.sign(apiRequest);
                    if (hash == null)
                    {
                        throw new ResponseException();
                    }
                    ApiResponse result;
                    try
                    {
                        result              = ApiClient.send(apiRequest, hash);
                    }catch(Exception ex)
                    {
                        throw new ResponseException();
                    }


                    // Server-side failures are handled on the main thread: status -11 maps to
                    // VIP_EXPIRED, -15 to PURCHASE_REQUIRED without sending an error status, and
                    // anything else to ACQUIRE_FAIL. mIsDisconnecting is cleared first because
                    // setErrorDisconnect ignores errors while it is true.
                    if(!result.isSuccess())
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(result.getMessage().length() > 0)
                                {
                                    Toast.makeText(context, result.getMessage(), Toast.LENGTH_LONG).show();
                                }
                                mIsDisconnecting    = false;
                                if (result.status == -11)
                                {
                                    setErrorDisconnect(VpnStateService.ErrorState.VIP_EXPIRED, true);
                                } else if (result.status == -15)
                                {
                                    setErrorDisconnect(VpnStateService.ErrorState.PURCHASE_REQUIRED, false);
                                } else
                                {
                                    setErrorDisconnect(VpnStateService.ErrorState.ACQUIRE_FAIL, true);
                                }
                            }
                        });
                        return;
                    }

                    AcquireData data            = (AcquireData)result.data;
                    UserAccount user            = data.user;
                    // The returned user, geo and IP are written to preferences on the main thread.
                    saveGeo(user, data.geo, data.userIp);

                    // The stored templates are overwritten only when the response carries a config
                    // version, so responses without one leave the previous templates in place.
                    if (data.configVersion != null)
                    {
                        SharedPreferences.Editor editor = config.prefs.edit();
                        editor.putInt("KEY_CONFIG_VERSION", data.configVersion);
                        editor.apply();

                        SharedPreferences.Editor hy2Editor = config.prefs.edit();
                        hy2Editor.putString("KEY_CONFIG_HY2_TEMPLATE", data.hy2Template);
                        hy2Editor.apply();

                        SharedPreferences.Editor tunEditor = config.prefs.edit();
                        tunEditor.putString("KEY_CONFIG_TUN_TEMPLATE", data.tunTemplate);
                        tunEditor.apply();
                    }
                    if(result.getMessage().length() > 0)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(context, result.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    List<GatewayVo> mainGateways    = data.mainGateways;
                    List<GatewayVo> relayGateways   = data.relayGateways;
                    List<GatewayVo> tcpGateways     = data.tcpGateways;
                    List<GatewayVo> tcpBackGateways = data.tcpBackGateways;

                    List<GatewayVo> hy2Gateways     = data.hy2Gateways;
                    List<GatewayVo> hy2BackGateways = data.hy2BackGateways;

                    // With every gateway list empty there is nothing to probe, so the user is
                    // asked to try another location.
                    if (mainGateways.isEmpty() && relayGateways.isEmpty() && tcpGateways.isEmpty() && tcpBackGateways.isEmpty() && hy2Gateways.isEmpty() && hy2BackGateways.isEmpty())
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(context, R.string.try_another, Toast.LENGTH_SHORT).show();
                                mIsDisconnecting    = false;
                                setErrorDisconnect(VpnStateService.ErrorState.ACQUIRE_FAIL, true);
                            }
                        });
                        return;
                    }

                    GatewayVo gatewayVo;

                    // Blocks this worker thread until every gateway has been probed.
                    // KEY_SEND_SPEED_STAT decides whether the probe results are also reported.
                    List<GatewayVo>[] gwOrderList   = getFastestGateway(mainGateways, relayGateways,
                            tcpGateways, tcpBackGateways, hy2Gateways, hy2BackGateways, config.prefs.getBoolean("KEY_SEND_SPEED_STAT", false));

                    // Groups are joined in ascending order of their first gateway's order field.
                    // For example, main with order 2 and hy2 with order 1 puts the hy2 gateways
                    // first.
                    gatewayToConnectList.clear();
                    gatewayToConnectList.addAll(orderGatewayByOrderField(gwOrderList));

                    // Pops candidates until it finds one whose transport can run on this device;
                    // skipped entries are gone for good.
                    gatewayVo                       = obtainOneGatewayToConnect();

                    if (gatewayVo != null)
                    {
                        prepareProfileAndConnect(gatewayVo);
                        // The full main list from the response, not just the probed subset, is
                        // offered as future API hosts.
                        saveApiGateway(mainGateways, apiRequest.failedHosts);
                    } else
                    {
                        // Unlike setErrorDisconnect, setError doesn't check mIsDisconnecting, and
                        // it queues a status report whenever the state service is bound.
                        setError(VpnStateService.ErrorState.ACQUIRE_FAIL);
                    }
                }catch(Exception ex)
                {
                    // Any exception thrown while building, sending or processing the request ends
                    // as ACQUIRE_FAIL on the main thread.
                    ex.printStackTrace();
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mIsDisconnecting    = false;
                            setErrorDisconnect(VpnStateService.ErrorState.ACQUIRE_FAIL, true);
                        }
                    });
                }
            }
        }).start();
    }

    public boolean isUsingSmartRoute()
    {
        return isSmartRoute;
    }

    /**
     * Sets which apps the tunnel carries, just before establish. Without smart proxy, every app is
     * tunnelled except BypassApps and, unless GMS proxying is on, the GMS_PROCESS packages, the
     * android package and this app. With smart proxy, only allowed apps that aren't bypassed are
     * tunnelled, plus a few system packages when GMS proxying is on. The two branches never mix
     * allowed and disallowed calls, which the Builder rejects. The method is synchronized on the
     * service, the monitor that run() and setNextProfile also use.
     */
    private synchronized void configAllowApps(Builder builder)
    {
        isSmartRoute = false;
        boolean useGMS      = config.prefs.getBoolean("KEY_PROXY_GMS_ENABLE", false);
        // KEY_PROXY_SELF also forces GMS proxying on.
        if (config.prefs.getBoolean("KEY_PROXY_SELF", false))
        {
            useGMS      = true;
        }
        if (!config.isSmartProxyEnabled())
        {
            for(String pkg : (Set<String>) BypassApps.packages)
            {
                try
                {
                    // Disallowing a package that isn't installed throws NameNotFoundException. It
                    // is ignored so that one missing app doesn't stop the rest from being applied.
                    builder.addDisallowedApplication(pkg);
                }catch(PackageManager.NameNotFoundException ex){}
            }
            if (!useGMS)
            {
                for (String gmsProcess : GMS_PROCESS)
                {
                    try
                    {
                        builder.addDisallowedApplication(gmsProcess);
                    }catch(Exception ex){}
                }

                try
                {
                    builder.addDisallowedApplication("android");
                }catch(Exception ex){}

                // In this mode the app's own traffic stays outside the tunnel.
                try{
                    builder.addDisallowedApplication(getPackageName());
                }catch(Exception ex){}
            }

        } else
        {
            // With allow-list calls, only the listed apps use the VPN. If no call succeeds, for
            // example because allowedApps is empty, the Builder routes all apps through it.
            isSmartRoute    = true;
            Set<String> bypassApps = BypassApps.packages;
            for(String pkg : (Set<String>) config.allowedApps)
            {
                if(!bypassApps.contains(pkg))
                {
                    try
                    {
                        builder.addAllowedApplication(pkg);
                    }catch(PackageManager.NameNotFoundException ex){}
                }
            }

            if (useGMS)
            {
                try
                {
                    builder.addAllowedApplication("com.google.android.gms");
                }catch(Exception ex){}
                try
                {
                    builder.addAllowedApplication("android");
                }catch(Exception ex){}
                try{
                    builder.addAllowedApplication("com.google.android.gsf");
                }catch(Exception ex){}
                try
                {
                    builder.addAllowedApplication("com.android.providers.downloads");
                }catch(Exception ex){}
                try
                {
                    builder.addAllowedApplication("com.android.providers.downloads.ui");
                }catch(Exception ex){}
            }
        }
    }

    /**
     * Posted by disconnectDelay when the account has a time limit. It disconnects only if the
     * tunnel is still CONNECTED when it fires.
     */
    public class DisconnectJob implements Runnable
    {
        private DisconnectJob()
        {
        }

        @Override
        public void run()
        {
            if (mService != null && mService.getState() == VpnStateService.State.CONNECTED)
            {
                Toast.makeText(context, R.string.vpn_disconnect_msg, Toast.LENGTH_SHORT).show();
                setNextProfile(null);
            }
        }
    }

    /**
     * Polls the state service every 300 ms until it reports DISABLED, then acquires again for the
     * saved location. After the first check and 20 retries, about 6 seconds, it stops rescheduling
     * and gives up without a message.
     */
    public class ReconnectJob implements Runnable
    {
        private int     count;
        private String  location;

        public ReconnectJob(String location)
        {
            this.location   = location;
            count           = 0;
        }

        @Override
        public void run()
        {
            if (mService.getState() == VpnStateService.State.DISABLED)
            {
                acquireVpnAndConnect(location);
            } else
            {
                if(count < 20)
                {
                    reconnectHandler.postDelayed(this, 300);
                    count++;
                }
            }
        }
    }

    /**
     * At most one time-limit disconnect is pending at a time, so each new CONNECTED restarts the
     * countdown.
     */
    private void disconnectDelay(long delayInMillis)
    {
        disconnectHandler.removeCallbacksAndMessages(null);
        disconnectHandler.postDelayed(new DisconnectJob(), delayInMillis);
    }

    /**
     * Uses the location saved in preferences, not the one in the intent. If a tunnel exists, it is
     * torn down first, and ReconnectJob waits for DISABLED before acquiring, so the new attempt
     * begins only after run() has fully stopped the old one.
     */
    private void reconnect()
    {
        String location     = config.getCurrentLocation();
        // Without a saved location, a reconnect request does nothing.
        if (location != null && location.length() > 0)
        {
            if(mService == null || mService.getState() == VpnStateService.State.DISABLED)
            {
                acquireVpnAndConnect(location);
            } else
            {
                setNextProfile(null);
                reconnectHandler.removeCallbacksAndMessages(null);
                reconnectHandler.post(new ReconnectJob(location));
            }
        }
    }

    private void saveGeo(final UserAccount userVo, final String geo, final String userIp)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                config.saveUser(userVo);
                PrefsUtils.putString(config.prefs, "KEY_GEO", geo);
                PrefsUtils.putString(config.prefs, "KEY_USER_IP", userIp);
            }
        });
    }

    /**
     * Merges the main gateways into the stored API host list and moves failed hosts to the back,
     * on the main thread. Gateways with a null type or type 2 are skipped. New hosts are inserted
     * at the front one at a time, so they end up reversed: stored [a,b] with new [x,y] becomes
     * [y,x,a,b], then the list is cut to 5 entries.
     */
    private void saveApiGateway(final List<GatewayVo> gatewayVos, final List<String> errorGateways)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                List<String> mainGateways   = new ArrayList<>();
                for(GatewayVo gwVo : gatewayVos)
                {
                    if (gwVo.gwType != null && gwVo.gwType != 2)
                    {
                        mainGateways.add(gwVo.hostname);
                    }
                }
                // Both steps below run only when at least one eligible main gateway was returned.
                if(!mainGateways.isEmpty())
                {
                    AppPreferences prefs            = config;
                    // On the apptest channel new hosts aren't added, but the failed-host
                    // reordering below still runs.
                    if (!"apptest".equals(AppInfoUtil.getChannel(prefs.context)))
                    {
                        List<String> apiGateways        = prefs.getApiGateways();

                        for(String hostname : mainGateways)
                        {
                            if(!apiGateways.contains(hostname))
                            {
                                apiGateways.add(0, hostname);
                            }
                        }

                        if(apiGateways.size() > 5)
                        {
                            apiGateways = apiGateways.subList(0, 5);
                        }

                        String gatewaysString   = AppPreferences.join(apiGateways);
                        PrefsUtils.putString(prefs.prefs, "KEY_API_GATEWAY", gatewaysString);
                    }

                    // Move failed API gateways to the end of the stored list
                    if (!errorGateways.isEmpty())
                    {
                        AppPreferences errorPrefs       = config;
                        // Reads back the list just saved, so both steps take effect. For example,
                        // stored [a,b,c] with failed [b] becomes [a,c,b], and a failed host that
                        // wasn't stored at all is appended as well.
                        List<String>   temp             = errorPrefs.getApiGateways();
                        List<String>   apiGateways      = new ArrayList<>();
                        for(String hostname : temp)
                        {
                            if(!errorGateways.contains(hostname))
                            {
                                apiGateways.add(hostname);
                            }
                        }

                        for (String hostname : errorGateways)
                        {
                            if (!apiGateways.contains(hostname))
                            {
                                apiGateways.add(hostname);
                            }
                        }

                        String gatewaysString   = AppPreferences.join(apiGateways);
                        PrefsUtils.putString(errorPrefs.prefs, "KEY_API_GATEWAY", gatewaysString);
                    }
                }
            }
        });
    }

    /**
     * The system calls this when VPN permission is revoked. The event is logged and the tunnel is
     * stopped through the normal null-profile path.
     */
    @Override
    public void onRevoke()
    {
        mFirebaseAnalytics.logEvent("vpn_revoke", null);
        setNextProfile(null);
    }
    /**
     * Worker loop on mConnectionHandler. It holds this object's monitor for a whole iteration and
     * sleeps in wait until setNextProfile flags an update. It then stops the current tunnel before
     * starting the next profile, so at most one transport runs at a time. A null profile ends in
     * DISABLED and, after onDestroy, ends the thread.
     */
    @Override
    public void run()
    {
        while (true)
        {
            synchronized (this)
            {
                try
                {
                    while (!mProfileUpdated)
                    {
                        this.wait();
                    }

                    // setNextProfile calls made while this iteration runs block on the monitor
                    // until the loop waits again. Each one then sets the flag afresh and triggers
                    // another iteration.
                    mProfileUpdated         = false;

                    stopCurrentConnection();

                    if (mNextProfile != null)
                    {
                        mCurrentProfile                 = mNextProfile;
                        mNextProfile                    = null;
                        // Stored in a volatile field so that other threads reading the certificate
                        // see the current profile's value.
                        mCurrentCertificateAlias        = mCurrentProfile.getCertificateAlias();

                        // The state service is told about the profile before its transport starts.
                        startConnection(mCurrentProfile);

                        mIsDisconnecting        = false;
                        SimpleFetcher.enable();
                        // gwType picks the transport: 0 and 1 use the native charon library, 4 and
                        // 5 use Hy2Connection, and any other value, such as 2 or 3, uses
                        // TcpConnection.
                        if (mCurrentProfile.getGwType() == 0 || mCurrentProfile.getGwType() == 1)
                        {
                            initUdpConnection();
                        } else if(mCurrentProfile.getGwType() == 4 || mCurrentProfile.getGwType() == 5)
                        {
                            initHy2Connection();
                        } else
                        {
                            initTcpConnection();
                        }
                    } else
                    {
                        setState(VpnStateService.State.DISABLED);
                        if (mTerminate)
                        {
                            return;
                        }
                    }
                }catch(InterruptedException ex)
                {
                    stopCurrentConnection();
                    setState(VpnStateService.State.DISABLED);
                }
            }
        }
    }

    private void showConnectedMsg()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (isSmartRoute)
                {
                    Toast.makeText(context, R.string.smart_route_connected_msg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Starts the native daemon with a BuilderAdapter for the tun device, then passes it a
     * serialized key-value settings string built with SettingsWriter. If the start fails, it
     * reports CHARON_START_ERROR, then DISABLED, and clears mCurrentProfile so the next
     * stopCurrentConnection doesn't deinitialize a daemon that never started.
     */
    private void initUdpConnection()
    {
        if(initializeCharon(new BuilderAdapter(mCurrentProfile.getName()), mLogFile, mAppDir, false, false))
        {
            Log.i(TAG, "charon started");
            SettingsWriter builder = new SettingsWriter();
            builder.setValue("global.language", Locale.getDefault().getLanguage());
            // The MTU is 1360 normally and 1000 once a fallback gateway has been used.
            int mtu = 1360;
            if (alreadyUseRelay)
            {
                mtu = 1000;
            }
            builder.setValue("global.mtu", mtu);
            builder.setValue("global.rsa_pss", false);
            builder.setValue("global.crl", false);
            builder.setValue("global.ocsp", false);
            builder.setValue("connection.type", mCurrentProfile.getVpnType().getIdentifier());
            builder.setValue("connection.server", mCurrentProfile.getGateway());
            builder.setValue("connection.port", mCurrentProfile.getPort());
            builder.setValue("connection.username", mCurrentProfile.getUsername());
            builder.setValue("connection.password", mCurrentProfile.getPassword());
            initiate(builder.serialize());
        } else
        {
            Log.e(TAG, "failed to start charon");
            setErrorDisconnect(VpnStateService.ErrorState.CHARON_START_ERROR, true);
            setState(VpnStateService.State.DISABLED);
            mCurrentProfile = null;
        }
    }

    /**
     * A new connection object is built for each attempt. stopCurrentConnection later stops
     * whatever the profile returns from getTcpConnection.
     */
    private void initTcpConnection()
    {
        TcpConnection   tcpConnection   = new TcpConnection(this, mCurrentProfile, config);
        tcpConnection.start();
    }

    /**
     * Set in onCreate only when the Hy2 library loaded. While it is null,
     * obtainOneGatewayToConnect skips types 4 and 5, so initHy2Connection isn't reached with it.
     */
    private GoVpnServiceCB goVpnServiceCB   = null;

    private void initHy2Connection()
    {
        Hy2Connection   hy2Connection   = new Hy2Connection(this, mCurrentProfile, config, goVpnServiceCB);
        hy2Connection.start();
    }

    /**
     * Sends Go-side log lines to logcat, using the reported source as the tag: level 3 and above
     * as errors, lower levels as info.
     */
    LoggerBridge    bridge          = new LoggerBridge()
    {
        @Override
        public void log(long level, String source, String message)
        {
            if (level >= 3)
            {
                Log.e(source, message);
            } else
            {
                Log.i(source, message);
            }
        }
    };

    /**
     * Stops whichever transport the current profile uses and clears mCurrentProfile; with no
     * current profile it does nothing. mIsDisconnecting is set before the stop so that the down
     * and error callbacks the teardown triggers are ignored. The monitor is reentrant, so run()
     * can call this while already holding it.
     */
    private void stopCurrentConnection()
    {
        synchronized (this)
        {
            if(mCurrentProfile != null)
            {
                if(disconnectFromUser)
                {
                    setState(VpnStateService.State.DISCONNECTING_SHOW_REPORT);
                } else
                {
                    setState(VpnStateService.State.DISCONNECTING);
                }
                mIsDisconnecting = true;
                SimpleFetcher.disable();

                if (mCurrentProfile.getGwType() == 0 || mCurrentProfile.getGwType() == 1)
                {
                    try
                    {
                        // Throwables from the native teardown are swallowed so that
                        // mCurrentProfile is still cleared and the loop moves on.
                        deinitializeCharon();
                    }catch(Throwable throwable){}

                    Log.i(TAG, "charon stopped");
                } else if(mCurrentProfile.getGwType() == 4 || mCurrentProfile.getGwType() == 5)
                {
                    Hy2Connection   hy2Connection   = mCurrentProfile.getHy2Connection();
                    if (hy2Connection != null)
                    {
                        hy2Connection.stopConnection();
                    }
                } else
                {
                    TcpConnection   tcpConnection   = mCurrentProfile.getTcpConnection();
                    if (tcpConnection != null)
                    {
                        tcpConnection.stopConnection(true);
                    }
                }
                mCurrentProfile = null;
            }
        }
    }

    /**
     * Maps STATE_ codes to actions. A down event that arrives outside a teardown posts a null
     * profile, turning an unexpected drop into a full stop. Each error code first tries the next
     * candidate gateway and raises the error only when none is left.
     */
    public void updateStatus(int code)
    {
        switch (code)
        {
            case STATE_CHILD_SA_UP:
                setState(VpnStateService.State.CONNECTED);
                break;
            case STATE_CHILD_SA_DOWN:
                if(!mIsDisconnecting)
                {
                    setNextProfile(null);
                }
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
            case STATE_CERTIFICATE_UNAVAILABLE:
                tryFallbackGateway(VpnStateService.ErrorState.CERTIFICATE_UNAVAILABLE);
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
     * Returns an empty string when no profile is active, for example after stopCurrentConnection
     * has run.
     */
    private String getCurrentGateway()
    {
        if (mCurrentProfile != null)
        {
            return mCurrentProfile.getGateway();
        }
        return "";
    }

    private static String getAndroidVersion()
    {
        String version          = "Android ";
        version                 +=Build.VERSION.RELEASE;

        version                 +=" - ";

        version                 +=Build.DISPLAY;
        version                 +="/";
        version                 +=Build.VERSION.SECURITY_PATCH;

        return version;
    }

    private static String getDeviceString()
    {
        return Build.MODEL + " - " + Build.BRAND + '/' + Build.PRODUCT + '/' + Build.MANUFACTURER;
    }

    /**
     * Forwards the state to the bound service and drops it while unbound. On CONNECTED it also
     * arms the time-limit disconnect, so timeLimit 3600 schedules DisconnectJob after 3,600,000
     * ms, and it queues a status report for the current gateway 4 seconds later.
     */
    public void setState(VpnStateService.State state)
    {
        synchronized (mServiceLock)
        {
            if (mService != null)
            {
                mService.setState(state, this);
                if (state == VpnStateService.State.CONNECTED)
                {
                    UserAccount acc = config.userInfo;
                    if (acc != null)
                    {
                        long seconds = acc.timeLimit;
                        if (seconds > 0)
                        {
                            disconnectDelay(seconds * 1000);
                        }
                    }

                    handler.postDelayed(new StatusRunnable(AppPreferences.getInstance(this), getCurrentGateway(), this, 0, 0, null, null), 4000);
                }
            }
        }
    }

    /**
     * Called from BuilderAdapter.establish once the tun interface exists.
     */
    public void setLastConnectionTime(long time)
    {
        if (mService != null)
        {
            mService.setLastConnectionTime(time);
        }
    }

    private void setImcState(ImcState state)
    {
        synchronized (mServiceLock)
        {
            if (mService != null)
            {
                mService.setImcState(state);
            }
        }
    }

    /**
     * A null result from ImcState.fromValue is ignored.
     */
    public void updateImcState(int state)
    {
        ImcState val = ImcState.fromValue(state);
        if (val != null)
        {
            setImcState(val);
        }
    }

    /**
     * Each parsed instruction takes the lock on its own. If the service unbinds partway through,
     * the remaining instructions are dropped.
     */
    public void addRemediationInstruction(String xml)
    {
        for (RemediationInstruction instruction : RemediationInstruction.fromXml(xml))
        {
            synchronized (mServiceLock)
            {
                if (mService != null)
                {
                    mService.addRemediationInstruction(instruction);
                }
            }
        }
    }

    private SuperBroadcastReceiver  broadcastReceiver;
    /**
     * Remembers the network type of the previous connectivity broadcast in preType, starting at 0,
     * so each change can be compared with the last one.
     */
    public class SuperBroadcastReceiver extends BroadcastReceiver
    {
        private int     preType     = 0;
        private long    lastCheck   = 0;

        private SuperBroadcastReceiver()
        {
        }

        @Override
        public void onReceive(final android.content.Context context, final Intent intent)
        {
            if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
            {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info != null)
                {
                    int type    = info.getType();
                    if (preType == 0 && type == ConnectivityManager.TYPE_WIFI)
                    {
                        if (mService != null && mService.getState() == VpnStateService.State.CONNECTED && mCurrentProfile != null)
                        {
                            mCurrentProfile.getGwType();
                        }
                    }
                    preType = info.getType();
                }

            }
        }
    }

    /**
     * For a type-2 profile, reposts the same profile, which makes run() stop and restart it. This
     * happens up to three times, counted on the profile; the fourth call reports DISABLED. Any
     * other profile, or none, goes straight to DISABLED.
     */
    public void tryReconnectTcp()
    {
        if (mCurrentProfile != null && mCurrentProfile.getGwType() == 2)
        {
            if (mCurrentProfile.getReconnectCount() < 3)
            {
                mCurrentProfile.addReconnectCount();
                setNextProfile(mCurrentProfile);
            } else
            {
                setState(VpnStateService.State.DISABLED);
            }
            return;
        }
        setState(VpnStateService.State.DISABLED);
    }

    /**
     * Each non-empty list becomes one group keyed by its first gateway's order. Groups are sorted
     * in ascending order and concatenated, keeping each group's internal ranking. Collections.sort
     * is stable, so groups with equal order keep the array's main, relay, tcp, tcpBack, hy2,
     * hy2Back sequence.
     */
    private List<GatewayVo> orderGatewayByOrderField(List<GatewayVo>[] gwOrderList)
    {
        List<GatewayGroup> gwGroups = new ArrayList<>();
        for (List<GatewayVo> gateways : gwOrderList)
        {
            if (!gateways.isEmpty())
            {
                GatewayVo gw = gateways.get(0);
                gwGroups.add(new GatewayGroup(gateways, gw.order));
            }
        }

        Collections.sort(gwGroups, new Comparator<GatewayGroup>()
        {
            @Override
            public int compare(GatewayGroup gw1, GatewayGroup gw2)
            {
                return gw1.getOrder() - gw2.getOrder();
            }
        });
        List<GatewayVo> result              = new ArrayList<>();
        for(GatewayGroup gwGroup : gwGroups)
        {
            result.addAll(gwGroup.getGatewayVos());
        }
        return result;
    }

    /**
     * Ignored while unbound or while a teardown is in progress. With notify true it also queues an
     * error status for the current gateway with gwType "other" and proxy "true".
     */
    public void setErrorDisconnect(VpnStateService.ErrorState error, boolean notify)
    {
        synchronized (mServiceLock)
        {
            if (mService != null && !mIsDisconnecting)
            {
                mService.setError(error);

                if (notify)
                {
                    sendErrorStatus(getCurrentGateway(), error, "other", true);
                }
            }
        }
    }

    /**
     * Unlike setErrorDisconnect, this doesn't check mIsDisconnecting and sends no gateway type or
     * proxy flag in its report.
     */
    private void setError(VpnStateService.ErrorState error)
    {
        synchronized (mServiceLock)
        {
            if (mService != null)
            {
                mService.setError(error);

                handler.postDelayed(new StatusRunnable(AppPreferences.getInstance(this), getCurrentGateway(), this, 1, ErrorCodes.toCode(this, error), null, null), 4000);
            }
        }
    }

    /**
     * Path of charon.log inside the app's private files directory. It is static so other
     * components can locate the same file without a service instance.
     */
    public static String getLogFile(Context context)
    {
        StringBuilder value = new StringBuilder();
        value.append(context.getFilesDir().getAbsolutePath());
        value.append(File.separator);
        value.append(LOG_FILE);
        return value.toString();
    }

    /**
     * Parses the profile's certificate string as an X.509 certificate and returns its DER encoding
     * in a one-element array. A missing or unparsable value returns null.
     */
    private byte[][] getUserCertificate()
    {
        Collection<byte[]> encodings = new ArrayList<byte[]>(); ;

        try
        {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

            ByteArrayInputStream inStream = new ByteArrayInputStream(mCurrentCertificateAlias.getBytes());

            Certificate cert = certificateFactory.generateCertificate(inStream);

            inStream.close();
            encodings.add(cert.getEncoded());

            return encodings.toArray(new byte[encodings.size()][]);
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }


        return null;
    }

    /**
     * Parses the same certificate string as getUserCertificate, also returning null on any
     * failure, including when the profile set no certificate.
     */
    private byte[][] getTrustedCertificates()
    {
        Collection<byte[]> encodings = new ArrayList<byte[]>();

        try
        {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

            ByteArrayInputStream inStream = new ByteArrayInputStream(mCurrentCertificateAlias.getBytes());

            Certificate cert = certificateFactory.generateCertificate(inStream);

            inStream.close();
            encodings.add(cert.getEncoded());

            return encodings.toArray(new byte[encodings.size()][]);
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    private PrivateKey getUserKey() throws KeyChainException, InterruptedException
    {
        return KeyChain.getPrivateKey(getApplicationContext(), null);
    }

    private void startConnection(VpnProfile profile)
    {
        synchronized (mServiceLock)
        {
            if(mService != null)
            {
                mService.startConnection(profile);
            }
        }
    }

    /**
     * Removes and returns the head of the list, or null once it is exhausted. It is synchronized
     * with the list rebuild in the acquire thread.
     */
    private GatewayVo obtainOneGatewayFromList()
    {
        synchronized (this)
        {
            if (gatewayToConnectList.size() > 0)
            {
                return gatewayToConnectList.remove(0);
            }
        }
        return null;
    }

    // Skips gateways whose type is unknown or whose native library failed to load
    private GatewayVo obtainOneGatewayToConnect()
    {
        // Entries that can't run here are discarded permanently. For example, with the Hy2 library
        // missing, the list [type 4, type 2] loses its first entry and returns the second. A
        // gateway with a null type is also dropped.
        synchronized (this)
        {
            GatewayVo gatewayVo         = null;
            do
            {
                gatewayVo               = obtainOneGatewayFromList();
                if(gatewayVo == null)
                {
                    return null;
                } else if(gatewayVo.gwType != null)
                {
                    if (gatewayVo.gwType == 0 || gatewayVo.gwType == 1)
                    {
                        if (STRONGSWAN_JNI_LOADED)
                        {
                            return gatewayVo;
                        }
                    } else if (gatewayVo.gwType == 4 || gatewayVo.gwType == 5)
                    {
                        if (Hy2Connection.HY2_JNI_LOADED)
                        {
                            return gatewayVo;
                        }
                    } else
                    {
                        return gatewayVo;
                    }
                }
            }while(gatewayVo != null);

            return gatewayVo;
        }
    }

    /**
     * Builds a profile from the gateway and the logged-in account and hands it to the run loop.
     * With a null gateway or no account it posts null, which disconnects. The sign-in credentials
     * are used when signInUsername is non-empty; otherwise the account's own username and password
     * are used.
     */
    private void prepareProfileAndConnect(GatewayVo gatewayVo)
    {
        UserAccount acc         = config.userInfo;
        VpnProfile profile      = null;
        if (gatewayVo != null && acc != null)
        {
            profile = new VpnProfile();
            profile.setGatewayVo(gatewayVo);
            profile.setName(getResources().getString(R.string.app_name));
            profile.setGateway(gatewayVo.hostname);
            String uName        = "";
            String uPass        = "";
            if (VersionUtil.isNotEmpty(acc.signInUsername))
            {
                uName           = acc.signInUsername;
                uPass           = acc.signInPassword;
            } else
            {
                uName           = VersionUtil.isNotEmpty(acc.signInUsername) && VersionUtil.isNotEmpty(acc.signInPassword) ? acc.signInUsername : acc.username;
                uPass           = VersionUtil.isNotEmpty(acc.signInUsername) && VersionUtil.isNotEmpty(acc.signInPassword) ? acc.signInPassword : acc.password;
            }
            profile.setUsername(uName);
            profile.setPassword(uPass);

            profile.setCertificateAlias(gatewayVo.certificate);
            profile.setPort(gatewayVo.port);
            // Copying gwType lets run() and stopCurrentConnection pick the same transport for this
            // profile.
            profile.setGwType(gatewayVo.gwType);
        }
        setNextProfile(profile);
    }

    /**
     * The only path that changes the tunnel: it stores the request, flags it and wakes run(). The
     * monitor makes both fields change together, whichever thread calls.
     */
    private void setNextProfile(VpnProfile profile)
    {
        synchronized (this)
        {
            mNextProfile        = profile;
            mProfileUpdated     = true;
            this.notifyAll();
        }
    }

    /**
     * Moves to the next candidate after an error and reports the failed gateway with proxy
     * "false". When no candidate is left, it reports with proxy "true" and raises the error
     * without sending a second report. It does nothing during a teardown. The gateway type is sent
     * as its number, or as "other" when there is no profile.
     */
    public void tryFallbackGateway(final VpnStateService.ErrorState errorState)
    {
        if (mIsDisconnecting)
        {
            return;
        }
        String gwType           = "other";
        if (mCurrentProfile != null)
        {
            gwType              = mCurrentProfile.getGwType() + "";
        }
        String oldGateway       = getCurrentGateway();
        GatewayVo gatewayVo = obtainOneGatewayToConnect();
        if (gatewayVo != null)
        {
            sendErrorStatus(oldGateway, errorState, gwType, false);

            // From now on, UDP connections in this session use the smaller MTU.
            alreadyUseRelay = true;
            prepareProfileAndConnect(gatewayVo);
        } else
        {
            sendErrorStatus(oldGateway, errorState, gwType, true);
            setErrorDisconnect(errorState, false);
        }
    }

    private void sendErrorStatus(String gateway, VpnStateService.ErrorState state, String gwType, boolean proxy)
    {
        handler.postDelayed(new StatusRunnable(config, gateway, this, 1, ErrorCodes.toCode(this, state), gwType, proxy ? "true" : "false"), 4000);
    }

    /**
     * Probes every candidate in parallel and ranks each source list in GatewaySpeed's natural
     * order. It keeps the first two main, tcp and hy2 gateways and the first relay, tcpBack and
     * hy2Back gateway. The GatewaySpeed gwType of 0 to 5 records which source list each entry came
     * from, and it is also that list's index in the returned array.
     */
    private List<GatewayVo>[] getFastestGateway(List<GatewayVo> mainList, List<GatewayVo> relayList, List<GatewayVo> tcpList, List<GatewayVo> tcpBackList, List<GatewayVo> hy2List, List<GatewayVo> hy2BackList, boolean record)
    {
        List<GatewaySpeed>  gatewaySpeeds   = Collections.synchronizedList(new ArrayList());

        for(GatewayVo gatewayVo : mainList)
        {
            GatewaySpeed    gs  = new GatewaySpeed();
            gs.setGatewayVo(gatewayVo);
            gs.setSpeed(0);
            gs.setGwType(0);
            gatewaySpeeds.add(gs);
        }

        for(GatewayVo gatewayVo : relayList)
        {
            GatewaySpeed    gs  = new GatewaySpeed();
            gs.setGatewayVo(gatewayVo);
            gs.setSpeed(0);
            gs.setGwType(1);
            gatewaySpeeds.add(gs);
        }

        for(GatewayVo gatewayVo : tcpList)
        {
            GatewaySpeed    gs  = new GatewaySpeed();
            gs.setGatewayVo(gatewayVo);
            gs.setSpeed(0);
            gs.setGwType(2);
            gatewaySpeeds.add(gs);
        }

        for(GatewayVo gatewayVo : tcpBackList)
        {
            GatewaySpeed    gs  = new GatewaySpeed();
            gs.setGatewayVo(gatewayVo);
            gs.setSpeed(0);
            gs.setGwType(3);
            gatewaySpeeds.add(gs);
        }

        for(GatewayVo gatewayVo : hy2List)
        {
            GatewaySpeed    gs  = new GatewaySpeed();
            gs.setGatewayVo(gatewayVo);
            gs.setSpeed(0);
            gs.setGwType(4);
            gatewaySpeeds.add(gs);
        }

        for(GatewayVo gatewayVo : hy2BackList)
        {
            GatewaySpeed    gs  = new GatewaySpeed();
            gs.setGatewayVo(gatewayVo);
            gs.setSpeed(0);
            gs.setGwType(5);
            gatewaySpeeds.add(gs);
        }

        List<GatewaySpeed> mainGatewaySpeed     = Collections.synchronizedList(new ArrayList());
        List<GatewaySpeed> relayGatewaySpeed    = Collections.synchronizedList(new ArrayList());
        List<GatewaySpeed> tcpGatewaySpeed      = Collections.synchronizedList(new ArrayList());
        List<GatewaySpeed> tcpBackGatewaySpeed  = Collections.synchronizedList(new ArrayList());
        List<GatewaySpeed> hy2GatewaySpeed      = Collections.synchronizedList(new ArrayList());
        List<GatewaySpeed> hy2BackGatewaySpeed  = Collections.synchronizedList(new ArrayList());

        // The latch gets one count per gateway, and each task counts down after filing its result,
        // so await returns only when every probe is done. Because the queue is unbounded, the pool
        // never grows past its 5 core threads.
        int count                               = gatewaySpeeds.size();

        CountDownLatch latch                    = new CountDownLatch(count);

        ThreadPoolExecutor      executor= new ThreadPoolExecutor(5, 50, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        for(final GatewaySpeed gatewaySpeed : gatewaySpeeds)
        {
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    long speed              = getGatewaySpeedByPing(gatewaySpeed.getGatewayVo().hostname);
                    gatewaySpeed.setSpeed(speed);
                    if (gatewaySpeed.getGwType() == 0)
                    {
                        mainGatewaySpeed.add(gatewaySpeed);
                    } else if (gatewaySpeed.getGwType() == 1)
                    {
                        relayGatewaySpeed.add(gatewaySpeed);
                    } else if(gatewaySpeed.getGwType() == 2)
                    {
                        tcpGatewaySpeed.add(gatewaySpeed);
                    } else if(gatewaySpeed.getGwType() == 3)
                    {
                        tcpBackGatewaySpeed.add(gatewaySpeed);
                    } else if (gatewaySpeed.getGwType() == 4)
                    {
                        hy2GatewaySpeed.add(gatewaySpeed);
                    } else if (gatewaySpeed.getGwType() == 5)
                    {
                        hy2BackGatewaySpeed.add(gatewaySpeed);
                    }
                    latch.countDown();
                }
            });
        }

        try
        {
            latch.await();
            executor.shutdown();
        }catch(Exception ex){ex.printStackTrace();}

        // All probed gateways, not only the ones kept, go to TaskRunnable 4 seconds later.
        if (record)
        {
            handler.postDelayed(new TaskRunnable(config, context, gatewaySpeeds, 0), 4000);
        }
        Collections.sort(mainGatewaySpeed);
        for (GatewaySpeed gs : mainGatewaySpeed)
        {
            String hostname     = gs.getGatewayVo().hostname;
            long speed          = gs.getSpeed();
        }

        Collections.sort(relayGatewaySpeed);
        for (GatewaySpeed gs : relayGatewaySpeed)
        {
            String hostname     = gs.getGatewayVo().hostname;
            long speed          = gs.getSpeed();
        }

        Collections.sort(tcpGatewaySpeed);
        for (GatewaySpeed gs : tcpGatewaySpeed)
        {
            String hostname     = gs.getGatewayVo().hostname;
            long speed          = gs.getSpeed();
        }

        Collections.sort(tcpBackGatewaySpeed);
        for (GatewaySpeed gs : tcpBackGatewaySpeed)
        {
            String hostname     = gs.getGatewayVo().hostname;
            long speed          = gs.getSpeed();
        }


        Collections.sort(hy2GatewaySpeed);
        for (GatewaySpeed gs : hy2GatewaySpeed)
        {
            String hostname     = gs.getGatewayVo().hostname;
            long speed          = gs.getSpeed();
        }

        Collections.sort(hy2BackGatewaySpeed);
        for (GatewaySpeed gs : hy2BackGatewaySpeed)
        {
            String hostname     = gs.getGatewayVo().hostname;
            long speed          = gs.getSpeed();
        }


        // Lists are filled from the sorted order up to their cap: 2 for main, tcp and hy2, and 1
        // for relay, tcpBack and hy2Back.
        List<GatewayVo> mainVoList  = new ArrayList<>();
        for (GatewaySpeed gs : mainGatewaySpeed)
        {
            if(mainVoList.size() < 2)
            {
                String hostname     = gs.getGatewayVo().hostname;
                long speed          = gs.getSpeed();
                mainVoList.add(gs.getGatewayVo());
            }
        }

        List<GatewayVo> relayVoList = new ArrayList<>();
        for (GatewaySpeed gs : relayGatewaySpeed)
        {
            if(relayVoList.size() < 1)
            {
                String hostname     = gs.getGatewayVo().hostname;
                long speed          = gs.getSpeed();
                relayVoList.add(gs.getGatewayVo());
            }
        }

        List<GatewayVo> tcpVoList   = new ArrayList<>();
        for (GatewaySpeed gs : tcpGatewaySpeed)
        {
            if(tcpVoList.size() < 2)
            {
                String hostname     = gs.getGatewayVo().hostname;
                long speed          = gs.getSpeed();
                tcpVoList.add(gs.getGatewayVo());
            }
        }

        List<GatewayVo> tcpBackVoList   = new ArrayList<>();
        for (GatewaySpeed gs : tcpBackGatewaySpeed)
        {
            if(tcpBackVoList.size() < 1)
            {
                String hostname     = gs.getGatewayVo().hostname;
                long speed          = gs.getSpeed();
                tcpBackVoList.add(gs.getGatewayVo());
            }
        }



        List<GatewayVo> hy2VoList   = new ArrayList<>();
        for (GatewaySpeed gs : hy2GatewaySpeed)
        {
            if(hy2VoList.size() < 2)
            {
                String hostname     = gs.getGatewayVo().hostname;
                long speed          = gs.getSpeed();
                hy2VoList.add(gs.getGatewayVo());
            }
        }

        List<GatewayVo> hy2BackVoList   = new ArrayList<>();
        for (GatewaySpeed gs : hy2BackGatewaySpeed)
        {
            if(hy2BackVoList.size() < 1)
            {
                String hostname     = gs.getGatewayVo().hostname;
                long speed          = gs.getSpeed();
                hy2BackVoList.add(gs.getGatewayVo());
            }
        }


        return new List[]{mainVoList, relayVoList, tcpVoList, tcpBackVoList,
                hy2VoList, hy2BackVoList};
    }
    /**
     * Returns a score, not a time: 2048000 divided by the round trip in milliseconds. For example,
     * 40 ms scores 51200 and 800 ms scores 2560. A reply timed at 0 ms scores 100, and an
     * unreachable host or failed lookup scores 0. The timer starts after name resolution, so DNS
     * time isn't counted, and isReachable waits at most 800 ms.
     */
    private long getGatewaySpeedByPing(String hostname)
    {
        try
        {
            InetAddress inetAddress = InetAddress.getByName(hostname);
            long startTime          = Calendar.getInstance().getTimeInMillis();
            boolean reachable       = inetAddress.isReachable(800);
            long endTime            = Calendar.getInstance().getTimeInMillis();
            if (reachable)
            {
                long duration       = endTime - startTime;
                if (duration > 0)
                {
                    return 2048000 / duration;
                }
                return 100L;
            }
            return 0L;
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return 0L;
    }
    private long getGatewaySpeed(InputStream stream)
    {
        try
        {
            if(stream != null)
            {
                long ts             = Calendar.getInstance().getTimeInMillis();
                byte[] buffer       = new byte[1024 * 2];
                long downloaded     = 0L;
                int bytesRead;
                while ((bytesRead = stream.read(buffer)) != -1)
                {
                    downloaded      += bytesRead;
                }
                stream.close();

                long deltaTs        = Calendar.getInstance().getTimeInMillis() - ts;

                if(deltaTs == 0)
                {
                    return 0L;
                }
                return (long)(downloaded * 8.0 * 1000.0 / deltaTs);
            }
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return 0L;
    }

    /**
     * Implemented in the androidbridge library; calling any of these when it failed to load throws
     * UnsatisfiedLinkError.
     */
    public native boolean initializeCharon(BuilderAdapter builder, String logfile, String appdatadir, boolean byod, boolean fips);
    public native void initiate(String settings);
    public native void deinitializeCharon();
    public native String getS1(String username);
    public native String getS2(String username);
    /**
     * Wraps VpnService.Builder so callers can configure the tunnel step by step. Addresses, routes
     * and MTU go to the live builder and are also recorded in mCache, so establishNoDns can later
     * rebuild the interface without DNS servers or search domains. Invalid values make the Builder
     * throw IllegalArgumentException, which is reported here as false.
     */
    public class BuilderAdapter
    {
        private final String mName;
        private Builder mBuilder;
        private BuilderCache mCache;
        private BuilderCache mEstablishedCache;

        public BuilderAdapter(String name)
        {
            mName = name;
            mBuilder = createBuilder(name);
            mCache = new BuilderCache();
        }
        /**
         * Returns a fresh builder with the session name and a configure intent that opens
         * MainActivity. On Android 10 and later the interface is marked unmetered. The
         * PendingIntent states its mutability explicitly, which Android 12 and later require.
         */
        private Builder createBuilder(String name)
        {
            Builder builder = new Builder();
            // Uses mName rather than the parameter, so the constructor must assign mName before
            // calling this.
            builder.setSession(mName);

            Context ctx = getApplicationContext();
            Intent intent = new Intent(ctx, MainActivity.class);
            PendingIntent pIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            builder.setConfigureIntent(pIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                builder.setMetered(false);
            }
            return builder;
        }
        public boolean addAddress(String address, int prefixLength)
        {
            synchronized (this)
            {
                try
                {
                    mBuilder.addAddress(address, prefixLength);
                    mCache.addAddress(address, prefixLength);
                }
                catch (IllegalArgumentException ex)
                {
                    return false;
                }
                return true;
            }
        }
        /**
         * DNS servers aren't cached, which is how establishNoDns leaves them out.
         */
        public boolean addDnsServer(String address)
        {
            synchronized (this)
            {
                try
                {
                    mBuilder.addDnsServer(address);
                }
                catch (IllegalArgumentException ex)
                {
                    return false;
                }
                return true;
            }
        }
        public boolean addRoute(String address, int prefixLength)
        {
            synchronized (this)
            {
                try
                {
                    mBuilder.addRoute(address, prefixLength);
                    mCache.addRoute(address, prefixLength);
                }
                catch (IllegalArgumentException ex)
                {
                    return false;
                }
                return true;
            }
        }
        public boolean addSearchDomain(String domain)
        {
            synchronized (this)
            {
                try
                {
                    mBuilder.addSearchDomain(domain);
                }
                catch (IllegalArgumentException ex)
                {
                    return false;
                }
                return true;
            }
        }
        /**
         * Applies the per-app rules, creates the tun interface and returns its raw descriptor, or
         * -1 on failure. On success, the builder and cache are replaced so the next configuration
         * starts empty, and the settings just used are kept in mEstablishedCache.
         */
        public synchronized int establish()
        {
            configAllowApps(mBuilder);

            ParcelFileDescriptor fd = null;
            try
            {
                fd= mBuilder.establish();

            }catch(Exception ex)
            {
                ex.printStackTrace();
                return -1;
            }
            if (fd == null)
            {
                return -1;
            }
            setLastConnectionTime(System.currentTimeMillis());
            mBuilder = createBuilder(mName);
            mEstablishedCache = mCache;
            mCache = new BuilderCache();

            // detachFd gives ownership of the descriptor to the caller, who must close it; the
            // ParcelFileDescriptor no longer will.
            return fd.detachFd();
        }

        /**
         * Recreates the interface from the settings of the last successful establish, with no DNS
         * servers. Returns -1 if establish has never succeeded or the Builder fails.
         */
        public synchronized int establishNoDns()
        {
            if (mEstablishedCache == null)
            {
                return -1;
            }
            ParcelFileDescriptor fd  = null;
            try
            {
                Builder builder = createBuilder(mName);
                mEstablishedCache.applyData(builder);
                fd = builder.establish();
            }catch(Exception ex)
            {
                ex.printStackTrace();
                return -1;
            }

            if (fd == null)
            {
                return -1;
            }
            return fd.detachFd();
        }

        public boolean setMtu(int mtu)
        {
            synchronized (this)
            {
                try
                {
                    mBuilder.setMtu(mtu);
                    mCache.setMtu(mtu);
                }
                catch (IllegalArgumentException ex)
                {
                    return false;
                }
                return true;
            }
        }
    }

    /**
     * Records addresses and routes in the order given and replays them, then the MTU, onto a new
     * builder. mMtu stays 0 until setMtu is called.
     */
    public class BuilderCache
    {
        private final List<PrefixedAddress> mAddresses;
        private final List<PrefixedAddress> mRoutes;
        private int mMtu;

        public BuilderCache()
        {
            mAddresses = new ArrayList<PrefixedAddress>();
            mRoutes = new ArrayList<PrefixedAddress>();
        }
        public void addAddress(String address, int prefixLength)
        {
            mAddresses.add(new PrefixedAddress(address, prefixLength));
        }
        public void addRoute(String address, int prefixLength)
        {
            mRoutes.add(new PrefixedAddress(address, prefixLength));
        }

        public void applyData(Builder builder)
        {
            for (PrefixedAddress address : mAddresses)
            {
                builder.addAddress(address.mAddress, address.mPrefix);
            }
            for (PrefixedAddress route : mRoutes)
            {
                builder.addRoute(route.mAddress, route.mPrefix);
            }
            builder.setMtu(mMtu);
        }

        public void setMtu(int mtu)
        {
            mMtu = mtu;
        }

        public class PrefixedAddress
        {
            public String mAddress;
            public int mPrefix;

            public PrefixedAddress(String address, int prefix)
            {
                mAddress = address;
                mPrefix = prefix;
            }
        }

    }
}
