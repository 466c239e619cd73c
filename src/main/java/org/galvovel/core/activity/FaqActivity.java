/*
 * Loads the FAQ page from the first configured host into a WebView, adding the app's alias and
 * channel to the URL. While it loads, a progress dialog covers the screen. FaqWebViewClient
 * receives this activity. dismissProgress closes the dialog and clears the field, and onDestroy
 * also calls it.
 */
package org.galvovel.core.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.a;
import android.view.MenuItem;
import android.webkit.WebView;

import org.melrera.linkvpn.R;
import org.galvovel.core.util.AppInfo2;
import org.galvovel.core.model.AppConfig;

public class FaqActivity extends BaseActivity {
    private WebView webView;
    private ProgressDialog progressDialog = null;

    final void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // With the reference cleared, a later call such as the one from onDestroy finds null
            // and does nothing.
            progressDialog = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq);

        a actionBar = c().a();
        if (actionBar != null) actionBar.a(true);

        // The last two arguments make the dialog indeterminate and not cancelable by the user.
        progressDialog = ProgressDialog.show(this, getString(R.string.loading),
                getString(R.string.loading_msg), true, false);

        webView = (WebView) findViewById(R.id.webview);
        AppConfig appConfig = AppConfig.getInstance(this);
        // Only index 0 of the host list is used; an empty list throws here.
        String host = (String) appConfig.getHosts().get(0);
        String url = "http://" + host + "/api/faq.html" + "?alias=" + AppInfo2.getAlias(this)
                + "&channel=" + AppInfo2.getChannel(this);

        webView.loadUrl(url);
        webView.setWebViewClient(new FaqWebViewClient(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissProgress();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
