/*
 * Covers the registration path that MainActivity takes when no user is stored, and
 * LocationActivity's list and selection. For registration it tests AutoRegisterActivity's retry
 * after a failed request, its notification permission request and the consent step that follows.
 * registerIntent creates MainActivity only and captures the AutoRegisterActivity intent it starts.
 * Each registration test launches that screen with the captured intent. setUp clears the
 * AppPreferences singleton and points the app at a fresh stub server, so userInfo reflects only
 * what the current test stores.
 */
package org.melrera.linkvpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.internal.consent_sdk.zza;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.melrera.linkvpn.activity.AutoRegisterActivity;
import org.melrera.linkvpn.activity.LocationActivity;
import org.melrera.linkvpn.activity.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import stubserver.ApiServer;
import unnamed.AppPreferences;

/**
 * First start and registration (retry, consent after permission 101) and picking a location,
 * against the stub API server.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterLocationTest {
    private ApiServer server;
    private Context context;

    @Before
    public void setUp() {
        AppPreferences.instance = null;
        context = RuntimeEnvironment.getApplication();
        server = ApiServer.start(0);
        TestSupport.pointAt(context, server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The intent MainActivity sends when no user is stored (it finishes in onCreate, so Android goes no further). */
    private Intent registerIntent() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AutoRegisterActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void firstStartRegistersAndOpensMainScreen() throws Exception {
        AutoRegisterActivity activity = Robolectric.buildActivity(AutoRegisterActivity.class, registerIntent()).setup().get();

        // Registration is asynchronous, so the test polls until a user is stored before checking
        // the next screen.
        TestSupport.waitFor(() -> AppPreferences.getInstance(context).userInfo != null);
        assertNotNull(AppPreferences.getInstance(context).userInfo.username);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverDownShowsRetryAndRetrySucceedsOnceServerAnswers() throws Exception {
        // The port is kept so the server can restart on it, because the app still holds the
        // address set in setUp.
        int port = server.port();
        server.stop();
        AutoRegisterActivity activity = Robolectric.buildActivity(AutoRegisterActivity.class, registerIntent()).setup().get();
        View retry = activity.findViewById(R.id.retry_wrapper);

        TestSupport.waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.loading_wrapper).getVisibility());
        // Any non-empty error text passes, since its wording is not pinned down.
        assertTrue(((TextView) activity.findViewById(R.id.textError)).getText().length() > 0);
        assertNull(AppPreferences.getInstance(context).userInfo);

        server = ApiServer.start(port);
        activity.findViewById(R.id.btn_retry).performClick();
        // The retry view hides as soon as it is clicked, before the new register request answers.
        assertEquals(View.GONE, retry.getVisibility());
        TestSupport.waitFor(() -> AppPreferences.getInstance(context).userInfo != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationPermission101RequestsConsentThroughTheConsentRole() throws Exception {
        AutoRegisterActivity activity = Robolectric.buildActivity(AutoRegisterActivity.class, registerIntent()).setup().get();
        // Taken before any permission result so its status can be checked after each one.
        zza consent = zza.zza(activity).zzb();
        // The registration screen asks for the notification permission as it starts.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);

        // A result with request code 100 does not match the permission request's 101, so consent
        // stays unknown.
        activity.onRequestPermissionsResult(100, new String[0], new int[0]);
        ShadowLooper.idleMainLooper();
        assertEquals(zza.STATUS_UNKNOWN, consent.getConsentStatus());

        // Granting in the shadow as well makes a permission check agree with the granted result
        // passed in next.
        shadowOf(activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        // Only the 101 result with the permission granted moves consent to not required.
        assertEquals(zza.STATUS_NOT_REQUIRED, consent.getConsentStatus());
    }

    @Test
    public void locationListShowsStoredLocationsAndTapStoresSelection() throws Exception {
        // The server's locations, stored as the main screen stores them after /api/location.json.
        JSONArray locations = new JSONObject(new String(Files.readAllBytes(
                new File("stubs/server/stubserver/data.json").toPath()), "UTF-8")).getJSONArray("locations");
        // Writes straight to the preference file the app uses, with the keys the app reads.
        SharedPreferences prefs = context.getSharedPreferences("ship_preference", Context.MODE_PRIVATE);
        prefs.edit()
                .putString("KEY_LOCATION_LIST", locations.toString())
                .putString("KEY_CURRENT_LOCATION", locations.getJSONObject(0).getString("id"))
                .commit();
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listLocation);
        ListAdapter adapter = list.getAdapter();

        assertEquals(locations.length(), adapter.getCount());
        View first = adapter.getView(0, null, list);
        View second = adapter.getView(1, null, list);
        assertEquals(locations.getJSONObject(0).getString("name"), ((TextView) first.findViewById(R.id.textLocationName)).getText().toString());
        // The stored current location is the first entry, so only its row shows the selected mark.
        assertEquals(View.VISIBLE, first.findViewById(R.id.imageSelected).getVisibility());
        assertEquals(View.INVISIBLE, second.findViewById(R.id.imageSelected).getVisibility());

        // Clicking the row view stores both the id and the name, sets RESULT_OK and finishes the
        // screen.
        second.performClick();
        assertEquals(locations.getJSONObject(1).getString("id"), prefs.getString("KEY_CURRENT_LOCATION", null));
        assertEquals(locations.getJSONObject(1).getString("name"), prefs.getString("KEY_CURRENT_LOCATION_NAME", null));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
