/*
 * Runs one of two deferred jobs chosen by kind. Kind 0 posts measured gateway speeds, keyed by
 * hostname, to the speed statistics endpoint, together with the signed-in user's credentials and
 * device details. Kind 7 updates the smart route screen after its app lists load: it sets the
 * proxy switch and overlay from the stored preference, dismisses the loading dialog and refills
 * both page adapters. The three untyped slots carry each job's inputs, so callers must pass the
 * types each case casts to. Any other kind does nothing.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

import org.melrera.linkvpn.activity.SmartRouteActivity;
import org.melrera.linkvpn.logic.GatewaySpeed;
import org.json.JSONObject;

public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run; only 0 and 7 have one.
     */
    public final int kind;
    public Object first;
    public Object second;
    public Object third;

    public TaskRunnable(Object f, Object s, Object t, int kind) {
        this.kind = kind;
        this.first = f;
        this.second = s;
        this.third = t;
    }

    /**
     * Stores the arguments rotated and ignores the boolean; for example (a, b, c, 7, false) gives
     * first=b, second=c, third=a.
     */
    public TaskRunnable(Object t, Object f, Object s, int kind, boolean unused) {
        this.kind = kind;
        this.first = f;
        this.second = s;
        this.third = t;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Context context = (Context) second;
                AppPreferences pref = (AppPreferences) first;

                UserAccount user = pref.userInfo;
                // Without a signed-in user, nothing is sent.
                if (user != null) {
                    ApiRequest apiRequest = new ApiRequest();
                    apiRequest.hosts = pref.getGateways();
                    apiRequest.path = "/api/speedStat.json";
                    apiRequest.addParam("username", user.username);
                    apiRequest.addParam("password", user.password);
                    apiRequest.addParam("signInUsername", user.signInUsername);
                    apiRequest.addParam("signInPassword", user.signInPassword);
                    apiRequest.addParam("loginType", user.loginType + "");
                    // Sends an empty string when no user IP has been stored.
                    apiRequest.addParam("userIp", pref.prefs.getString("KEY_USER_IP", ""));
                    apiRequest.addParam("platform", "a");
                    apiRequest.addParam("alias", AppInfoUtil.getAlias(context));
                    apiRequest.addParam("channel", AppInfoUtil.getChannel(context));
                    apiRequest.addParam("appVersionCode", VersionUtil.getVersionCode(context) + "");
                    apiRequest.addParam("appVersion", VersionUtil.getVersionName(context));
                    apiRequest.addParam("androidVersion", Build.VERSION.SDK_INT + "");
                    apiRequest.addParam("manufacturer", Build.MANUFACTURER != null ? Build.MANUFACTURER : "");
                    apiRequest.addParam("model", Build.MODEL != null ? Build.MODEL : "");
                    apiRequest.addParam("display", Build.DISPLAY != null ? Build.DISPLAY : "");
                    apiRequest.addParam("sign", AppInfoUtil.getSign(context));

                    // The cast of third and the JSON building both run inside the try, so a wrong
                    // list type or a failed put is printed and the request is not sent.
                    try {
                        JSONObject speedJSON = new JSONObject();
                        for (GatewaySpeed gatewaySpeed : (List<GatewaySpeed>) third) {
                            // Two gateways with the same hostname share one key, so the later
                            // speed replaces the earlier one.
                            speedJSON.put(gatewaySpeed.getGatewayVo().hostname, gatewaySpeed.getSpeed());
                        }
                        apiRequest.addParam("speedStat", speedJSON.toString());
                        ApiClient.sendAsync(apiRequest, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            case 7: {
                SmartRouteActivity activity = (SmartRouteActivity) ((ActivityHolder) third).activity;
                ArrayList firstItems = (ArrayList) first;
                ArrayList secondItems = (ArrayList) second;
                boolean smartProxyEnabled = activity.preferences.prefs.getBoolean("KEY_SMART_PROXY_ENABLE", false);
                CompoundButton proxySwitch = activity.smartProxyCheck;
                // The overlay over the app list is hidden while the smart proxy is on.
                if (smartProxyEnabled) {
                    proxySwitch.setChecked(true);
                    activity.listOverlay.setVisibility(View.GONE);
                } else {
                    proxySwitch.setChecked(false);
                    activity.listOverlay.setVisibility(View.VISIBLE);
                }
                // Installs a new listener on every run, replacing any earlier one.
                activity.smartProxyCheck.setOnClickListener(new ClickListener(activity, 3));

                Dialog dialog = activity.loadingDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Skips the adapter if it is not yet created; otherwise it clears its backing list
                // and refills it in place, so the adapter keeps the same list object. This first
                // page receives second's items.
                ClickContext firstAdapter = activity.pagerAdapter.firstList.appAdapter;
                if (firstAdapter != null) {
                    ArrayList targetList = (ArrayList) firstAdapter.items;
                    targetList.clear();
                    targetList.addAll(secondItems);
                    firstAdapter.notifyDataSetChanged();
                }
                // Does the same for the second page, filling it from first's items.
                ClickContext secondAdapter = activity.pagerAdapter.secondList.appAdapter;
                if (secondAdapter != null) {
                    ArrayList targetList = (ArrayList) secondAdapter.items;
                    targetList.clear();
                    targetList.addAll(firstItems);
                    secondAdapter.notifyDataSetChanged();
                }
                return;
            }
        }
    }
}
