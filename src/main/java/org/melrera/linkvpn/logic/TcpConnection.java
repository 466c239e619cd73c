/*
 * Runs one VPN session on its own thread. It opens a TCP socket to the profile's gateway and keeps
 * that socket out of the VPN. It then wraps the socket in an SSL tunnel, sends a login, and builds
 * the Android VPN interface from the JSON reply. Every tunnel message is a 4-byte big-endian
 * length, then a type byte and a body, where the length counts the type byte plus the body; the
 * static readMsg helper is shared with the receive job. After the handshake, send, receive and
 * heartbeat jobs share the tunnel and interface. This thread waits for all three before choosing
 * between a reconnect and the disabled state.
 */
package org.melrera.linkvpn.logic;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

import org.melrera.linkvpn.activity.MainActivity;
import org.melrera.linkvpn.data.VpnProfile;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppPreferences;
import unnamed.BypassApps;
import unnamed.DebugLog;
import unnamed.Logger;
import unnamed.SslContexts;
import unnamed.SslSessionConfig;
import unnamed.SslTunnel;
import unnamed.SslTunnelException;
import unnamed.Strings;

public class TcpConnection  extends Thread {
    private ParcelFileDescriptor iface = null;
    /**
     * Set true only after all three jobs have started; reset at the start of each
     * run(SocketAddress), which returns it.
     */
    private boolean connected = false;
    /**
     * Written by stopConnection(boolean) under this object's lock; run reads it to skip starting
     * jobs after an early stop and to choose DISABLED over a reconnect.
     */
    private boolean stopFromUser = false;
    private final CharonVpnService mVpnService;
    private final VpnProfile vpnProfile;
    private AppPreferences config;
    // 是否为智能代理模式
    private boolean isSmartRoute = false;

    /**
     * These stay null until the handshake succeeds, so stopConnection closes only the jobs that
     * exist.
     */
    private TunnelSendJob tunnelSendThread = null;
    private TunnelReceiveJob tunnelReceiveThread = null;
    private TunnelHeartbeatJob tunnelHeartbeatThread = null;

    public TcpConnection(CharonVpnService vpnService, VpnProfile profile, AppPreferences config) {
        mVpnService = vpnService;
        vpnProfile = profile;
        vpnProfile.setTcpConnection(this);
        this.config = config;
    }

