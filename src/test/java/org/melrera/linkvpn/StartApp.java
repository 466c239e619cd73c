// Starts the app: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package org.melrera.linkvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melrera.linkvpn.activity.AutoRegisterActivity;
import org.melrera.linkvpn.activity.MainActivity;
import org.melrera.linkvpn.activity.ReportActivity;
import org.melrera.linkvpn.logic.CharonVpnService;
import org.melrera.linkvpn.logic.VpnStateService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.ApiServer;
import stubserver.GatewayServer;
import unnamed.LocationInfo;

/**
 * The start example. Robolectric is the host, stubs/server the servers, the app does the rest:
 * first start without a stored user (registration, location load), the main screen (texts and
 * target/start-main.png), connect through the stub TLS gateway, disconnect, the report screen
 * (texts and target/start-report.png). Its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TunnelTest.ShadowTunBuilder.class, qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private Application app;
    private VpnStateService state;
    private ServiceController<CharonVpnService> vpn;
    private String lastState;
    private final Set<Dialog> printedDialogs = new HashSet<>();

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The gateway checks its logins against the API server's accounts.
        ApiServer server = ApiServer.start(0);
        GatewayServer gateway = GatewayServer.start(0, server);
        try {
            server.setTcpGateway("127.0.0.1", gateway.port());
            TestSupport.pointAt(app, server);
            System.out.println("API server " + server.url() + ", TLS gateway 127.0.0.1:" + gateway.port());
            // The host's part: VpnStateService is bound for whoever binds it, VPN consent is given.
            state = TestSupport.bindStateService(app);
            ShadowVpnService.setPrepareResult(null);

            // First start: no stored user, MainActivity hands off to AutoRegisterActivity in onCreate.
            MainActivity first = Robolectric.buildActivity(MainActivity.class).create().get();
            Intent register = shadowOf(first).getNextStartedActivity();
            AutoRegisterActivity registering = Robolectric.buildActivity(AutoRegisterActivity.class, register).setup().get();
            waitFor("registration opens the main screen", () -> shadowOf(registering).peekNextStartedActivity() != null);
            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    shadowOf(registering).getNextStartedActivity()).setup().get();
            waitFor("the locations load", () -> main.locationList.size() > 0);
            for (Object location : main.locationList) {
                System.out.println("location: " + ((LocationInfo) location).name);
            }
            waitFor("the splash ends", () -> main.splashView.getVisibility() == View.GONE);
            show("Main screen", main, "start-main.png");

            // Connect through the app's own button; the host starts the services it asks for.
            main.findViewById(R.id.btnConnect).performClick();
            waitFor("state CONNECTED", () -> reached(VpnStateService.State.CONNECTED));
            System.out.println("gateway logins: " + gateway.logins().size());
            nextReport();
            TextView status = main.findViewById(R.id.textStatus);
            waitFor("the main screen shows it", () -> status.getText().toString().equals(app.getString(R.string.vpn_connected)));
            System.out.println("main screen status: " + status.getText());
            Thread.sleep(2000); // a session of 2 s for the report

            // Disconnect through the same button (now the app's disconnect path).
            main.findViewById(R.id.btnConnect).performClick();
            waitFor("state DISABLED", () -> reached(VpnStateService.State.DISABLED));
            show("Report screen", Robolectric.buildActivity(ReportActivity.class, nextReport()).setup().get(), "start-report.png");
        } finally {
            if (vpn != null) {
                vpn.destroy();
            }
            gateway.stop();
            server.stop();
        }
    }

    /** Delivers the service starts the app asked for; prints the state when it changes. */
    private boolean reached(VpnStateService.State wanted) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(VpnStateService.class.getName())) {
                state.onStartCommand(intent, 0, 1);
            } else if (intent.getComponent().getClassName().equals(CharonVpnService.class.getName())) {
                vpn = vpn == null ? Robolectric.buildService(CharonVpnService.class, intent).create() : vpn.withIntent(intent);
                vpn.startCommand(0, 1);
            }
        }
        String now = "state: " + state.getState()
                + (state.getErrorState() == VpnStateService.ErrorState.NO_ERROR ? "" : " (" + state.getErrorState() + ")");
        if (!now.equals(lastState)) {
            System.out.println(lastState = now);
        }
        return state.getState() == wanted;
    }

    /** The activity the app started next (VpnStateService opens it from its thread), which must be the report. */
    private Intent nextReport() throws InterruptedException {
        waitFor("the app opens ReportActivity", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent report = shadowOf(app).getNextStartedActivity();
        if (!report.getComponent().getClassName().equals(ReportActivity.class.getName())) {
            throw new AssertionError("not the report: " + report);
        }
        System.out.println("the app opened ReportActivity: connected=" + report.getBooleanExtra("connected", false)
                + ", duration=" + report.getLongExtra("duration", 0) + " ms");
        return report;
    }

    /** Lets the main looper (and its clock) run until the step happened; fails after 20 s. */
    private static void waitFor(String step, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("never happened: " + step);
        }
    }

    /** Prints the visible texts of the activity's window (and of new dialogs) and saves it as target/<png>. */
    private void show(String heading, Activity activity, String png) throws Exception {
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        System.out.println("== " + heading + " ==");
        printTexts(decor);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && printedDialogs.add(dialog)) {
                System.out.println("-- dialog on top (not in the screenshot) --");
                printTexts(dialog.getWindow().getDecorView());
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/" + png);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
