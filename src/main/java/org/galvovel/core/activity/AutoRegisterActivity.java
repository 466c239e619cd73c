/*
 * Registers this device with the server on entry. When the READ_PHONE_STATE check in onCreate
 * returns 0 it registers at once; otherwise it requests that permission with code 501 and
 * registers when the result arrives. register shows the loading view and hides the retry view. It
 * then sends the username from the I_USERNAME intent extra together with device, app and channel
 * details. RegisterResponseListener handles the reply, and the retry button's listener receives
 * this activity.
 */
package org.galvovel.core.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.melrera.linkvpn.R;
import org.galvovel.core.api.ApiClient;
import org.galvovel.core.api.ApiRequest;
import org.galvovel.core.api.ResponseListener;
import org.galvovel.core.util.AppInfo;
import org.galvovel.core.util.AppInfo2;
import org.galvovel.core.model.AppConfig;

public class AutoRegisterActivity extends BaseActivity
{
    private ResponseListener responseListener = new RegisterResponseListener(this);
    private AppConfig appConfig;
    View loadingWrapper;
    View retryWrapper;
    private Button retryButton;
    TextView errorText;
    private String username;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_register);

        appConfig = AppConfig.getInstance(this);

        loadingWrapper = findViewById(R.id.loading_wrapper);
        retryWrapper = findViewById(R.id.retry_wrapper);
        retryButton = (Button) findViewById(R.id.btn_retry);
        retryButton.setOnClickListener(new RetryClickListener(this));
        errorText = (TextView) findViewById(R.id.textError);
        // username is null when the intent has no I_USERNAME extra, and it is then passed to
        // addParam and getSecret unchanged.
        username = getIntent().getStringExtra("I_USERNAME");

        if (android.support.v4.a.c.a(this, "android.permission.READ_PHONE_STATE") == 0) {
            register();
        } else {
            android.support.v4.app.a.a(this, new String[] {"android.permission.READ_PHONE_STATE"}, 501);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 501 from onCreate is handled. register runs after the prompt whether
        // grantResults is empty or holds any status.
        if (requestCode == 501) {
            if (grantResults.length > 0) {
                int status = grantResults[0];
            }

            register();
        }
    }

    final void register() {
        // Each call resets the screen to the loading state before sending, so repeated calls start
        // from the same view state.
        loadingWrapper.setVisibility(View.VISIBLE);
        retryWrapper.setVisibility(View.GONE);
        // Read once so the same value goes into both the deviceId parameter and the secret
        // computed from username and device ID.
        String deviceId = AppInfo.getDeviceId(this);

        ApiRequest request = new ApiRequest();
        request.hosts = appConfig.getHosts();
        request.path = "/api/register.json";
        request.addParam("username", username);
        request.addParam("platform", "a");
        request.addParam("channel", AppInfo2.getChannel(this));
        request.addParam("alias", AppInfo2.getAlias(this));
        request.addParam("deviceId", deviceId);
        request.addParam("manufacturer", AppInfo.getManufacturer());
        request.addParam("model", AppInfo.getModel());
        request.addParam("display", AppInfo.getDisplay());
        request.addParam("imsi", AppInfo.getImsi(this));
        request.addParam("serial", AppInfo.getSerial());
        // String concatenation turns the int code into its decimal text; for example, 12 becomes
        // "12".
        request.addParam("appVersionCode", "" + AppInfo.getAppVersionCode(this));
        request.addParam("appVersion", AppInfo.getAppVersion(this));
        request.addParam("androidVersion", "" + AppInfo.getAndroidVersion());

        request.addParam("secret", AppInfo.getSecret(username, deviceId));
        request.addParam("package", AppInfo2.getPackageName(this));
        // The request targets the configured host list, and the reply goes to the shared
        // responseListener field.
        ApiClient.send(request, responseListener);
    }
}
