/*
 * Robolectric tests that drive the ticket list screen and the ticket detail screen against a stub
 * API server started for each test. setUp points the app at that server and stores a signed-in
 * user before any activity is built, and tearDown stops the server. Helpers open the list, read a
 * row's text colour and submit the new-ticket dialog. Each test then checks both the request
 * bodies the server recorded, looked up by API path, and what the screens show.
 */
package org.melrera.linkvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melrera.linkvpn.activity.TicketActivity;
import org.melrera.linkvpn.activity.TicketDetailActivity;
import org.melrera.linkvpn.logic.CharonVpnService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.FileWriter;

import stubserver.ApiServer;

/**
 * Support tickets through TicketActivity and TicketDetailActivity against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest {
    private ApiServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = ApiServer.start(0);
        // Both calls run before any activity is built, so the screens read this server and user
        // when they first load.
        TestSupport.pointAt(context, server);
        TestSupport.storeUser(context, server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Wraps the checked exception so that this can be called inside a waitFor condition lambda.
     */
    private int count(String path) {
        try {
            return server.requests(path).size();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static TicketActivity openList() throws Exception {
        TicketActivity activity = Robolectric.buildActivity(TicketActivity.class).setup().get();
        // A hidden loading bar means the list request has finished, so the retry text, list and
        // adapter are final when a test reads them.
        TestSupport.waitFor(() -> activity.loadingBar.getVisibility() == View.GONE);
        return activity;
    }

    private static int rowColour(TicketActivity activity, int position) {
        // Passing no recycled view makes the adapter build a fresh row, whose text colour shows
        // the read or unread state.
        View row = activity.ticketAdapter.getView(position, null, activity.ticketList);
        return ((TextView) row.findViewById(R.id.textContent)).getCurrentTextColor();
    }

    /**
     * The dialog must already be open, from newTicketButton or the options menu, or openDialog has
     * no fields to fill.
     */
    private static void send(TicketActivity activity, String content) {
        ((EditText) activity.openDialog.findViewById(R.id.editContent)).setText(content);
        activity.openDialog.findViewById(R.id.btnSend).performClick();
    }

    @Test
    public void emptyListShowsEmptyTextAndNewTicketButton() throws Exception {
        TicketActivity activity = openList();

        assertEquals(View.VISIBLE, activity.retryText.getVisibility());
        assertEquals(context.getString(R.string.ticket_empty), activity.retryText.getText().toString());
        assertEquals(View.VISIBLE, activity.newTicketButton.getVisibility());
        assertEquals(0, activity.ticketAdapter.getCount());
    }

    @Test
    public void listFailureShowsRetryText() throws Exception {
        // With the server stopped before the screen opens, the list request fails and the retry
        // text replaces the list.
        server.stop();
        TicketActivity activity = openList();

        assertEquals(View.VISIBLE, activity.retryText.getVisibility());
        assertEquals(context.getString(R.string.network_error_retry), activity.retryText.getText().toString());
        assertEquals(View.GONE, activity.ticketList.getVisibility());
    }

    @Test
    public void newTicketFromButtonSendsContentAndLogTailAndRefreshesList() throws Exception {
        try (FileWriter log = new FileWriter(CharonVpnService.getLogFile(context))) {
            for (int i = 1; i <= 300; i++) {
                log.write("line " + i + "\n");
            }
        }
        TicketActivity activity = openList();

        activity.newTicketButton.performClick();
        // The padding checks that the content is trimmed before it is sent.
        send(activity, "  cannot connect  ");
        TestSupport.waitFor(() -> activity.ticketAdapter.getCount() == 1);

        JSONObject sent = server.requests("/api/ticket/new.json").get(0);
        assertEquals("cannot connect", sent.getString("content"));
        String[] lines = sent.getString("log").split("\n");
        assertEquals(250, lines.length);
        assertEquals("line 51", lines[0]);
        assertEquals("line 300", lines[249]);
        assertTrue(!activity.openDialog.isShowing());
        assertEquals(View.VISIBLE, activity.ticketList.getVisibility());
        // Nobody has viewed the new ticket's thread yet.
        assertEquals(context.getResources().getColor(R.color.ticket_unread), rowColour(activity, 0));
    }

    @Test
    public void emptyContentShowsToastAndSendsNothing() throws Exception {
        TicketActivity activity = openList();

        activity.newTicketButton.performClick();
        // Content of only spaces counts as empty once trimmed, so the dialog stays open.
        send(activity, "   ");

        assertEquals(context.getString(R.string.error_content_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.openDialog.isShowing());
        // Gives a background send time to reach the server before asserting that none arrived.
        Thread.sleep(200);
        assertEquals(0, server.requests("/api/ticket/new.json").size());
    }

    @Test
    public void openTicketShowsThreadRepliesMarksViewedAndListShowsItRead() throws Exception {
        TicketActivity activity = openList();
        // New ticket from the menu; support answers it.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.questions));
        send(activity, "slow speed");
        TestSupport.waitFor(() -> activity.ticketAdapter.getCount() == 1);
        // The number of new-ticket requests, here 1, is used as the ticket's id for the support
        // reply and the setViewed check.
        int ticketId = count("/api/ticket/new.json");
        server.supportReply(ticketId, "Try another location");
        assertEquals(context.getResources().getColor(R.color.ticket_unread), rowColour(activity, 0));

        // A row click starts the detail screen for a result; request code 2003 is what later marks
        // the row read.
        activity.ticketList.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2003, opened.requestCode);
        assertEquals(TicketDetailActivity.class.getName(), opened.intent.getComponent().getClassName());

        // Robolectric does not launch the started activity itself, so it is built from the
        // captured intent.
        TicketDetailActivity detail = Robolectric.buildActivity(TicketDetailActivity.class, opened.intent).setup().get();
        // Two entries: the ticket's own content and the support reply.
        TestSupport.waitFor(() -> detail.ticketAdapter.getCount() == 2);
        assertEquals(View.VISIBLE, detail.replyButton.getVisibility());
        TestSupport.waitFor(() -> count("/api/ticket/setViewed.json") == 1);
        assertEquals("" + ticketId, server.requests("/api/ticket/setViewed.json").get(0).getString("ticketId"));

        detail.inputField.setText("still slow");
        detail.replyButton.performClick();
        // Own reply makes a third entry, and the input field is cleared after a successful send.
        TestSupport.waitFor(() -> detail.ticketAdapter.getCount() == 3);
        assertEquals("still slow", server.requests("/api/ticket/reply.json").get(0).getString("content"));
        assertEquals("", detail.inputField.getText().toString());

        // Back in the list: the result of request 2003 marks the row read.
        Intent result = shadowOf(detail).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // Hands the detail screen's result back to the list by hand, as the framework would on
        // return.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, result);
        assertEquals(context.getResources().getColor(R.color.ticket_read), rowColour(activity, 0));
    }
}
