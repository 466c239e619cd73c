package unnamed;

import android.content.Context;
import android.os.Build;

/**
 * Status report of one connection attempt, sent to /api/connectionLog.json: type 0 is a connect
 * (code 0), type 1 an error with its ErrorCodes code. gwType and proxy are sent only when given;
 * proxy "false" means another gateway is still being tried. Posted on a Handler, so the request
 * itself goes out on its own thread.
 */
public final class StatusRunnable implements Runnable {
    private final AppPreferences pref;
    private final String gateway;
    private final Context context;
    private final int type;
    private final int code;
    private final String gwType;
    private final String proxy;

    public StatusRunnable(AppPreferences pref, String gateway, Context context, int type, int code, String gwType, String proxy) {
        this.pref = pref;
        this.gateway = gateway;
        this.context = context;
        this.type = type;
        this.code = code;
        this.gwType = gwType;
        this.proxy = proxy;
    }

    @Override
    public void run() {
        // With no signed-in user nothing is sent.
        UserAccount user = pref.userInfo;
        if (user == null) {
            return;
        }
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.hosts = pref.getGateways();
        apiRequest.path = "/api/connectionLog.json";
        apiRequest.addParam("username", user.username);
        apiRequest.addParam("password", user.password);
        apiRequest.addParam("signInUsername", user.signInUsername);
        apiRequest.addParam("signInPassword", user.signInPassword);
        apiRequest.addParam("loginType", user.loginType + "");
        apiRequest.addParam("platform", "a");
        apiRequest.addParam("alias", AppInfoUtil.getAlias(context));
        apiRequest.addParam("channel", AppInfoUtil.getChannel(context));
        apiRequest.addParam("appVersionCode", VersionUtil.getVersionCode(context) + "");
        apiRequest.addParam("location", pref.getCurrentLocation());
        apiRequest.addParam("userIp", pref.prefs.getString("KEY_USER_IP", ""));
        apiRequest.addParam("gateway", gateway);
        apiRequest.addParam("type", type + "");
        apiRequest.addParam("code", code + "");
        if (gwType != null) {
            apiRequest.addParam("gwType", gwType);
        }
        if (proxy != null) {
            apiRequest.addParam("proxy", proxy);
        }
        apiRequest.addParam("androidVersion", Build.VERSION.SDK_INT + "");
        apiRequest.addParam("model", Build.MODEL != null ? Build.MODEL : "");
        ApiClient.sendAsync(apiRequest, null);
    }
}
