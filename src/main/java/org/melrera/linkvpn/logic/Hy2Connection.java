/*
 * Runs one native proxy connection on its own thread. run fills a config template from the
 * gateway's placeholders, writes it to a file and starts the proxy through Cmd, then reacts to its
 * callbacks. On a connected report it writes a tunnel config, establishes the Android VPN
 * interface and passes its descriptor to the native socks tunnel, then marks the service
 * connected. Errors and finish both release the tunnel and disable the service, and failure codes
 * ask the service for a fallback gateway. tunStarted and sockProxyStopped are shared between the
 * callback thread and stopConnection.
 */
package org.melrera.linkvpn.logic;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import cmd.Cmd;
import cmd.ConnectionCB;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.melrera.linkvpn.data.VpnProfile;

import unnamed.ApiClient;
import unnamed.AppInfoUtil;
import unnamed.AppPreferences;
import unnamed.BypassApps;
import unnamed.GatewayVo;

public class Hy2Connection extends Thread{

    public static final String TUN_KEY_AUTH="@TUN_MTU";

    private ParcelFileDescriptor iface = null;

    /**
     * True once the native tunnel has started; it stops onConnected from building a second tunnel
     * and is cleared by releaseTun.
     */
    private boolean tunStarted = false;

    /**
     * Never reset, so TProxyStopService runs at most once per instance, whether called from
     * releaseTun or from a failed setup.
     */
    private boolean sockProxyStopped = false;

    private final CharonVpnService mVpnService;

    private final VpnProfile vpnProfile;

    private final GatewayVo gatewayVo;

    private AppPreferences config;

    /**
     * Set only when both native libraries load; a load failure is printed and leaves it false, and
     * the native methods below depend on those libraries.
     */
    public static boolean HY2_JNI_LOADED=false;

