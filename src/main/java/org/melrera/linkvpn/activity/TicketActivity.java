/*
 * Lists the user's support tickets and lets them open a new one. onCreate wires the list, the
 * adapter and the click helpers, then calls loadTickets. That method hides the content, shows the
 * spinner and sends an async listTicket request whose result goes to loadCallback. The new-ticket
 * dialog is built by openNewTicketDialog and shown through showDialog. When a ticket detail screen
 * returns a ticket id, onActivityResult marks that row as read.
 */
package org.melrera.linkvpn.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;

import org.melrera.linkvpn.R;

import unnamed.ActivityCallbackAdapter;
import unnamed.ApiClient;
import unnamed.ApiRequest;
import unnamed.AppInfoUtil;
import unnamed.AppPreferences;
import unnamed.BaseActivity;
import unnamed.ClickHandler;
import unnamed.ClickListener;
import unnamed.ConnectionState;
import unnamed.ItemClickListener;
import unnamed.TicketAdapter;
import unnamed.TicketInfo;
import unnamed.UserAccount;

public class TicketActivity extends BaseActivity {

    public static final int
            STATE_NONE = 0;

    public ListView ticketList;
    public ProgressBar loadingBar;
    public TextView retryText;
    public Button newTicketButton;
    public Dialog openDialog;

    public AppPreferences preferences;

    public TicketAdapter ticketAdapter;

    /**
     * Both helpers are created with this activity. loadCallback is the one loadTickets passes to
     * ApiClient.sendAsync.
     */
    public final ConnectionState loadListener = new ConnectionState(this, 15);
    public final ActivityCallbackAdapter loadCallback = new ActivityCallbackAdapter(TicketActivity.this, 25);

    /**
     * Does nothing for a null dialog. Otherwise it shows the dialog, swaps the loading indicator
     * for the content wrapper, and allows back to cancel it but not a touch outside. The dialog
     * layout must contain the loading and dialogWrap ids.
     */
    public static void showDialog(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        dialog.show();
        ProgressBar loading = dialog.findViewById(R.id.loading);
        View wrap = dialog.findViewById(R.id.dialogWrap);
        loading.setVisibility(View.GONE);
        wrap.setVisibility(View.VISIBLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ticket);
        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        preferences = AppPreferences.getInstance(this);

        loadingBar = findViewById(R.id.loading);
        retryText = findViewById(R.id.textRetry);
        ticketList = findViewById(R.id.listTicket);
        newTicketButton = findViewById(R.id.btnNewTicket);
        // The new-ticket button and row taps are delegated to helper listeners that keep a
        // reference to this activity.
        newTicketButton.setOnClickListener(new ClickListener(this, 4));
        ticketList.setOnItemClickListener(new ItemClickListener(this, 3));
        // Starts with an empty list; rows appear only after the list request's result fills items.
        ticketAdapter = new TicketAdapter();
        ticketAdapter.items = new ArrayList<>();
        ticketAdapter.inflater = LayoutInflater.from(this);
        ticketAdapter.unreadColor = getResources().getColor(R.color.ticket_unread);
        ticketAdapter.readColor = getResources().getColor(R.color.ticket_read);
        ticketList.setAdapter(ticketAdapter);
        // The first load runs only after every view the method toggles has been looked up.
        loadTickets();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ticket, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (openDialog != null) {
            openDialog.dismiss();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.questions) {
            openNewTicketDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with request code 2003, RESULT_OK and non-null data count.
        // TicketDetailActivity.markTicketViewed sets such a result with an integer "ticketId".
        if (requestCode == 2003 && resultCode == RESULT_OK && data != null) {
            // An id of 0 is treated as no id, so nothing changes.
            if (data.getIntExtra("ticketId", 0) != 0) {
                int ticketId = data.getIntExtra("ticketId", 0);
                // mark the viewed ticket as read
                for (Object item : ticketAdapter.items) {
                    TicketInfo ticket = (TicketInfo) item;
                    if (ticket.id == ticketId) {
                        ticket.read = true;
                    }
                }
                ticketAdapter.notifyDataSetChanged();
            }
        }
    }

    public final void loadTickets() {
        // The spinner alone is shown while the request is pending, so calling this again to retry
        // resets the screen to its loading state.
        loadingBar.setVisibility(View.VISIBLE);
        retryText.setVisibility(View.GONE);
        ticketList.setVisibility(View.GONE);
        newTicketButton.setVisibility(View.GONE);
        UserAccount ui = preferences.userInfo;
        ApiRequest r = new ApiRequest();
        r.hosts = preferences.getGateways();
        r.path = "/api/ticket/listTicket.json";
        r.addParam("username", ui.username);
        r.addParam("password", ui.password);
        r.addParam("signInUsername", ui.signInUsername);
        r.addParam("signInPassword", ui.signInPassword);
        // loginType is turned into a string by concatenation because addParam takes text.
        r.addParam("loginType", "" + ui.loginType);
        r.addParam("platform", "a");
        r.addParam("channel", AppInfoUtil.getChannel(this));
        r.addParam("alias", AppInfoUtil.getAlias(this));
        ApiClient.sendAsync(r, loadCallback);
    }

    public final void openNewTicketDialog() {
        // Any earlier dialog is dismissed first, so only one new-ticket dialog is open at a time.
        if (openDialog != null) {
            openDialog.dismiss();
        }
        openDialog = new Dialog(this);
        //noinspection ConstantConditions
        openDialog.setContentView(R.layout.ticket_open_dialog);
        openDialog.setTitle(R.string.ticket_open);
        final EditText editContent = openDialog.findViewById(R.id.editContent);
        editContent.requestFocus();
        // The window exists once the content view is set, and asks for the keyboard as soon as the
        // dialog appears.
        openDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMgr != null) {
            inputMgr.showSoftInput(editContent, InputMethodManager.SHOW_IMPLICIT);
        }
        // The send handler gets the text field so it can read the typed content when pressed.
        openDialog.findViewById(R.id.btnSend).setOnClickListener(new ClickHandler(4, this, editContent));
        openDialog.show();
        // show was already called, so showDialog's own show call has no further effect; its view
        // swap and cancel settings are what matter here.
        showDialog(openDialog);
    }
}
