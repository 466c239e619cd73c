/*
 * Shows the FAQ page in a WebView, loaded from one of seven fixed gateway hosts picked at random.
 * The URL joins the host, the FAQ path and the app alias and channel as query parameters. A
 * blocking progress dialog is shown first, and FaqWebViewClient is attached after loading starts.
 * onDestroy dismisses the dialog if it is still held.
 */
package org.melrera.linkvpn.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.melrera.linkvpn.R;

import unnamed.AppInfoUtil;
import unnamed.AppPreferences;
import unnamed.BaseActivity;
import unnamed.FaqWebViewClient;
import unnamed.VersionUtil;

/**
 * FAQ界面，使用WebView显示FAQ内容
 */
public class FaqActivity extends BaseActivity {
    public WebView webView;
    public ProgressDialog progressDialog = null;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq);

        //开启顶部返回功能
        final ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // 显示加载进度条
        progressDialog = ProgressDialog.show(FaqActivity.this, getString(R.string.loading), getString(R.string.loading_msg), true, false);

        webView = (WebView) findViewById(R.id.webview);// 加载WebView

        // 随机选择域名
        List<String> gatewayList = new ArrayList<String>();
        AppPreferences preferences = AppPreferences.getInstance(this);

        // 获取静态域名列表
        gatewayList.add(AppPreferences.gatewayHost1);
        gatewayList.add(AppPreferences.gatewayHost2);
        gatewayList.add(AppPreferences.gatewayHost3);
        gatewayList.add(AppPreferences.gatewayHost4);
        gatewayList.add(AppPreferences.gatewayHost5);
        gatewayList.add(AppPreferences.gatewayHost6);
        gatewayList.add(AppPreferences.gatewayHost7);

        // Shuffling and then taking the first element gives each of the seven hosts an equal
        // chance; the list is never empty here.
        Collections.shuffle(gatewayList);
        String website = gatewayList.get(0);

        StringBuilder builder = new StringBuilder();
        builder.append(VersionUtil.isBlank(website) ? "" : (website.startsWith("http://") || website.startsWith("https://") ? website : "https://" + website));
        builder.append("/api/faq.html");
        builder.append("?alias=").append(AppInfoUtil.getAlias(this));
        builder.append("&channel=").append(AppInfoUtil.getChannel(this));

        String faqUrl = builder.toString();
        webView.loadUrl(faqUrl);

        webView.setWebViewClient(new FaqWebViewClient(this));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        //处理顶部返回时间
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
