package org.melrera.linkvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melrera.linkvpn.activity.MainActivity;
import org.melrera.linkvpn.activity.ReportActivity;
import org.melrera.linkvpn.activity.VpnDialogActivity;
import org.melrera.linkvpn.data.VpnProfile;
import org.melrera.linkvpn.logic.CharonVpnService;
import org.melrera.linkvpn.logic.Hy2Connection;
import org.melrera.linkvpn.logic.VpnStateService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;
import stubserver.GatewayServer;
import unnamed.AppPreferences;
import unnamed.GatewayVo;
import unnamed.RetryClickListener;
import unnamed.UserAccount;

/**
 * Connect and disconnect through the real CharonVpnService and VpnStateService, against the stub
 * API server (acquire) and the stub TLS gateway (tunnel).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TunnelTest.ShadowTunBuilder.class)
public class VpnServiceTest {
    private Application app;
    private ApiServer server;
    private GatewayServer gateway;
    private VpnStateService state;
    private ServiceController<CharonVpnService> vpn;
    private UserAccount user;

    @Before
    public void setUp() throws Exception {
        AppPreferences.instance = null;
        ShadowVpnService.setPrepareResult(null);
        app = RuntimeEnvironment.getApplication();
        server = ApiServer.start(0);
        gateway = GatewayServer.start(0, server);
        TestSupport.pointAt(app, server);
        user = TestSupport.storeUser(app, server);
        // The host binds VpnStateService for CharonVpnService (and the screens).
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

    /** Like TestSupport.waitFor, but the main looper's clock moves on too (delayed jobs run). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void connect(String location) {
        Intent intent = new Intent(app, CharonVpnService.class);
        intent.putExtra(CharonVpnService.KEY_LOCATION, location);
        vpn.withIntent(intent).startCommand(0, 1);
    }

    private int requests(String path) {
        try {
            return server.requests(path).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private Intent nextReport() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (ReportActivity.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private Intent nextVpnCommand() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (CharonVpnService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void connectsThroughTheTunnelAndUserDisconnectShowsReport() throws Exception {
        // The native transports are absent here: their gateways are skipped by the service.
        assertFalse(CharonVpnService.STRONGSWAN_JNI_LOADED);
        assertFalse(Hy2Connection.HY2_JNI_LOADED);
        server.setTcpGateway("127.0.0.1", gateway.port());
        // The main screen starts the state service with its notification.
        state.onStartCommand(new Intent().putExtra(VpnStateService.INIT_SHOW_NOTIFY, true), 0, 1);

        connect(TestSupport.FREE_LOCATION);
        waitFor(() -> state.getState() == VpnStateService.State.CONNECTED);
        assertEquals(1, gateway.logins().size());
        assertTrue(nextReport().getBooleanExtra("connected", false));
        // The notification follows the state; its button opens VpnDialogActivity to disconnect.
        ShadowLooper.idleMainLooper();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notify_connected), shadowOf(notification).getContentText());
        assertEquals(app.getString(R.string.notify_action_disconnect), notification.actions[0].title);
        Intent action = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(VpnDialogActivity.class.getName(), action.getComponent().getClassName());
        assertEquals("NOTIFY_ACTION_CONNECT_BTN", action.getStringExtra("NOTIFY_ACTION_KEY"));
        // The connect is reported to the server 4 s later.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor(() -> requests("/api/connectionLog.json") > 0);

        // A user disconnect: VpnStateService asks CharonVpnService (the host delivers the command).
        Thread.sleep(1100);
        state.disconnect();
        vpn.withIntent(nextVpnCommand()).startCommand(0, 2);
        waitFor(() -> state.getState() == VpnStateService.State.DISABLED);
        Intent report = nextReport();
        assertFalse(report.getBooleanExtra("connected", true));
        assertTrue(report.getLongExtra("duration", 0) >= 1000);
    }

    @Test
    public void failingFirstGatewayFallsBackToTheNext() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        server.setTcpGateway("127.0.0.1", closedPort);
        server.setTcpBackGateway("127.0.0.1", gateway.port());
        // Set by the main screen from the server's settings: the probe results are reported.
        AppPreferences.getInstance(app).prefs.edit().putBoolean("KEY_SEND_SPEED_STAT", true).commit();

        connect(TestSupport.FREE_LOCATION);
        waitFor(() -> state.getState() == VpnStateService.State.CONNECTED);
        assertEquals(1, gateway.logins().size());
        assertEquals(VpnStateService.ErrorState.NO_ERROR, state.getErrorState());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor(() -> requests("/api/speedStat.json") == 1);
        assertTrue(server.requests("/api/speedStat.json").get(0).getString("speedStat").contains("127.0.0.1"));
    }

    @Test
    public void timeLimitEndsTheSession() throws Exception {
        server.user(user.username).put("timeLimit", 2);
        server.setTcpGateway("127.0.0.1", gateway.port());
        connect(TestSupport.FREE_LOCATION);
        waitFor(() -> state.getState() == VpnStateService.State.CONNECTED);

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        waitFor(() -> state.getState() == VpnStateService.State.DISABLED);
        assertEquals(1, gateway.logins().size());
    }

    @Test
    public void reconnectDropsTheTunnelAndConnectsAgain() throws Exception {
        server.setTcpGateway("127.0.0.1", gateway.port());
        connect(TestSupport.FREE_LOCATION);
        waitFor(() -> state.getState() == VpnStateService.State.CONNECTED);

        // The notification's reconnect (VpnDialogActivity): the saved location is acquired again.
        AppPreferences.getInstance(app).prefs.edit().putString("KEY_CURRENT_LOCATION", TestSupport.FREE_LOCATION).commit();
        Intent intent = new Intent(app, CharonVpnService.class);
        intent.putExtra(CharonVpnService.KEY_RECONNECT, true);
        vpn.withIntent(intent).startCommand(0, 2);
        waitFor(() -> gateway.logins().size() == 2 && state.getState() == VpnStateService.State.CONNECTED);
        assertEquals(2, requests("/api/acquire.json"));
    }

    @Test
    public void acquireRefusalsEndInTheirErrorStates() throws Exception {
        // -15: a VIP-only location for a free user; no status report for it.
        connect(TestSupport.VIP_LOCATION);
        waitFor(() -> state.getErrorState() == VpnStateService.ErrorState.PURCHASE_REQUIRED);

        // -11: the VIP membership has expired; reported to the server.
        server.user(user.username).put("vipType", 1).put("vipEndSec", 1);
        connect(TestSupport.FREE_LOCATION);
        waitFor(() -> state.getErrorState() == VpnStateService.ErrorState.VIP_EXPIRED);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor(() -> requests("/api/connectionLog.json") == 1);

        // Any other failure (here: no server answers) is ACQUIRE_FAIL.
        server.stop();
        connect(TestSupport.FREE_LOCATION);
        waitFor(() -> state.getErrorState() == VpnStateService.ErrorState.ACQUIRE_FAIL);
        assertTrue(gateway.logins().isEmpty());
    }

    @Test
    public void failuresStayOnTheMainScreenWithoutReport() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> main.locationList.size() == 3);
        TextView status = main.findViewById(R.id.textStatus);
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        server.setTcpGateway("127.0.0.1", closedPort);
        VpnStateService.ErrorState[] failures = {VpnStateService.ErrorState.UNREACHABLE,
                VpnStateService.ErrorState.PURCHASE_REQUIRED, VpnStateService.ErrorState.ACQUIRE_FAIL};
        for (VpnStateService.ErrorState failure : failures) {
            if (failure == VpnStateService.ErrorState.PURCHASE_REQUIRED) {
                main.appData.prefs.edit().putString("KEY_CURRENT_LOCATION", TestSupport.VIP_LOCATION).commit();
            } else if (failure == VpnStateService.ErrorState.ACQUIRE_FAIL) {
                server.stop();
            }
            // The connect button, then the retry it turns into; the host delivers the service starts.
            main.findViewById(R.id.btnConnect).performClick();
            waitFor(() -> deliverCommands() && state.getErrorState() == failure);
            // The screen's own disconnect after the error, and a while after it.
            waitFor(() -> deliverCommands() && state.getState() == VpnStateService.State.DISABLED);
            Thread.sleep(200);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            deliverCommands();
            Thread.sleep(200);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(failure, state.getErrorState());
            assertEquals(VpnStateService.State.DISABLED, state.getState());
            assertEquals(app.getString(R.string.vpn_error), status.getText().toString());
            assertTrue(shadowOf(main.<View>findViewById(R.id.btnConnect)).getOnClickListener() instanceof RetryClickListener);
            assertNull(nextReport());
        }
    }

    /** The host's part: starts CharonVpnService with each command the app sent it. */
    private boolean deliverCommands() {
        for (Intent intent; (intent = nextVpnCommand()) != null; ) {
            vpn.withIntent(intent).startCommand(0, 1);
        }
        return true;
    }

    @Test
    public void gatewayRefusesASignInPairTheServerDoesNotHold() throws Exception {
        // The stored account's sign-in pair was dropped by the server: acquire is granted on the
        // account's username and password, the gateway login carries the sign-in pair.
        user.signInUsername = "someone@example.com";
        user.signInPassword = "revoked";
        AppPreferences.getInstance(app).saveUser(user);
        TunnelTest.ShadowTunBuilder.config.clear();
        server.setTcpGateway("127.0.0.1", gateway.port());
        connect(TestSupport.FREE_LOCATION);
        // Without idling: the acquire's answer is stored on the main thread, after the profile is built.
        for (int i = 0; i < 200 && gateway.refusedLogins().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("someone@example.com", new JSONObject(gateway.refusedLogins().get(0)).getString("u"));
        // Without an interface no job runs: the failure is shown, never a connection.
        waitFor(() -> state.getErrorState() == VpnStateService.ErrorState.TCP_CONNECT_ERROR);
        assertTrue(TunnelTest.ShadowTunBuilder.config.isEmpty());
        assertNull(nextReport());
    }

    @Test
    public void hy2ConfigTakesPlaceholderValuesAsGiven() throws Exception {
        // The template and the gateway's placeholders as an acquire hands them over.
        AppPreferences.getInstance(app).prefs.edit()
                .putString("KEY_CONFIG_HY2_TEMPLATE", "server: @HOST:443\nauth: @PASSWORD\n").commit();
        VpnProfile profile = new VpnProfile();
        profile.setGatewayVo(new GatewayVo(new JSONObject()
                .put("placeholders", new JSONObject().put("@HOST", "127.0.0.1").put("@PASSWORD", "p$1\\x"))));
        try {
            new Hy2Connection(vpn.get(), profile, AppPreferences.getInstance(app), null).run();
        } catch (UnsatisfiedLinkError expected) {
            // the Hysteria2 client itself is absent; its config file is written before it starts
        }
        assertEquals("server: 127.0.0.1:443\nauth: p$1\\x\n",
                new String(Files.readAllBytes(new File(app.getFilesDir(), "hy2_config.yaml").toPath()), StandardCharsets.UTF_8));
    }
}
