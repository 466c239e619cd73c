package unnamed;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.CompoundButton;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.background.systemalarm.ConstraintProxy$BatteryChargingProxy;
import androidx.work.impl.background.systemalarm.ConstraintProxy$BatteryNotLowProxy;
import androidx.work.impl.background.systemalarm.ConstraintProxy$NetworkStateProxy;
import androidx.work.impl.background.systemalarm.ConstraintProxy$StorageNotLowProxy;
import androidx.work.impl.background.systemalarm.ConstraintProxyUpdateReceiver;

import com.google.android.gms.internal.play_billing.zzjd;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.chromium.net.InlineExecutionProhibitedException;
import org.melrera.linkvpn.activity.SmartRouteActivity;
import org.melrera.linkvpn.logic.GatewaySpeed;
import org.json.JSONObject;

/**
 * Runs one of several unrelated jobs chosen by kind; first, second and third hold that job's
 * arguments, and each case casts them to the types it expects.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public Object first;
    public Object second;
    public Object third;

    public TaskRunnable(int kind) {
        this.kind = kind;
    }

    public TaskRunnable(Object f, Object s, Object t, int kind) {
        this.kind = kind;
        this.first = f;
        this.second = s;
        this.third = t;
    }

    /**
     * Argument order differs from the four-argument constructor: t goes to third, f to first and s
     * to second. The boolean is ignored and only tells the overloads apart.
     */
    public TaskRunnable(Object t, Object f, Object s, int kind, boolean unused) {
        this.kind = kind;
        this.first = f;
        this.second = s;
        this.third = t;
    }

    /**
     * Kind 3 runs r unless run() executes on thread t.
     */
    public TaskRunnable(Runnable r, Thread t) {
        this.kind = 3;
        this.first = r;
        this.second = t;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Context context = (Context) second;
                AppPreferences pref = (AppPreferences) first;

                // With no signed-in user nothing is sent.
                UserAccount user = pref.userInfo;
                if (user != null) {
                    ApiRequest apiRequest = new ApiRequest();
                    apiRequest.baseUrl = pref.getGateways();
                    apiRequest.path = "/api/speedStat.json";
                    apiRequest.addParam("username", user.username);
                    apiRequest.addParam("password", user.password);
                    apiRequest.addParam("signInUsername", user.signInUsername);
                    apiRequest.addParam("signInPassword", user.signInPassword);
                    apiRequest.addParam("loginType", user.loginType + "");
                    apiRequest.addParam("userIp", pref.prefs.getString("KEY_USER_IP", ""));
                    apiRequest.addParam("platform", "a");
                    apiRequest.addParam("alias", AppInfoUtil.getAlias(context));
                    apiRequest.addParam("channel", AppInfoUtil.getChannel(context));
                    apiRequest.addParam("appVersionCode", VersionUtil.getVersionCode(context) + "");
                    apiRequest.addParam("appVersion", VersionUtil.getVersionName(context));
                    apiRequest.addParam("androidVersion", Build.VERSION.SDK_INT + "");
                    // Build fields are replaced by an empty string when null so every parameter is
                    // present.
                    apiRequest.addParam("manufacturer", Build.MANUFACTURER != null ? Build.MANUFACTURER : "");
                    apiRequest.addParam("model", Build.MODEL != null ? Build.MODEL : "");
                    apiRequest.addParam("display", Build.DISPLAY != null ? Build.DISPLAY : "");
                    apiRequest.addParam("sign", AppInfoUtil.getSign(context));

                    try {
                        JSONObject speedJSON = new JSONObject();
                        // JSONObject.put replaces an existing key, so two gateways with the same
                        // host leave only the later speed.
                        for (GatewaySpeed gatewaySpeed : (List<GatewaySpeed>) third) {
                            speedJSON.put(gatewaySpeed.getGatewayVo().host, gatewaySpeed.getSpeed());
                        }
                        apiRequest.addParam("speedStat", speedJSON.toString());
                        // Any failure while building the JSON or sending is printed and dropped.
                        ApiClient.sendAsync(apiRequest, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            case 1: {
                String purchaseToken = (String) first;
                // The request is submitted only when a token is present.
                if (purchaseToken != null) {
                    Message request = new Message(7);
                    request.payload = purchaseToken;
                    ((PurchaseClient) third).service.submit(request, (ConfigHandler) second);
                } else {
                    Checks.fail("Purchase token must be set");
                }
                return;
            }
            case 2: {
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) third;
                Context context = (Context) second;
                Intent intent = (Intent) first;
                try {
                    // A missing extra reads as false, which disables that proxy component.
                    boolean batteryNotLow = intent.getBooleanExtra("KEY_BATTERY_NOT_LOW_PROXY_ENABLED", false);
                    boolean batteryCharging = intent.getBooleanExtra("KEY_BATTERY_CHARGING_PROXY_ENABLED", false);
                    boolean storageNotLow = intent.getBooleanExtra("KEY_STORAGE_NOT_LOW_PROXY_ENABLED", false);
                    boolean networkState = intent.getBooleanExtra("KEY_NETWORK_STATE_PROXY_ENABLED", false);
                    Logger2.getLogger().info(ConstraintProxyUpdateReceiver.TAG,
                            "Updating proxies: BatteryNotLowProxy enabled (" + batteryNotLow
                            + "), BatteryChargingProxy enabled (" + batteryCharging + "), StorageNotLowProxy ("
                            + storageNotLow + "), NetworkStateProxy enabled (" + networkState + ")");
                    ComponentHelper.setComponentEnabled(context, ConstraintProxy$BatteryNotLowProxy.class, batteryNotLow);
                    ComponentHelper.setComponentEnabled(context, ConstraintProxy$BatteryChargingProxy.class, batteryCharging);
                    ComponentHelper.setComponentEnabled(context, ConstraintProxy$StorageNotLowProxy.class, storageNotLow);
                    ComponentHelper.setComponentEnabled(context, ConstraintProxy$NetworkStateProxy.class, networkState);
                } finally {
                    // Runs in finally so the pending broadcast is always finished, even if
                    // toggling a component throws.
                    pendingResult.finish();
                }
                return;
            }
            case 3: {
                Thread prev = Thread.currentThread();
                Thread expected = (Thread) second;
                // On the prohibited thread the runnable is not run; the exception is stored in
                // third instead of thrown.
                if (prev == expected) {
                    Throwable exception = new InlineExecutionProhibitedException();
                    third = exception;
                } else {
                    ((Runnable) first).run();
                }
                return;
            }
            case 4: {
                String workId = (String) second;
                ResultFuture future = (ResultFuture) third;
                ResultListener resultListener = (ResultListener) first;
                // A failed or interrupted wait reports true. CancellationException is not caught
                // and leaves run(), and a null result throws on unboxing.
                boolean val = true;
                try {
                    val = (Boolean) future.get();
                } catch (InterruptedException | ExecutionException e) {
                    // keep the default value
                }
                resultListener.onResult(workId, val);
                return;
            }
            case 5: {
                ReportQueue queue = (ReportQueue) third;
                ReportData report = (ReportData) first;
                queue.sendReport(report, (TaskCompletionSource) second);
                ((AtomicInteger) queue.counter.value).set(0);

                // Delay before the next report, growing with the attempt count and capped at one hour
                double rate = 60000.0 / queue.ratePerMinute;
                // Example: ratePerMinute 60 gives rate 1000 ms; backoffBase 2 with attemptCount 3
                // gives 8000 ms, an 8.00 s delay. A ratePerMinute of 0 makes rate infinite, so the
                // delay is the cap.
                double penalty = Math.min(3.6E06, Math.pow(queue.backoffBase, queue.attemptCount()) * rate);

                String message = "Delay for: " + String.format(Locale.US, "%.2f", penalty / 1_000.0) + " s for report: " + report.name;
                // Level 3 is Log.DEBUG.
                if (Log.isLoggable("FirebaseCrashlytics", 3)) {
                    Log.d("FirebaseCrashlytics", message, null);
                }
                try {
                    // Blocks the calling thread for the whole delay. The report has already been
                    // sent and the counter reset before the wait.
                    Thread.sleep((long) penalty);
                } catch (InterruptedException unused) {
                    // Ignore sleep abortion
                }
                return;
            }
            case 6: {
                Object callResult = null;
                try {
                    callResult = ((BackgroundCall) first).call();
                } catch (Exception e) {
                    // a failed call delivers null
                }
                CallResultConsumer consumer = (CallResultConsumer) second;
                ((Handler) third).post(new CallbackRunnable(17, consumer, callResult));
                return;
            }
            case 7: {
                SmartRouteActivity activity = (SmartRouteActivity) ((ActivityHolder) third).activity;
                ArrayList firstItems = (ArrayList) first;
                ArrayList secondItems = (ArrayList) second;
                boolean smartProxyEnabled = activity.preferences.prefs.getBoolean("KEY_SMART_PROXY_ENABLE", false);
                CompoundButton proxySwitch = activity.proxySwitch;
                // 8 is View.GONE and 0 is View.VISIBLE, so the route list is hidden while the
                // smart proxy is on.
                if (smartProxyEnabled) {
                    proxySwitch.setChecked(true);
                    activity.routeView.setVisibility(8);
                } else {
                    proxySwitch.setChecked(false);
                    activity.routeView.setVisibility(0);
                }
                activity.proxySwitch.setOnClickListener(new ClickDispatcher(activity, 3));

                Dialog dialog = activity.loadingDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                // The lists are crossed: the first adapter receives second and the second adapter
                // receives first.
                RouteListAdapter firstAdapter = activity.pagerAdapter.firstList.adapter;
                if (firstAdapter != null) {
                    ArrayList targetList = (ArrayList) firstAdapter.items;
                    targetList.clear();
                    targetList.addAll(secondItems);
                    firstAdapter.notifyDataSetChanged();
                }
                RouteListAdapter secondAdapter = activity.pagerAdapter.secondList.adapter;
                if (secondAdapter != null) {
                    ArrayList targetList = (ArrayList) secondAdapter.items;
                    targetList.clear();
                    targetList.addAll(firstItems);
                    secondAdapter.notifyDataSetChanged();
                }
                return;
            }
            case 8:
                ((WorkManagerHolder) first).workManager.startWork((String) second, (RuntimeExtras) third);
                return;
            case 9: {
                WorkDatabase database = (WorkDatabase) first;
                String workId = (String) second;
                WorkSpecStore store = database.workSpecDao();
                WorkSpecRecord workSpecRecord = ((WorkSpecStoreImpl) store).getWorkSpec(workId);
                // Unknown or disabled records are skipped without notifying.
                if (workSpecRecord != null && workSpecRecord.isEnabled()) {
                    Object lock = ((WorkSpecTracker) third).lock;
                    // The map and list are updated and the listener is notified under one lock, so
                    // no other holder of the lock sees them out of step. The listener runs while
                    // the lock is held.
                    synchronized (lock) {
                        ((WorkSpecTracker) third).map.put(workId, workSpecRecord);
                        ((WorkSpecTracker) third).list.add(workSpecRecord);
                        WorkSpecTracker tracker = (WorkSpecTracker) third;
                        tracker.listener.onChanged(tracker.list);
                    }
                }
                return;
            }
            case 10: {
                ResultFuture callback = (ResultFuture) second;
                WorkRunner wrapper = (WorkRunner) third;
                // Any Throwable, including a failure of the earlier future, completes callback
                // exceptionally instead of escaping.
                try {
                    ((ListenableFuture) first).get(); // Ensure previous task finished
                    Logger2.getLogger().info(WorkRunner.TAG, "Starting work for " + wrapper.workSpec.id);
                    // Execute worker and attach future
                    callback.set(wrapper.future = wrapper.worker.doWork());
                } catch (Throwable th) {
                    callback.setException(th);
                }
                return;
            }
            case 11: {
                String workDescription = (String) second;
                WorkRunner wrapperEnd = (WorkRunner) third;
                try {
                    WorkerResult workerResult = (WorkerResult) ((ResultFuture) first).get();
                    // A null result leaves workerResult unchanged.
                    if (workerResult == null) {
                        Logger2.getLogger().warning(WorkRunner.TAG, wrapperEnd.workSpec.id + " returned a null result. Treating it as a failure.");
                    } else {
                        Logger2.getLogger().info(WorkRunner.TAG, String.format("%s returned a %s result.", wrapperEnd.workSpec.id, workerResult));
                        wrapperEnd.workerResult = workerResult;
                    }
                } catch (CancellationException e) {
                    Logger2.getLogger().error(WorkRunner.TAG, workDescription + " was cancelled", e);
                } catch (InterruptedException | ExecutionException e) {
                    Logger2.getLogger().warning(WorkRunner.TAG, workDescription + " failed because it threw an exception/error", e);
                } finally {
                    // Runs whether the work succeeded, failed or was cancelled.
                    wrapperEnd.cleanUp();
                }
                return;
            }
            case 12: {
                Message purchaseMessage = (Message) third;
                ConfigHandler configHandler = (ConfigHandler) second;
                zzjd timeoutEvent = zzjd.EXECUTE_ASYNC_TIMEOUT;
                BillingOutcome eventLog = BillingConstants.logEvent;
                ((BillingManager) first).recordEvent(4, eventLog, timeoutEvent);
                configHandler.logEvent(eventLog, purchaseMessage.payload);
                return;
            }
            case 13:
                PurchaseService.handlePurchase((PurchaseService) first, (QueryParams) second, (QueryListener) third);
                return;
            // Every kind not listed above, including any value above 13, is handled as a request.
            default:
                PurchaseService.handleRequest((PurchaseService) first, (Message) second, (ConfigHandler) third);
        }
    }
}
