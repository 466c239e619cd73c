/*
 * Registers a user account automatically. onCreate wires the loading and retry views, asks for the
 * notification permission and starts a RegisterTask thread. submitRegistration shows the loading
 * view and builds a register request. The request carries the username, app channel and alias,
 * device and version details, a digest check value, the package name and signature. It is sent
 * asynchronously to the stored gateways, and resultCallback receives the outcome. A permission
 * answer with request code 101 triggers a consent-information update through the consent SDK.
 */
package org.melrera.linkvpn.activity;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.internal.consent_sdk.zza;

import org.melrera.linkvpn.R;

import unnamed.ApiClient;
import unnamed.ApiRequest;
import unnamed.AppInfoUtil;
import unnamed.AppPreferences;
import unnamed.BaseActivity;
import unnamed.ClickListener;
import unnamed.ConsentParams;
import unnamed.CryptoUtil;
import unnamed.MultiRoleHolder;
import unnamed.RegisterCallback;
import unnamed.RegisterTask;
import unnamed.VersionUtil;

/**
 * 自动注册用户Activity
 */
public class AutoRegisterActivity extends BaseActivity {
    public AppPreferences sessionManager;

    public View loadingWrapper;
    public View retryWrapper;
    public TextView errorText;
    /**
     * Must be non-null before submitRegistration, because the check value's StringBuilder is built
     * from it.
     */
    public String username;

    /**
     * Created during construction on the main thread, so work posted to it runs on the UI thread.
     */
    public final Handler handler = new Handler();

    public final RegisterCallback resultCallback = new RegisterCallback(this);

    /**
     * 提交用户注册
     *
     * @param activity Register Activity object
     */
    public static void submitRegistration(AutoRegisterActivity activity) {
        // Changes view visibility, so it has to be called on the UI thread.
        activity.loadingWrapper.setVisibility(View.VISIBLE);
        activity.retryWrapper.setVisibility(View.GONE);

        // 获取deviceId
        String deviceId = AppPreferences.getInstance(activity).getDeviceId();

        ApiRequest requestInfo = new ApiRequest();
        requestInfo.hosts = activity.sessionManager.getGateways();
        requestInfo.path = "/api/register.json";
        requestInfo.addParam("username", activity.username);
        requestInfo.addParam("platform", "a");

        // 填写app渠道信息
        requestInfo.addParam("channel", AppInfoUtil.getChannel(activity));
        requestInfo.addParam("alias", AppInfoUtil.getAlias(activity));

        // 设备信息
        requestInfo.addParam("deviceId", deviceId);
        // Build fields are replaced with an empty string when null, so every device parameter
        // carries a value.
        requestInfo.addParam("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
        requestInfo.addParam("model", Build.MODEL == null ? "" : Build.MODEL);
        requestInfo.addParam("display", Build.DISPLAY == null ? "" : Build.DISPLAY);
        requestInfo.addParam("imsi", AppPreferences.getInstance(activity).getDeviceId());
        requestInfo.addParam("serial", Build.SERIAL == null ? "" : Build.SERIAL);
        // Concatenating with "" turns the int into its decimal text.
        requestInfo.addParam("appVersionCode", VersionUtil.getVersionCode(activity) + "");
        requestInfo.addParam("appVersion", VersionUtil.getVersionName(activity));
        requestInfo.addParam("androidVersion", Build.VERSION.SDK_INT + "");

        // 由用户名、deviceId和盐值计算校验值
        String username = activity.username;
        StringBuilder builder = new StringBuilder(username);

        // A null or whitespace-only deviceId is left out of the digest input. For example,
        // username u1 with deviceId d9 hashes "u1d9" followed by the salt, while a blank deviceId
        // hashes "u1" followed by the salt.
        if (deviceId != null && deviceId.trim().length() > 0) {
            builder.append(deviceId);
        }

        // Appended last, after the optional deviceId. Changing the order or this text changes the
        // digest sent as secret.
        builder.append("YOUR_REGISTER_SALT");
        requestInfo.addParam("secret", CryptoUtil.digest(builder.toString()));

        // 获取程序包名称
        String packageName = "";

        // Any failure keeps the empty-string default, so the package parameter is still sent.
        try {
            packageName = activity.getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
        }

        requestInfo.addParam("package", packageName);

        // 获取应用签名
        requestInfo.addParam("sign", AppInfoUtil.getSign(activity));

        requestInfo.addParam("localGeo", AppInfoUtil.getLocalGeo(activity));

        // 执行rpc请求
        ApiClient.sendAsync(requestInfo, activity.resultCallback);
    }

    // 更新用户同意信息
    public final void requestConsentUpdate() {
        // Uses default consent parameters. Per the consent SDK's listener order, the
        // MultiRoleHolder (index 8) is the success listener and the RegisterCallback is the
        // failure listener.
        ConsentParams consentParams = new ConsentParams();
        zza.zza(this).zzb().requestConsentInfoUpdate(this, consentParams,
                new MultiRoleHolder(this, 8), new RegisterCallback(this));
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_register);
        this.sessionManager = AppPreferences.getInstance(this);
        this.loadingWrapper = findViewById(R.id.loading_wrapper);
        this.retryWrapper = findViewById(R.id.retry_wrapper);

        Button retryButton = findViewById(R.id.btn_retry);
        retryButton.setOnClickListener(new ClickListener(this, 0));

        errorText = findViewById(R.id.textError);

        // The VPN's notification needs this permission from Android 13; the answer (101) goes on
        // to the consent update.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);

        // Registration work starts on a background thread straight away, without waiting for the
        // permission answer.
        final Thread registerThread = new Thread(new RegisterTask(this));
        registerThread.start();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the code 101 used in onCreate leads here. grantResults is not checked, so the
        // consent update runs whether the permission was granted or denied.
        if (requestCode == 101) {
            requestConsentUpdate();
        }
    }
}
