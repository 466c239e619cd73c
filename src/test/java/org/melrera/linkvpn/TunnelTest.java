package org.melrera.linkvpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melrera.linkvpn.data.VpnProfile;
import org.melrera.linkvpn.logic.CharonVpnService;
import org.melrera.linkvpn.logic.TcpConnection;
import org.melrera.linkvpn.logic.VpnStateService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;
import stubserver.GatewayServer;
import unnamed.AppPreferences;
import unnamed.UserAccount;

/**
 * The TCP/TLS tunnel: TcpConnection of a running CharonVpnService against the stub TLS gateway.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TunnelTest.ShadowTunBuilder.class)
public class TunnelTest {
    /**
     * The host's part of VpnService.Builder (BUILD-NOTES.md). It keeps what the app configures;
     * the interface is a file opened for reading and writing (Robolectric's createPipe gives only
     * one-way ends): the tunnel reads what a test appends and writes its replies after it.
     */
    @Implements(VpnService.Builder.class)
    public static class ShadowTunBuilder {
        static final List<String> config = new ArrayList<>();
        static File tun;

        @RealObject
        private VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            config.add("address " + address + "/" + prefixLength);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            config.add("route " + address + "/" + prefixLength);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            config.add("dns " + address);
            return builder;
        }

        /** The framework's versions check that the package is installed; these only record it. */
        @Implementation
        protected VpnService.Builder addAllowedApplication(String packageName) {
            config.add("allow " + packageName);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) {
            config.add("disallow " + packageName);
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            tun = File.createTempFile("tun", ".bin");
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    private Application app;
    private ApiServer server;
    private GatewayServer gateway;
    private VpnStateService state;
    private ServiceController<CharonVpnService> vpn;
    private UserAccount user;

    @Before
    public void setUp() throws Exception {
        AppPreferences.instance = null;
        ShadowTunBuilder.config.clear();
        ShadowTunBuilder.tun = null;
        app = RuntimeEnvironment.getApplication();
        server = ApiServer.start(0);
        gateway = GatewayServer.start(0, server);
        // Before the service is created, so that it holds the same AppPreferences as the tests.
        TestSupport.pointAt(app, server);
        user = TestSupport.storeUser(app, server);
        state = TestSupport.bindStateService(app);
        vpn = Robolectric.buildService(CharonVpnService.class).create();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        vpn.destroy();
        gateway.stop();
        server.stop();
    }

    private static void waitFor(long millis, BooleanSupplier condition) throws InterruptedException {
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 50) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private TcpConnection connect(int port) {
        TcpConnection connection = newConnection(port);
        connection.start();
        return connection;
    }

    private TcpConnection newConnection(int port) {
        VpnProfile profile = new VpnProfile();
        profile.setName("LinkVPN");
        profile.setGateway("127.0.0.1");
        profile.setPort(port);
        profile.setUsername(user.username);
        profile.setPassword(user.password);
        profile.setGwType(2);
        return new TcpConnection(vpn.get(), profile, AppPreferences.getInstance(app));
    }

    @Test
    public void loginGetsConfigAndPacketsAreEchoed() throws Exception {
        TcpConnection connection = connect(gateway.port());
        waitFor(10000, () -> state.getState() == VpnStateService.State.CONNECTED);

        JSONObject login = new JSONObject(gateway.logins().get(0));
        assertEquals(user.username, login.getString("u"));
        assertEquals(user.password, login.getString("p"));
        assertEquals("1", login.getString("v"));
        // Then the app filter of the default mode: only "disallow ..." entries (see below).
        assertEquals(Arrays.asList("address 10.7.0.2/32", "route 0.0.0.0/0", "dns 10.7.0.1"),
                ShadowTunBuilder.config.subList(0, 3));
        assertTrue(ShadowTunBuilder.config.contains("disallow " + app.getPackageName()));

        // A packet from an app reaches the gateway; its echo is written back to the interface.
        byte[] packet = {0x45, 0, 0, 20, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        Files.write(ShadowTunBuilder.tun.toPath(), packet, StandardOpenOption.APPEND);
        waitFor(10000, () -> ShadowTunBuilder.tun.length() == 2L * packet.length);
        assertArrayEquals(packet, gateway.packets().get(0));
        byte[] tun = Files.readAllBytes(ShadowTunBuilder.tun.toPath());
        assertArrayEquals(packet, Arrays.copyOfRange(tun, packet.length, tun.length));

        // A user stop ends the session without a reconnect.
        connection.stopConnection(true);
        connection.join(10000);
        waitFor(10000, () -> state.getState() == VpnStateService.State.DISABLED);
        assertEquals(1, gateway.logins().size());
    }

    @Test
    public void configFrameUpToTheLengthLimitIsRead() throws Exception {
        // A split-tunnel route list fills the config frame close to its 1800-byte limit.
        StringBuilder routes = new StringBuilder();
        int count = 0;
        while (routes.length() < 1690) {
            routes.append("10.").append(count++).append(".0.0/16 ");
        }
        gateway.config = "{\"ip\":\"10.7.0.2\",\"route\":\"" + routes + "\"}";
        connect(gateway.port());
        waitFor(10000, () -> state.getState() == VpnStateService.State.CONNECTED);
        assertTrue(ShadowTunBuilder.config.contains("route 10." + (count - 1) + ".0.0/16"));
    }

    @Test
    public void userStopBeforeTheLoginIsAnsweredEndsTheSession() throws Exception {
        // The stop comes while no job exists yet, as during the connect and the handshake.
        TcpConnection connection = newConnection(gateway.port());
        connection.stopConnection(true);
        connection.start();
        connection.join(10000);
        assertFalse(connection.isAlive());
        assertEquals(1, gateway.logins().size());
        assertEquals(VpnStateService.State.DISABLED, state.getState());
    }

    @Test
    public void unreachableGatewayEndsInUnreachable() throws Exception {
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        connect(closedPort).join(10000);
        // No other gateway is left to fall back to.
        waitFor(10000, () -> state.getErrorState() == VpnStateService.ErrorState.UNREACHABLE);
    }

    @Test
    public void silentGatewayTimesOut() throws Exception {
        gateway.silent = true;
        TcpConnection connection = connect(gateway.port());
        // ConnectTimeoutJob gives up after 15 s and interrupts the blocked handshake.
        connection.join(20000);
        waitFor(5000, () -> state.getErrorState() == VpnStateService.ErrorState.TCP_CONNECT_ERROR);
        assertEquals(0, gateway.logins().size());
    }

    @Test
    public void smartProxyGmsAndTcpModeSettingsReachTheTunnel() throws Exception {
        // As the settings screens store them (ScreensTest).
        AppPreferences prefs = AppPreferences.getInstance(app);
        prefs.allowedApps.add("com.example.chat");
        prefs.saveAllowedApps();
        prefs.prefs.edit().putBoolean("KEY_SMART_PROXY_ENABLE", true)
                .putBoolean("KEY_PROXY_GMS_ENABLE", true).putBoolean("KEY_TCP_MODE_ENABLE", true).commit();
        server.setTcpGateway("127.0.0.1", gateway.port());

        vpn.withIntent(new Intent(app, CharonVpnService.class)
                .putExtra(CharonVpnService.KEY_LOCATION, TestSupport.FREE_LOCATION)).startCommand(0, 1);
        waitFor(10000, () -> state.getState() == VpnStateService.State.CONNECTED);

        assertEquals("true", server.requests("/api/acquire.json").get(0).getString("tcpOnly"));
        // Smart mode: only the chosen app and, with the GMS option, the fixed GMS set use the tunnel.
        assertEquals(Arrays.asList("allow com.example.chat", "allow com.google.android.gms", "allow android",
                        "allow com.google.android.gsf", "allow com.android.providers.downloads",
                        "allow com.android.providers.downloads.ui"),
                ShadowTunBuilder.config.subList(3, ShadowTunBuilder.config.size()));
    }
}
