package org.melrera.linkvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;

import org.melrera.linkvpn.logic.VpnStateService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import stubserver.ApiServer;
import unnamed.AppPreferences;
import unnamed.UserAccount;

/** Points the app at the stub API server and waits for answers posted to the main looper. */
public final class TestSupport {
    /** Locations of stubs/server/stubserver/data.json: one for everyone, one VIP-only. */
    public static final String FREE_LOCATION = "us1";
    public static final String VIP_LOCATION = "jp1";

    /** The app's own setting KEY_PREFER_GW_2 names the server; AppPreferences is read afresh. */
    public static void pointAt(Context context, ApiServer server) {
        context.getSharedPreferences("ship_preference", 4).edit().putString("KEY_PREFER_GW_2", server.url()).commit();
        AppPreferences.instance = null;
    }

    /** The host's part: a VpnStateService that binding it gives (the screens, CharonVpnService). */
    public static VpnStateService bindStateService(Application app) {
        VpnStateService state = Robolectric.buildService(VpnStateService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnStateService.class), state.onBind(null));
        return state;
    }

    /** A user the server knows, stored as the app's account (as after registration). */
    public static UserAccount storeUser(Context context, ApiServer server) throws Exception {
        JSONObject user = server.addUser("test-" + System.nanoTime());
        UserAccount account = new UserAccount(user);
        AppPreferences.getInstance(context).saveUser(account);
        return account;
    }

    /** Idles the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}
