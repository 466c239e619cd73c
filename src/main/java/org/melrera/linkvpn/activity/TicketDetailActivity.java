/*
 * Shows the messages of one support ticket, chosen by the "id" intent extra. onCreate shows only
 * the spinner and sends an async ticketDetail request whose result goes to loadCallback. showRetry
 * switches the screen to its retry state. markTicketViewed tells the server the ticket was seen
 * and sets the result that TicketActivity reads to mark the row read.
 */
package org.melrera.linkvpn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.melrera.linkvpn.R;

import unnamed.ActivityCallbackAdapter;
import unnamed.ApiClient;
import unnamed.ApiRequest;
import unnamed.AppInfoUtil;
import unnamed.AppPreferences;
import unnamed.BaseActivity;
import unnamed.ClickListener;
import unnamed.TicketAdapter;
import unnamed.TicketResponseHandler;
import unnamed.UserAccount;

public class TicketDetailActivity extends BaseActivity {

    public static final int
            STATE_NONE = 0;

    public ProgressBar loadingBar;
    public TextView retryText;
    public ListView ticketList;
    public EditText inputField;
    /**
     * Kept as text for the request parameters and parsed to an int only when building the activity
     * result.
     */
    public String ticketId;
    public Button replyButton;
    public AppPreferences preferences;

    public TicketAdapter ticketAdapter;

    /**
     * The two response handlers share a type but are built with different codes;
     * markViewedCallback receives the setViewed response.
     */
    public final TicketResponseHandler detailCallback = new TicketResponseHandler(this, 0);
    public final ActivityCallbackAdapter loadCallback = new ActivityCallbackAdapter(TicketDetailActivity.this, 26);
    public final TicketResponseHandler markViewedCallback = new TicketResponseHandler(this, 1);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ticket_detail);

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ticketId = getIntent().getStringExtra("id");

        preferences = AppPreferences.getInstance(this);

        loadingBar = findViewById(R.id.loading);
        retryText = findViewById(R.id.textRetry);
        inputField = findViewById(R.id.input);

        ticketList = findViewById(R.id.listTicket);
        ticketAdapter = new TicketAdapter(this);
        ticketList.setAdapter(ticketAdapter);

        replyButton = findViewById(R.id.btnReply);
        replyButton.setOnClickListener(new ClickListener(this, 5));

        // load ticket detail
        loadingBar.setVisibility(View.VISIBLE);
        retryText.setVisibility(View.GONE);
        ticketList.setVisibility(View.GONE);
        replyButton.setVisibility(View.GONE);

        UserAccount ui = preferences.userInfo;
        ApiRequest r = new ApiRequest();
        r.hosts = preferences.getGateways();
        r.path = "/api/ticket/ticketDetail.json";
        r.addParam("username", ui.username);
        r.addParam("password", ui.password);
        r.addParam("signInUsername", ui.signInUsername);
        r.addParam("signInPassword", ui.signInPassword);
        r.addParam("loginType", "" + ui.loginType);
        r.addParam("platform", "a");
        r.addParam("channel", AppInfoUtil.getChannel(this));
        r.addParam("alias", AppInfoUtil.getAlias(this));
        // The ticket id is sent as given in the "id" extra; it is null when the extra is missing.
        r.addParam("ticketId", ticketId);

        ApiClient.sendAsync(r, loadCallback);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides everything except the retry text, which leaves the reply button unreachable.
     */
    public static void showRetry(TicketDetailActivity activity) {
        activity.loadingBar.setVisibility(View.GONE);
        activity.retryText.setVisibility(View.VISIBLE);
        activity.ticketList.setVisibility(View.GONE);
        activity.replyButton.setVisibility(View.GONE);
    }

    /**
     * The request is sent and the result is set right away, without waiting for the server, so
     * TicketActivity marks the row read even if setViewed fails.
     */
    public static void markTicketViewed(TicketDetailActivity activity) {
        UserAccount ui = activity.preferences.userInfo;
        ApiRequest r = new ApiRequest();
        r.hosts = activity.preferences.getGateways();
        r.path = "/api/ticket/setViewed.json";
        r.addParam("username", ui.username);
        r.addParam("password", ui.password);
        r.addParam("signInUsername", ui.signInUsername);
        r.addParam("signInPassword", ui.signInPassword);
        r.addParam("loginType", "" + ui.loginType);
        r.addParam("platform", "a");
        r.addParam("channel", AppInfoUtil.getChannel(activity));
        r.addParam("alias", AppInfoUtil.getAlias(activity));
        r.addParam("ticketId", activity.ticketId);
        ApiClient.sendAsync(r, activity.markViewedCallback);
        Intent intent = new Intent();
        // The id must be a decimal integer string for parseInt; for example, "42" becomes 42,
        // which TicketActivity compares with each ticket.id.
        intent.putExtra("ticketId", Integer.parseInt(activity.ticketId));
        activity.setResult(RESULT_OK, intent);
    }
}