    /**
     * Builds the login body with keys u, p and v; the version goes out as the string "1", not as a
     * number.
     */
    private String buildRequest() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("u", vpnProfile.getUsername());
        obj.put("p", vpnProfile.getPassword());
        int PROTOCOL_VER = 1;
        obj.put("v", String.valueOf(PROTOCOL_VER));
        return obj.toString();
    }

    /**
     * 根据代理模式设置允许/不允许的APP
     *
     * @param builder VPN Builder
     */
    private synchronized void configAllowApps(VpnService.Builder builder) {
        // Cleared first so it is true only when the smart branch runs on this call.
        isSmartRoute = false;
        // 在两种模式下，GMS_ENABLE与SELF设置均可为GMS应用增加代理
        boolean enableGMSOnce = config.prefs.getBoolean("KEY_PROXY_GMS_ENABLE", false)
                || config.prefs.getBoolean("KEY_PROXY_SELF", false);

        // Global mode sends every app through the VPN except those passed to
        // addDisallowedApplication; smart mode sends only apps passed to addAllowedApplication.
        // Android's Builder refuses a mix of the two kinds of call, so each branch uses only one.
        if (!config.isSmartProxyEnabled()) {
            for (String pkg : BypassApps.packages) {
                try {
                    // A package that is not installed throws NameNotFoundException and is skipped.
                    builder.addDisallowedApplication(pkg);
                } catch (PackageManager.NameNotFoundException ignore) {
                    // PKG not found
                }
            }
            // Without either GMS preference, the Google processes, the system "android" package
            // and this app itself also bypass the VPN.
            if (!enableGMSOnce) {
                for (String app : CharonVpnService.GMS_PROCESS) {
                    try {
                        builder.addDisallowedApplication(app);
                    } catch (Exception ignore) {
                    }
                }
                try {
                    builder.addDisallowedApplication("android");
                } catch (Exception ignore) {
                }
                try {
                    builder.addDisallowedApplication(mVpnService.getPackageName());
                } catch (Exception ignore) {
                }
            }
        } else {
            isSmartRoute = true;
            // Bypass packages are never allowed, even if the user listed them; if nothing ends up
            // allowed, Android routes every app through the VPN.
            Set<String> blacklist = BypassApps.packages;
            // 正常处理所有处于白名单中的APP
            for (String app : config.allowedApps) {
                // 黑名单优先于白名单
                if (!blacklist.contains(app)) {
                    try {
                        builder.addAllowedApplication(app);
                    } catch (PackageManager.NameNotFoundException ignore) {
                        // PKG not found
                    }
                }
            }
            // With a GMS preference set, the Google services packages, the system "android"
            // package and the download providers join the allowed list.
            if (enableGMSOnce) {
                try {
                    builder.addAllowedApplication("com.google.android.gms");
                } catch (Exception ignore) {
                }
                try {
                    builder.addAllowedApplication("android");
                } catch (Exception ignore) {
                }
                try {
                    builder.addAllowedApplication("com.google.android.gsf");
                } catch (Exception ignore) {
                }
                try {
                    builder.addAllowedApplication("com.android.providers.downloads");
                } catch (Exception ignore) {
                }
                try {
                    builder.addAllowedApplication("com.android.providers.downloads.ui");
                } catch (Exception ignore) {
                }
            }
        }
    }

    private ParcelFileDescriptor configure(String data) throws JSONException {
        VpnService.Builder builder = this.mVpnService.new Builder();

        final JSONObject ssc = new JSONObject(data);

        builder.addAddress(ssc.getString("ip"), 32);

        // 指定具体路由转发规则 默认添加0.0.0.0/0
        if (ssc.has("route")) {
            String routes = ssc.getString("route");
            for (String route : routes.split(" ")) {
                if (route.length() > 0) {
                    String[] trip = route.split("/");
                    builder.addRoute(trip[0], Integer.parseInt(trip[1]));
                }
            }
        } else {
            builder.addRoute("0.0.0.0", 0);
        }

        // 指定DNS 默认Google DNS
        if (ssc.has("dns")) {
            String dnss = ssc.getString("dns");
            for (String dns : dnss.split(" ")) {
                if (dns.length() > 0) {
                    builder.addDnsServer(dns);
                }
            }
        } else {
            builder.addDnsServer("8.8.8.8");
        }

        // 设置MTU
        if (ssc.has("mtu")) {
            int mtu = Integer.parseInt(ssc.getString("mtu"));
            builder.setMtu(mtu);
        }

        // 设置阻塞模式 数据读写线程不需要做非阻塞处理
        builder.setBlocking(true);

        // 设置允许/不允许的APP
        configAllowApps(builder);

        // 准备一个Intent跳转主界面
        Context context = this.mVpnService.getApplicationContext();
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across sessions; recent
        // Android versions require an explicit mutability flag.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // 设置VPN会话名称与配置intent
        String session = vpnProfile.getName();
        builder.setSession(session).setConfigureIntent(intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Available from Android 10; false lets the VPN's metered status follow the underlying
            // networks instead of the metered default.
            builder.setMetered(false);
        }

        // establish returns null when the app is not prepared as the VPN or has lost that right;
        // run turns a null into a failure.
        synchronized (mVpnService) {
            // 建立隧道
            return builder.establish();
        }
    }

    /**
     * Sends the login frame and reads one reply into the same buffer. A type-1 reply carries the
     * JSON config passed to configure; any other type yields null. For a 40-byte request, the
     * header holds 41 and 45 bytes are written.
     */
    private ParcelFileDescriptor handshake(SslTunnel socket, ByteBuffer dataBuf)
            throws ClosedChannelException, SSLException, JSONException, SslTunnelException {
        // SCT -> cfg|
        String request = buildRequest();

        byte[] requestBytes = request.getBytes(StandardCharsets.UTF_8);
        // length(4 byte): 1+len(req)
        byte[] header = ByteBuffer.allocate(Integer.BYTES).putInt(1 + requestBytes.length).array();

        // length(4 byte) + msgtype(1 byte) + body(len(req) byte)
        ((Buffer) dataBuf.put(header).put((byte) 1).put(requestBytes)).flip();
        ((Buffer) dataBuf).position(0);
        // The buffer is cleared after the write so readMsg fills it from index 0, where it reads
        // the length.
        socket.write(dataBuf);
        ((Buffer) dataBuf).clear();

        // SCT <- cfg
        SuperMsg reply = readMsg(socket, dataBuf);
        if (reply.msgType == 1) {
            return configure(new String(reply.data, StandardCharsets.UTF_8));
        }
        Logger.error("Error message type");
        return null;
    }

    /**
     * Blocks on the tunnel until the buffer's position reaches need bytes; a negative count means
     * end of stream and ends the loop early with fewer bytes than asked.
     */
    public static void readMoreDataIfNotEnough(SslTunnel socket, ByteBuffer dataBuf, int need)
            throws ClosedChannelException, SSLException, SslTunnelException {
        while (dataBuf.position() < need) {
            final int count = socket.read(dataBuf);
            if (count < 0) {
                DebugLog.log("no data to read, disconnecting...");
                break;
            }
        }
    }

    /**
     * Takes a buffer in write mode whose frame starts at index 0 and leaves it in write mode with
     * any extra bytes kept. Example: length 41 makes it wait for 45 bytes, then flip, skip the
     * length, take the type and a 40-byte body, and compact so the next frame's bytes move to the
     * front. Lengths of 0 or less, or above 1800, yield null without consuming bytes; callers size
     * the buffer Integer.BYTES + 1800 to fit the largest frame.
     */
    public static SuperMsg readMsg(SslTunnel socket, ByteBuffer dataBuf)
            throws ClosedChannelException, SSLException, SslTunnelException {
        readMoreDataIfNotEnough(socket, dataBuf, Integer.BYTES);
        int dataLen = dataBuf.getInt(0);
        if (dataLen <= 0) {
            Logger.error(Strings.append(dataLen, "msg length exception "));
            return null;
        } else if (dataLen > 1800) {
            Logger.error(Strings.append(dataLen, "msg length exception "));
            return null;
        }
        readMoreDataIfNotEnough(socket, dataBuf, Integer.BYTES + dataLen);
        ((Buffer) dataBuf).flip();
        dataBuf.getInt();
        SuperMsg reply = new SuperMsg();
        reply.msgType = dataBuf.get();
        byte[] replyData = new byte[dataLen - 1];
        dataBuf.get(replyData);
        reply.data = replyData;
        dataBuf.compact();
        return reply;
    }

    private boolean run(SocketAddress remote) throws IOException, InterruptedException {
        connected = false;
        ConnectTimeoutJob connectTimeoutThread = new ConnectTimeoutJob(this, 15000);
        connectTimeoutThread.start();

        // 创建SocketChannel
        try (SocketChannel socket = SocketChannel.open()) {
            // 准备SSL Context
            SSLContext ctx = SslContexts.createContext();
            // 从底层解决VPN自循环问题的关键点
            if (!this.mVpnService.protect(socket.socket())) {
                throw new IllegalStateException("Cannot protect the tunnel");
            }

            // The channel is blocking by default, so connect returns only when connected or
            // throws; a SocketException from here or later leads to tryFallbackGateway with
            // UNREACHABLE.
            socket.connect(remote);
            // 使用阻塞式SocketChannel，故不需要检测连接是否建立
            // 请配合readMoreDataIfNotEnough函数判读数据是否接收完整
            socket.configureBlocking(true);

            SslSessionConfig config = new SslSessionConfig();
            SSLEngine engine = ctx.createSSLEngine();
            engine.setUseClientMode(true);
            // The tunnel is a resource of this try, so it closes once the jobs end or on any
            // exception, and the socket closes after it.
            try (SslTunnel tunnel = new SslTunnel(socket, engine, config)) {
                // 进行一次握手 成功则等于建立了VPN隧道
                this.iface = handshake(tunnel, ByteBuffer.allocate(Integer.BYTES + 1800));
                // A refused login or a failed establish leaves no interface for the jobs.
                if (this.iface == null) {
                    throw new IllegalStateException("No tunnel interface");
                }
                // This lock is shared with stopConnection, so a stop either finds the job handles
                // or is seen here through stopFromUser.
                synchronized (this) {
                    // A user stop during the connect or the handshake found no job to close.
                    if (this.stopFromUser) {
                        // Returning here still runs the finally block, which closes the new
                        // interface.
                        return false;
                    }
                    tunnelSendThread = new TunnelSendJob(this, this.iface, tunnel);
                    tunnelSendThread.start();
                    tunnelReceiveThread = new TunnelReceiveJob(this, this.iface, tunnel);
                    tunnelReceiveThread.start();
                    tunnelHeartbeatThread = new TunnelHeartbeatJob(tunnel);
                    tunnelHeartbeatThread.start();
                }

                this.connected = true;
                this.mVpnService.setState(VpnStateService.State.CONNECTED);
                this.mVpnService.setLastConnectionTime(System.currentTimeMillis());

                // Waits for all three jobs; a failing send or receive job calls stopConnection,
                // which closes the others, and the heartbeat ends when its close interrupts it.
                tunnelReceiveThread.join();
                tunnelSendThread.join();
                tunnelHeartbeatThread.join();

                // Only stopConnection(true) leads to DISABLED; a job failure or stopConnection()
                // leaves the flag false and asks the service to reconnect.
                if (this.stopFromUser) {
                    this.mVpnService.setState(VpnStateService.State.DISABLED);
                } else {
                    this.mVpnService.tryReconnectTcp();
                }
            }
        } catch (SocketException e) {
            this.mVpnService.tryFallbackGateway(VpnStateService.ErrorState.UNREACHABLE);
        } catch (Throwable e) {
            // Any other failure, such as a refused login, a null interface, a bad reply frame or a
            // malformed config, is reported as TCP_CONNECT_ERROR.
            this.mVpnService.setErrorDisconnect(VpnStateService.ErrorState.TCP_CONNECT_ERROR, true);
        } finally {
            // Closes the interface on every path out of the try, ending the VPN for this session.
            ParcelFileDescriptor iface = this.iface;
            if (iface != null) {
                try {
                    iface.close();
                } catch (IOException ignored) {
                }
            }
        }

        // After a session that reached CONNECTED, this is still true once the jobs have ended.
        return this.connected;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Thread entry: runs one session against the profile's gateway and port. An out-of-range port
     * makes InetSocketAddress throw IllegalArgumentException, which ends the thread with no state
     * set here.
     */
    @Override
    public void run() {
        try {
            run(new InetSocketAddress(vpnProfile.getGateway(), vpnProfile.getPort()));
        } catch (IOException | InterruptedException e) {
            return;
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Closes each job that has started; jobs call this on failure without touching stopFromUser,
     * so run then reconnects.
     */
    public synchronized void stopConnection() {
        if (this.tunnelSendThread != null) this.tunnelSendThread.close();
        if (this.tunnelReceiveThread != null) this.tunnelReceiveThread.close();
        if (this.tunnelHeartbeatThread != null) this.tunnelHeartbeatThread.close();
    }

    /**
     * Records whether the stop came from the user before closing the jobs; true makes run end in
     * DISABLED instead of reconnecting.
     */
    public synchronized void stopConnection(boolean flag) {
        this.stopFromUser = flag;
        stopConnection();
    }
}
