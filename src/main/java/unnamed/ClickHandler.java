/*
 * Dispatches a view click to one of several actions, chosen by the type code given at
 * construction, and casts owner and item to the types that action expects. Type 0 adds or removes
 * an app's package in the allowed-apps set and notifies the smart-route screen. Type 1 saves a
 * chosen location and closes the location screen. Type 2 forwards a link string to MainActivity,
 * and type 3 starts an in-app product query. Any other code submits a support ticket with recent
 * log lines attached. Each code must be paired with matching owner and item objects, or the casts
 * throw ClassCastException.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.melrera.linkvpn.R;
import org.melrera.linkvpn.activity.LocationActivity;
import org.melrera.linkvpn.activity.MainActivity;
import org.melrera.linkvpn.activity.ProductActivity;
import org.melrera.linkvpn.activity.SmartRouteActivity;
import org.melrera.linkvpn.activity.TicketActivity;
import org.melrera.linkvpn.logic.CharonVpnService;

public final class ClickHandler implements View.OnClickListener {
   public final Object item;
   public final Object owner;
   /**
    * Selects the branch in onClick; every value other than 0 to 3 falls through to the ticket
    * submission.
    */
   public final int type;

   public ClickHandler(int type, Object owner, Object item) {
      this.type = type;
      this.item = item;
      this.owner = owner;
   }

   public final void onClick(View view) {
      int type = this.type;
      Object owner = this.owner;
      Object item = this.item;
      switch (type) {
         case 0: {
            ApplicationInfo appInfo = (ApplicationInfo) item;
            // The clicked view must be the CheckBox itself, and its state after the click decides
            // the action: checked adds the package name and unchecked removes it.
            boolean checked = ((CheckBox) view).isChecked();
            ClickContext context = (ClickContext) owner;
            AppPreferences preferences = (AppPreferences) context.preferences;
            if (checked) {
               String packageName = appInfo.packageName;
               preferences.allowedApps.add(packageName);
            } else {
               String packageName = appInfo.packageName;
               preferences.allowedApps.remove(packageName);
            }

            // The callback is optional; when it is set, an ActivityHolder with code 17 is posted
            // to the smart-route activity's handler, so that work runs later on the handler's
            // thread rather than inside the click.
            ActivityCallbackAdapter adapter = (ActivityCallbackAdapter) context.selectionCallback;
            if (adapter != null) {
               ((SmartRouteActivity) adapter.target).routeHandler.post(new ActivityHolder(adapter, 17));
            }

            return;
         }
         case 1: {
            LocationHolder holder = (LocationHolder) ((ClickContext) owner).locationHolder;
            LocationInfo location = (LocationInfo) item;
            // This getClass call and the next one act as null checks, so a null holder or session
            // manager throws NullPointerException before anything is saved.
            holder.getClass();
            LocationActivity.sessionManager.getClass();
            AppPreferences preferences = AppPreferences.instance;
            String id = location.id;
            String name = location.name;
            // The location id and its display name are written through one editor, so both keys
            // change in the same commit.
            SharedPreferences.Editor editor = preferences.prefs.edit();
            editor.putString("KEY_CURRENT_LOCATION", id);
            editor.putString("KEY_CURRENT_LOCATION_NAME", name);
            // apply writes in the background; the caller sees success once the activity finishes.
            editor.apply();
            LocationActivity activity = (LocationActivity) holder.activity;
            // RESULT_OK tells the activity that opened the location screen that a new location was
            // stored.
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
            return;
         }
         case 2:
            // The clicked item is the link string, and the third argument is passed as null.
            MainActivity.handleLinkClick((MainActivity) owner, (String) item, null);
            return;
         case 3: {
            ConnectionState state = ((ProductContext) owner).state;
            ProductInfo product = (ProductInfo) item;
            ProductActivity activity = (ProductActivity) state.owner;
            activity.showProgress();
            BillingManager billingManager = activity.billingManager;
            String productId = product.productId;
            String signInUsername = activity.sessionManager.userInfo.signInUsername;
            // This acts as a null check on the billing manager before the query is built.
            billingManager.getClass();
            ArrayList products = new ArrayList<>();
            products.add(productId);
            // The query covers a single product id of type "inapp", and the callback carries that
            // product id and the sign-in username along with it.
            billingManager.queryProducts("inapp", products, new PurchaseCallback(billingManager, productId, signInUsername, 12));
            return;
         }
         default: {
            // Trimming makes whitespace-only input count as empty.
            String content = ((EditText) item).getText().toString().trim();
            int length = content.length();
            TicketActivity activity = (TicketActivity) owner;
            // Empty content only shows a toast, so nothing is sent and the dialog stays as it is.
            if (length == 0) {
               Toast.makeText(activity, R.string.error_content_empty, Toast.LENGTH_SHORT).show();
            } else {
               UserAccount userInfo = activity.preferences.userInfo;
               ApiRequest request = new ApiRequest();
               // The request's hosts are taken from the gateway list in preferences.
               request.hosts = activity.preferences.getGateways();
               request.path = "/api/ticket/new.json";
               request.addParam("username", userInfo.username);
               request.addParam("password", userInfo.password);
               request.addParam("signInUsername", userInfo.signInUsername);
               request.addParam("signInPassword", userInfo.signInPassword);
               int loginType = userInfo.loginType;
               // log stays empty when the log file is missing or reading it fails, so the ticket
               // is still sent without it.
               String log = "";
               // loginType is sent as its decimal string, so 2 becomes "2".
               request.addParam("loginType", "" + loginType);
               request.addParam("platform", "a");
               request.addParam("channel", AppInfoUtil.getChannel(activity));
               request.addParam("alias", AppInfoUtil.getAlias(activity));
               request.addParam("fromUser", "true");
               request.addParam("content", content);

               try {
                  String logFile = CharonVpnService.getLogFile(activity);
                  File file = new File(logFile);
                  if (file.exists()) {
                     ArrayList lines = new ArrayList<>(500);
                     BufferedReader reader = new BufferedReader(new FileReader(file));
                     do {
                        String line = reader.readLine();
                        if (line == null) {
                           break;
                        }
                        lines.add(line);
                     } while (lines.size() < 500);
                     reader.close();
                     new ArrayList<>(250);
                     // only the last 250 of the lines read are attached
                     List tail = lines.size() > 250 ? lines.subList(lines.size() - 250, lines.size()) : lines;
                     StringBuilder builder = new StringBuilder();
                     // Each kept line gets a trailing newline, so a non-empty log always ends with
                     // one.
                     for (String line : (List<String>) tail) {
                        builder.append(line);
                        builder.append("\n");
                     }
                     log = builder.toString();
                  }
               } catch (Exception e) {
                  // A read failure is only printed. log is assigned only after the whole tail is
                  // built, so it stays empty in that case.
                  e.printStackTrace();
               }

               request.addParam("log", log);
               // The request is sent asynchronously and its result goes to the activity's
               // loadListener, so the dialog changes below happen right away, before any response
               // arrives.
               ApiClient.sendAsync(request, activity.loadListener);
               // With no open dialog the ticket is still sent; only the switch to the loading view
               // is skipped.
               Dialog dialog = activity.openDialog;
               if (dialog != null) {
                  View loadingView = dialog.findViewById(R.id.loading);
                  View dialogWrap = dialog.findViewById(R.id.dialogWrap);
                  // The spinner replaces the form, and the dialog cannot be dismissed while the
                  // request runs.
                  loadingView.setVisibility(View.VISIBLE);
                  dialogWrap.setVisibility(View.GONE);
                  dialog.setCancelable(false);
                  dialog.setCanceledOnTouchOutside(false);
               }
            }

            return;
         }
      }
   }
}