    static {
        try
        {
            System.loadLibrary("hev-socks5-tunnel");
            System.loadLibrary("gojni");
            HY2_JNI_LOADED=true;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    private static native long[] TProxyGetStats();
    private static native void TProxyStartService(String config_path, int fd);
    private static native void TProxyStopService();

    /**
     * Registers this connection with the profile and takes the gateway from it, so the profile
     * must already hold the gateway whose placeholders fill the templates.
     */
    public Hy2Connection(CharonVpnService vpnService, VpnProfile vpnProfile, AppPreferences appPreferences, GoVpnServiceCB service){

        mVpnService = vpnService;

        this.vpnProfile=vpnProfile;
        this.vpnProfile.setHy2Connection(this);

        config=appPreferences;

        this.gatewayVo = vpnProfile.getGatewayVo();

    }

    /**
     * Limits which apps use the tunnel. With smart proxy on, it lists apps to include; otherwise
     * it lists apps to exclude, because one Builder accepts only one of the two kinds. The empty
     * catch blocks skip packages that are not installed.
     */
    private synchronized void configAllowApps(VpnService.Builder builder){
        SharedPreferences settings = config.prefs;

        boolean isGmsProxyEnable=settings.getBoolean("KEY_PROXY_GMS_ENABLE",false);

        //smart proxy
        if(config.isSmartProxyEnabled()){


            Set<String> allowedApps = config.allowedApps;
            Set<String> bypassApps=BypassApps.packages;

            // Each allowed app goes through the tunnel unless it is a bypass app or this app
            // itself.
            for(String pkg:allowedApps){

                if(!(bypassApps.contains(pkg)||
                        this.mVpnService.getPackageName().equals(pkg))
                ) {

                    try {

                        builder.addAllowedApplication(pkg);

                    } catch (PackageManager.NameNotFoundException e) {

                    }
                }
            }

            // With GMS proxying on, Google services, the system process and the download providers
            // are also routed through the tunnel.
            if(isGmsProxyEnable){
                //GMS SERVICE
                try {
                    builder.addAllowedApplication("com.google.android.gms");
                } catch (Exception e) {

                }

                try {
                    builder.addAllowedApplication("android");
                } catch (Exception e) {

                }

                try {
                    builder.addAllowedApplication("com.google.android.gsf");
                } catch (Exception e) {

                }

                try {
                    builder.addAllowedApplication("com.android.providers.downloads");
                } catch (Exception e) {

                }

                try {
                    builder.addAllowedApplication("com.android.providers.downloads.ui");
                } catch (Exception e) {

                }
            }

        }else {

            // In this mode, bypass apps and this app always skip the tunnel.
            Set<String> bypassApps=BypassApps.packages;

            for(String app:bypassApps){

                try {

                    builder.addDisallowedApplication(app);
                } catch (PackageManager.NameNotFoundException e) {


                }

            }
            try {
                builder.addDisallowedApplication(this.mVpnService.getPackageName());
            } catch (Exception e) {

            }

            // With GMS proxying off, Google service processes and the system process also skip the
            // tunnel.
            if(!isGmsProxyEnable){

                for(String pkg:CharonVpnService.GMS_PROCESS){

                    try {
                        builder.addDisallowedApplication(pkg);
                    } catch (Exception e) {

                    }

                }

                try {
                    builder.addDisallowedApplication("android");
                } catch (Exception e) {

                }

                try{
                    builder.addDisallowedApplication(this.mVpnService.getPackageName());
                }catch (Exception exception){

                }
            }
        }

    }
   
    /**
     * Each placeholder key is replaced by its value, both taken literally.
     */
    private String getHy2Config(){

       // The template is read from preferences on each call, and keys are replaced in the map's
       // iteration order, so a value that contains another key may be replaced again. Example:
       // template "port: @PORT" with @PORT mapped to 443 gives "port: 443".
       String config_template= this.config.prefs.getString("KEY_CONFIG_HY2_TEMPLATE",null);

        Set<Map.Entry<String, String>> entries = gatewayVo.placeholders.entrySet();

        for(Map.Entry<String,String> entry: entries){

            config_template=config_template.replace(entry.getKey(),entry.getValue());

        }

        return config_template;
    }

   /**
    * Builds the tunnel config the same way, from the tun template and the same gateway
    * placeholders.
    */
   private String getTunConfig(){

       String config_template= this.config.prefs.getString("KEY_CONFIG_TUN_TEMPLATE",null);

       Set<Map.Entry<String, String>> entries = gatewayVo.placeholders.entrySet();

       for(Map.Entry<String,String> entry: entries){

           config_template=config_template.replace(entry.getKey(),entry.getValue());

       }

       return config_template;
   }

    /**
     * Stops the socks tunnel on a helper thread and waits at most 3 seconds, so a stop that hangs
     * in native code cannot block this call; either way the flag is cleared and the interface is
     * closed.
     */
    private synchronized void releaseTun(){
        Thread stopThread=new Thread(){
            public void run() {
                super.run();

                sockProxyStop();

            }
        };

        stopThread.start();

        try {
            stopThread.join(3000);
        }catch (Exception e){

        }

        this.tunStarted=false;

        if(iface!=null){

            try {
                this.iface.close();
                this.iface = null;
            } catch (IOException e) {
            }

        }

    }

    private void sockProxyStop(){

        if(!sockProxyStopped){
            sockProxyStopped=true;

            TProxyStopService();
        }
    }

    /**
     * Builds the VPN interface with MTU 1500, one small IPv4 and one IPv6 address, three public
     * DNS servers and prefix-0 routes, so all IPv4 and IPv6 traffic enters the tunnel except from
     * excluded apps. Returns the descriptor, or -1 when establish gives no interface.
     */
    public int establishSystemVpnTunnel(){
        VpnService.Builder builder = this.mVpnService.new Builder();

        builder
                .setMtu(1500)
                .addAddress("10.0.88.88", 30)
                .addAddress("2001::ffff:ffff:ffff:fff1", 126)
                .addDnsServer("1.1.1.1")
                .addDnsServer("8.8.8.8")
                .addDnsServer("8.8.4.4")
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0);

        configAllowApps(builder);

        iface = builder.establish();

        if(iface!=null)
            return iface.getFd();
        else
            return -1;

    }

    /**
     * Tests the proxy connection on a background thread and returns at once; failures are only
     * printed.
     */
    public void keepConnection(){
        new Thread(){
            public void run() {

                try {
                    ApiClient.testProxyConnection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    /**
     * Writes the proxy config to hy2_config.yaml in the app files directory and passes its path to
     * the native start, which reports back through the callbacks below.
     */
    @Override
    public void run() {

        File file = new File(mVpnService.getFilesDir(), "hy2_config.yaml");
        AppInfoUtil.writeFile(file, getHy2Config());

        this.getHy2Config();

        Cmd.startSuperHy2(file.getAbsolutePath(), new ConnectionCB() {
            @Override
            public void onConnected() {

                // Connected reports that arrive after setup are ignored.
                if (tunStarted) {
                    return;
                }

                try {

                    File file = new File(mVpnService.getFilesDir(), "tun_config.yaml");
                    AppInfoUtil.writeFile(file, getTunConfig());

                    getTunConfig();

                    int ifd = establishSystemVpnTunnel();
                    // No interface (VPN not prepared or revoked): setup fails as below.
                    if (ifd < 0) {
                        throw new RuntimeException("establish failed");
                    }

                    // The native start runs on its own thread; if it is still running after 3
                    // seconds, setup counts as failed and goes to the catch block.
                    Thread tun = new Thread() {
                        public void run() {

                            TProxyStartService(file.getAbsolutePath(), ifd);
                        }
                    };
                    tun.start();

                    tun.join(3000);

                    if (tun.isAlive()) {
                        throw new RuntimeException("wait tun thread timeout...");
                    }

                    // Marked as started only when the tunnel thread finished within the wait.
                    tunStarted = true;

                    mVpnService.setState(VpnStateService.State.CONNECTED);
                    mVpnService.setLastConnectionTime(System.currentTimeMillis());

                } catch (Exception exception) {
                    // Any setup failure stops the socks tunnel and asks the service for a fallback
                    // gateway with JNI_LOADED_ERROR.
                    exception.printStackTrace();

                    sockProxyStop();

                    mVpnService.tryFallbackGateway(VpnStateService.ErrorState.JNI_LOADED_ERROR);
                }


            }

            // Codes come from GoVpnServiceCB: 0 and 4 only disable the service; 1, 2 and 3 fall
            // back with lookup, unreachable and certificate errors; any other code falls back with
            // a generic error. Example: code 2 releases the tunnel, disables the service, then
            // falls back with UNREACHABLE.
            @Override
            public void onError(long l) {
                releaseTun();

                mVpnService.setState(VpnStateService.State.DISABLED);

                if(l==GoVpnServiceCB.SuperSuccess||l==GoVpnServiceCB.ErrorBreak){
                }
                else if(l==GoVpnServiceCB.ErrorConfig){
                    mVpnService.tryFallbackGateway(VpnStateService.ErrorState.LOOKUP_FAILED);
                }
                else if(l==GoVpnServiceCB.ErrorConnection){
                    mVpnService.tryFallbackGateway(VpnStateService.ErrorState.UNREACHABLE);
                }
                else if(l==GoVpnServiceCB.ErrorRunner){
                    mVpnService.tryFallbackGateway(VpnStateService.ErrorState.CERTIFICATE_UNAVAILABLE);
                }else{

                    mVpnService.tryFallbackGateway(VpnStateService.ErrorState.GENERIC_ERROR);
                }

            }

            // A normal finish releases the tunnel and disables the service without any fallback.
            @Override
            public void onFinish() {
                releaseTun();

                mVpnService.setState(VpnStateService.State.DISABLED);
            }
        });


    }

    /**
     * Closes the native proxy first, then releases the tunnel and its interface.
     */
    public void stopConnection(){

        Cmd.closeSuperHy2();

        releaseTun();
    }
    
}
