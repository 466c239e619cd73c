/*
 * Sends real requests through ApiClient.sendAsync to a stub ApiServer that is started before each
 * test and stopped after it, covering registration, the location list, refused requests and the
 * network-error path. The call helper builds an ApiRequest from the stored gateways and name/value
 * pairs. It blocks until either callback fires and returns the response, or null after
 * onNetworkError. register builds on call by signing the request with a digest of username, device
 * id and a fixed salt, then returns the RegisterData of a successful answer.
 */
package org.melrera.linkvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.ApiServer;
import unnamed.ApiCallback;
import unnamed.ApiClient;
import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.AppPreferences;
import unnamed.CryptoUtil;
import unnamed.LocationData;
import unnamed.LocationInfo;
import unnamed.RegisterData;
import unnamed.UserAccount;

/** Real requests through ApiClient.sendAsync to the running stub server. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private Context context;
    private ApiServer server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        server = ApiServer.start(0);
        // pointAt receives the running server, so it has to come after start.
        TestSupport.pointAt(context, server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Sends like the app does (hosts from AppPreferences.getGateways); null = onNetworkError. */
    private ApiResponse call(String path, String... params) throws InterruptedException {
        ApiRequest request = new ApiRequest();
        // Hosts are read from AppPreferences on every call, the same way the app reads them, so
        // requests go wherever the stored gateways lead.
        request.hosts = AppPreferences.getInstance(context).getGateways();
        request.path = path;
        // params are read as name/value pairs, stepping by two. For example,
        // ("username","u","password","p") adds two params. An odd count reads past the end and
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            request.addParam(params[i], params[i + 1]);
        }
        // Atomic holders let the callback, which may run on another thread, hand its outcome to
        // the waiting test thread.
        AtomicReference<ApiResponse> answer = new AtomicReference<>();
        AtomicBoolean networkError = new AtomicBoolean();
        ApiClient.sendAsync(request, new ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                answer.set(response);
            }

            @Override
            public void onNetworkError() {
                networkError.set(true);
            }
        });
        // Waits for either outcome. After a network error, answer stays null, and callers check
        // for that null to detect a down server.
        TestSupport.waitFor(() -> answer.get() != null || networkError.get());
        return answer.get();
    }

    private RegisterData register(String username) throws InterruptedException {
        String deviceId = AppPreferences.getInstance(context).getDeviceId();
        // The secret is CryptoUtil.digest of username, device id and salt joined in that order.
        // The refusals test shows that a different secret creates no user.
        ApiResponse response = call("/api/register.json", "username", username, "deviceId", deviceId,
                "secret", CryptoUtil.digest(username + deviceId + "YOUR_REGISTER_SALT"));
        // The server's message is used as the assertion text, so a failed registration reports why
        // it failed.
        assertTrue(response.getMessage(), response.isSuccess());
        return (RegisterData) response.data;
    }

    @Test
    public void registerCreatesUserAndLocationListsDataFile() throws Exception {
        RegisterData registered = register("alice");
        UserAccount user = registered.user;
        assertEquals("alice", user.username);
        // The password is issued by the server, so it is compared with what the server stored for
        // alice.
        assertEquals(server.user("alice").getString("password"), user.password);
        // the server names itself as preferred gateway, so the app keeps talking to it
        assertEquals(server.url(), registered.preferGateway);

        ApiResponse response = call("/api/location.json", "username", user.username, "password", user.password);
        assertTrue(response.isSuccess());
        List<String> ids = new ArrayList<>();
        // locations holds plain Objects, so each one is cast to LocationInfo. Order matters,
        // because the list equality checks us1, de1, jp1 in sequence.
        for (Object location : ((LocationData) response.data).locations) {
            ids.add(((LocationInfo) location).id);
        }
        assertEquals(List.of("us1", "de1", "jp1"), ids);
        assertNotNull(((LocationData) response.data).version);
    }

    @Test
    public void refusals() throws Exception {
        // a register secret that isn't the digest of username + device id + salt creates nobody
        ApiResponse badSecret = call("/api/register.json", "username", "mallory", "deviceId", "d", "secret", "x");
        assertFalse(badSecret.isSuccess());
        assertNull(server.user("mallory"));

        UserAccount user = register("bob").user;
        ApiResponse wrongPassword = call("/api/location.json", "username", user.username, "password", "wrong");
        assertFalse(wrongPassword.isSuccess());
        // A refused login still arrives as a response, with a negative status and a non-empty
        // message, rather than as a network error.
        assertTrue(wrongPassword.status < 0);
        assertFalse(wrongPassword.getMessage().isEmpty());

        // a free user gets -15 for the VIP-only location, and no payment apply is accepted
        assertEquals(-15, call("/api/acquire.json", "username", user.username, "password", user.password,
                "location", TestSupport.VIP_LOCATION).status);
        assertFalse(call("/api/payment/applyGooglePayment.json", "username", user.username,
                "password", user.password, "productId", "vip_1_month", "token", "t").isSuccess());
    }

    @Test
    public void serverDownEndsInNetworkError() throws Exception {
        // The server is stopped before the call, so no response arrives and call returns null
        // through onNetworkError. tearDown then calls stop a second time.
        server.stop();
        assertNull(call("/api/location.json", "username", "u", "password", "p"));
    }
}
