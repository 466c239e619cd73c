package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.profileinstaller.ProfileInstallReceiver;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.play_billing.zzbw;
import com.google.android.gms.internal.play_billing.zzjd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.chromium.support_lib_boundary.IsomorphicObjectBoundaryInterface;
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.ProfileStoreBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.melrera.linkvpn.R;
import org.melrera.linkvpn.activity.MainActivity;
import org.melrera.linkvpn.activity.ProductActivity;
import org.melrera.linkvpn.activity.TicketActivity;
import org.melrera.linkvpn.activity.TicketDetailActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One adapter serves many unrelated callbacks. Methods that switch on kind pick their branch from
 * it, and target must be the type each method casts it to, or the cast throws ClassCastException.
 */
public class ActivityCallbackAdapter implements DiagnosticsListener, PurchaseListener, ValueProvider, BillingStateListener, ResultSink, ViewBoundsCallback, CorruptionRecovery, LoaderFactory, SplitStrategy, FileChannelSource, AdLoadListener, OnCompleteListener, ApiCallback, DataEncoder, WebMessageListenerBoundaryInterface, WebViewProviderSource {
    public final int kind;
    public Object target;

    /**
     * Leaves target null. Only methods that never read target are usable on this instance.
     */
    public ActivityCallbackAdapter() {
        kind = 11;
    }

    public ActivityCallbackAdapter(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    public ActivityCallbackAdapter(AdLoadHost host, AdLoadOptions options) {
        this.kind = 22;
        this.target = host;
    }

    public ActivityCallbackAdapter(Context context) {
        kind = 0;
        target = new ContextBinding(context, 3);
    }

    /**
     * Built with kind 15 and a holder for the int key.
     */
    public static ActivityCallbackAdapter withValue(int value) {
        return new ActivityCallbackAdapter(Holders.of(IntKeys.forValue(value)), 15);
    }

    @Override
    public ProfileStoreBoundaryInterface getProfileStore() {
        return (ProfileStoreBoundaryInterface) BoundaryProxies.castTo(ProfileStoreBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) this.target).getProfileStore());
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        return (StaticsBoundaryInterface) BoundaryProxies.castTo(StaticsBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) this.target).getStatics());
    }

    @Override
    public void onBillingDisconnected() {
    }

    @Override
    public void onBillingSetupFailed() {
        Toast.makeText((ProductActivity) this.target, R.string.billing_setup_fail, 1).show();
    }

    @Override
    public void onBillingStarted() {
        ((ProductActivity) this.target).handler.post(new ProductUiTask(this, 0));
    }

    @Override
    public void onBillingIdle() {
    }

    /**
     * Only the offer at index 0 is read. Every pricing phase with priceMicros above 0 overwrites
     * KEY_SUB_PRICE, so the last paid phase wins and zero-priced phases are skipped.
     */
    @Override
    public void updateSubscriptionPrices(BillingResultKey billingResult, ProductDetailsResult productDetailsResult) {
        MainActivity mainActivity = ((MainBillingListener) this.target).activity;
        for (ProductDetailsInfo details : (List<ProductDetailsInfo>) productDetailsResult.productDetailsList) {
            if (details.productId.equals(mainActivity.appData.getSubscriptionProductId())) {
                if (details.offers != null && details.offers.size() > 0) {
                    ArrayList phases = ((SubscriptionOffer) details.offers.get(0)).pricingPhases.items;
                    Iterator it = phases.iterator();
                    while (it.hasNext()) {
                        PricingPhase phase = (PricingPhase) it.next();
                        if (phase.priceMicros > 0) {
                            String price = phase.formattedPrice;
                            NumberFormatter.putString(mainActivity.appData.preferences, "KEY_SUB_PRICE", price);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onProductsQueried(int i, String str, boolean ready) {
        // A result that isn't ready is dropped with no toast.
        if (!ready) {
            return;
        }
        if (i != 0) {
            int flag = ProductActivity.defaultFlag;
            Toast.makeText((ProductActivity) this.target, R.string.payment_pending_wait, 0).show();
            return;
        }
        BillingManager billingManager = ((ProductActivity) this.target).billingManager;
        PlayBillingConnection client = billingManager.client;
        PurchasesCallback callback = new PurchasesCallback(5, billingManager, str);
        // getClass() is used only to throw NullPointerException early if client is null.
        client.getClass();
        // Subscription purchases are queried with a 30 000 ms timeout. If runAsync returns null,
        // the timeout result is logged and passed straight to the callback, so the callback gets
        // an answer either way.
        if (PlayBillingConnection.runAsync(new QueryPurchasesTask(client, callback, "subs"), 30000L, new TimeoutTask(27, client, callback), client.getUiHandler(), client.getExecutor()) == null) {
            BillingResultKey result = client.timeoutResult();
            client.logFailure(9, result, zzjd.MISSING_RESULT_FROM_EXECUTE_ASYNC);
            callback.onResult(result, zzbw.zzk());
        }
    }

    @Override
    public void onSkuDetailsLoaded(List list) {
        ((ProductActivity) this.target).handler.post(new ProductListTask(this, list, 1));
    }

    @Override
    public void onProductsLoaded(List list) {
        ((ProductActivity) this.target).handler.post(new ProductListTask(this, list, 0));
    }

    @Override
    public void applyGooglePayment(Purchase purchase) {
        // Only the first product is checked. Products with the "subs_" prefix are not sent to the
        // server here.
        if (((String) purchase.getProducts().get(0)).startsWith("subs_")) {
            return;
        }
        ProductActivity productActivity = (ProductActivity) this.target;
        UserAccount mobileAccount = productActivity.sessionManager.account;
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.baseUrl = productActivity.sessionManager.getBaseUrl();
        apiRequest.path = "/api/payment/applyGooglePayment.json";
        apiRequest.addParam("username", mobileAccount.username);
        apiRequest.addParam("password", mobileAccount.password);
        apiRequest.addParam("signInUsername", mobileAccount.signInUsername);
        apiRequest.addParam("signInPassword", mobileAccount.signInPassword);
        apiRequest.addParam("token", purchase.getPurchaseToken());
        apiRequest.addParam("productId", (String) purchase.getProducts().get(0));
        apiRequest.addParam("orderId", "PENDING_ORDER_ID");
        // The progress view is shown after the request is queued, because sendAsync does not
        // block.
        ApiClient.sendAsync(apiRequest, new ClientSettings(15, productActivity, purchase));
        productActivity.showProgress();
    }

    @Override
    public void onProfileCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public void onEvent(int i, Object obj) {
        String str;
        switch (i) {
            case 1:
                str = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                str = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                str = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                str = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                str = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                str = "RESULT_PARSE_EXCEPTION";
                break;
            case 9:
            default:
                str = "";
                break;
            case 10:
                str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
        }
        // Only the not-found, IO and parse results are errors
        if (i == 6 || i == 7 || i == 8) {
            Log.e("ProfileInstaller", str, (Throwable) obj);
        } else {
            Log.d("ProfileInstaller", str);
        }
        // The result code is set after logging, so it is recorded for success and for failure
        // alike.
        ProfileInstallReceiver profileInstallReceiver = (ProfileInstallReceiver) this.target;
        profileInstallReceiver.setResultCode(i);
    }

    @Override
    public void onPurchaseResult(int i) {
        ProductActivity productActivity = (ProductActivity) this.target;
        // The UI task is posted first, whatever the outcome.
        productActivity.handler.post(new ProductUiTask(this, 1));
        // In Play Billing, code 7 is ITEM_ALREADY_OWNED. Purchases are refreshed so the owned item
        // is picked up. Every other code is shown as an error.
        if (i != 7) {
            Toast.makeText(productActivity, R.string.purchase_error, 1).show();
        } else {
            Toast.makeText(productActivity, R.string.payment_owned_message, 1).show();
            productActivity.billingManager.refreshPurchases();
        }
    }

    @Override
    public String[] getWebViewFeatures() {
        return ((WebViewProviderFactoryBoundaryInterface) this.target).getSupportedFeatures();
    }

    @Override
    public void startWebView(StartupConfig config, ContinuationAdapter callback) {
        ((WebViewProviderFactoryBoundaryInterface) this.target).startUpWebView(new BoundaryHandler(new StartupConfigAdapter(config)), new BoundaryHandler(new ConnectionState(callback, 19)));
    }

    @Override
    public String[] getSupportedFeatures() {
        // These are the web message features this listener handles: string and array-buffer
        // payloads.
        return new String[]{"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
    }

    @Override
    public void updateTicketViews() {
        // Kind 25 drives TicketActivity. Every other kind is treated as TicketDetailActivity.
        switch (kind) {
            case 25:
                TicketActivity ticketActivity = (TicketActivity) this.target;
                ticketActivity.loadingBar.setVisibility(8);
                ticketActivity.retryText.setVisibility(0);
                ticketActivity.ticketList.setVisibility(8);
                ticketActivity.newTicketButton.setVisibility(8);
                return;
            default:
                TicketDetailActivity.showRetry((TicketDetailActivity) this.target);
                return;
        }
    }

    @Override
    public void onAdLoaded(Object obj) {
        // Kind 22 comes from the ad-load constructor. That branch only posts to the host's handler
        // and does not keep the loaded ad.
        switch (this.kind) {
            case 22:
                LoadedAd loadedAd = (LoadedAd) obj;
                AdLoadHost host = (AdLoadHost) this.target;
                host.handler.post(new ActivityHolder(host, 23));
                return;
            default:
                FullScreenAd ad = (FullScreenAd) obj;
                ConnectAdHolder connectAdHolder = (ConnectAdHolder) this.target;
                String adUnitId = connectAdHolder.adUnitId;
                // All state flags are set before onAdReady runs, so the callback sees a loaded,
                // non-failed, idle holder.
                connectAdHolder.ad = ad;
                connectAdHolder.failed = false;
                connectAdHolder.loading = false;
                connectAdHolder.loaded = true;
                connectAdHolder.retryNeeded = false;
                ConnectAdHolder.onAdReady(connectAdHolder);
                return;
        }
    }

    @Override
    public void onPostMessage(WebView webView, InvocationHandler invocationHandler, Uri uri, boolean isMainFrame, InvocationHandler invocationHandler2) {
        WebMessageBoundaryInterface webMessageBoundaryInterface = (WebMessageBoundaryInterface) BoundaryProxies.castTo(WebMessageBoundaryInterface.class, invocationHandler);
        InvocationHandler[] ports = webMessageBoundaryInterface.getPorts();
        // Each port is wrapped in its own ConnectionState. The array keeps the order and length of
        // getPorts().
        ConnectionState[] connectionStateArr = new ConnectionState[ports.length];
        for (int i = 0; i < ports.length; i++) {
            InvocationHandler portHandler = ports[i];
            ConnectionState connectionState = new ConnectionState(18);
            connectionState.port = (WebMessagePortBoundaryInterface) BoundaryProxies.castTo(WebMessagePortBoundaryInterface.class, portHandler);
            connectionStateArr[i] = connectionState;
        }
        WebMessageData message;
        if (WebViewFeatureChecks.MESSAGE_PAYLOAD.isSupportedByWebView()) {
            WebMessagePayloadBoundaryInterface webMessagePayloadBoundaryInterface = (WebMessagePayloadBoundaryInterface) BoundaryProxies.castTo(WebMessagePayloadBoundaryInterface.class, webMessageBoundaryInterface.getMessagePayload());
            int type = webMessagePayloadBoundaryInterface.getType();
            // Type 0 is read as a string and type 1 as an array buffer. Any other type leaves
            // message null, and the listener is not called.
            if (type != 0) {
                if (type == 1) {
                    byte[] asArrayBuffer = webMessagePayloadBoundaryInterface.getAsArrayBuffer();
                    message = new WebMessageData(asArrayBuffer);
                } else {
                    message = null;
                }
            } else {
                String asString = webMessagePayloadBoundaryInterface.getAsString();
                message = new WebMessageData(asString);
            }
        } else {
            // Without payload support, only the string data is available.
            String data = webMessageBoundaryInterface.getData();
            message = new WebMessageData(data);
        }
        if (message != null) {
            IsomorphicObjectBoundaryInterface replyProxyBoundary = (JsReplyProxyBoundaryInterface) BoundaryProxies.castTo(JsReplyProxyBoundaryInterface.class, invocationHandler2);
            ReplyProxy orCreatePeer = (ReplyProxy) replyProxyBoundary.getOrCreatePeer(new PeerFactory(replyProxyBoundary, 1));
            ((ads_mobile_sdk.cc1) this.target).onPostMessage(webView, message, uri, isMainFrame, orCreatePeer);
        }
    }

    @Override
    public DataLoader createResourceLoader(LoaderRegistry registry) {
        return new ResourceStreamLoader((Resources) this.target, registry.build(Uri.class, InputStream.class));
    }

    @Override
    public Object transform(StoreCorruptionException exception) {
        return ((SingleArgFunction) this.target).invoke(exception);
    }

    @Override
    public boolean encode(Object obj, File file, EncodeOptions options) {
        InputStream stream = (InputStream) obj;
        ByteArrayPool pool = (ByteArrayPool) this.target;
        // The 65536-byte buffer comes from the pool. The finally block returns it even when
        // copying fails.
        byte[] buffer = (byte[]) pool.obtain(byte[].class, 65536);
        boolean success = false;
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            while (true) {
                int read = stream.read(buffer);
                if (read == -1) {
                    break;
                }
                out.write(buffer, 0, read);
            }
            out.close();
            // Success is reported only after every byte was written and close() returned without
            // throwing.
            success = true;
        } catch (IOException e) {
            // Failures are logged only when DEBUG logging is enabled for this tag; otherwise they
            // only show as a false return.
            if (Log.isLoggable("StreamEncoder", 3)) {
                Log.d("StreamEncoder", "Failed to encode data onto the OutputStream", e);
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            pool.release(buffer);
        }
        return success;
    }

    @Override
    public FileChannel openFileChannel() throws FileNotFoundException {
        return new FileInputStream((File) this.target).getChannel();
    }

    @Override
    public Iterator iterateMatches(TextSplitter splitter, CharSequence charSequence) {
        return new SplitIterator(this, splitter, charSequence);
    }

    @Override
    public Object get() {
        // Kind 1 builds a ContextService from the provider's context. Every other kind builds a
        // SessionRepository from the injected store.
        switch (this.kind) {
            case 1:
                Context context = (Context) ((ContextProvider) this.target).value;
                return new ContextService(context);
            default:
                SessionStore store = (SessionStore) ((InstanceProvider) this.target).get();
                return new SessionRepository(store);
        }
    }

    @Override
    public void onAdFailedToLoad(AdLoadError error) {
        switch (this.kind) {
            case 22:
                error.getClass();
                error.toString();
                ((AdLoadHost) this.target).handler.post(new ActivityHolder(this, 22));
                return;
            default:
                Objects.toString(error);
                // The ad is dropped and retryNeeded is set, so the holder reads as failed and
                // idle, ready for another load.
                ConnectAdHolder connectAdHolder = (ConnectAdHolder) this.target;
                connectAdHolder.ad = null;
                connectAdHolder.failed = true;
                connectAdHolder.loading = false;
                connectAdHolder.loaded = false;
                connectAdHolder.retryNeeded = true;
                return;
        }
    }

    @Override
    public int getScrollRange() {
        ItemLayoutManager manager = (ItemLayoutManager) this.target;
        // Example: an extent of 1000 and an end offset of 40 give 960.
        return manager.extent - manager.getEndOffset();
    }

    @Override
    public View getChildAt(int i) {
        return ((ItemLayoutManager) this.target).getChildAt(i);
    }

    @Override
    public int getChildTop(View view) {
        ViewGroup.MarginLayoutParams layoutParams = (ItemLayoutParams) view.getLayoutParams();
        // Decoration insets and margins are subtracted, so the top is that of the whole slot.
        // Example: top 100, insets.top 8, topMargin 4 gives 88.
        return view.getTop() - ((ItemLayoutParams) view.getLayoutParams()).insets.top - layoutParams.topMargin;
    }

    @Override
    public int getChildBottom(View view) {
        ViewGroup.MarginLayoutParams layoutParams = (ItemLayoutParams) view.getLayoutParams();
        // This mirrors getChildTop: insets and margins are added below the view's bottom edge.
        return view.getBottom() + ((ItemLayoutParams) view.getLayoutParams()).insets.bottom + layoutParams.bottomMargin;
    }

    @Override
    public int getItemCount() {
        return ((ItemLayoutManager) this.target).getItemCount();
    }

    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        return (WebViewProviderBoundaryInterface) BoundaryProxies.castTo(WebViewProviderBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) this.target).createWebView(webView));
    }

    @Override
    public void onTicketsLoaded(ApiResponse apiResponse) {
        switch (this.kind) {
            case 25:
                TicketActivity ticketActivity = (TicketActivity) this.target;
                if (apiResponse.isSuccessful()) {
                    ArrayList arrayList = ((TicketList) apiResponse.body).tickets;
                    // A non-empty list replaces the adapter's items completely instead of
                    // appending to them.
                    if (arrayList.size() > 0) {
                        TicketAdapter ticketAdapter = ticketActivity.ticketAdapter;
                        ArrayList arrayList2 = ticketAdapter.items;
                        arrayList2.clear();
                        arrayList2.addAll(arrayList);
                        ticketAdapter.notifyDataSetChanged();
                        ticketActivity.loadingBar.setVisibility(8);
                        ticketActivity.retryText.setVisibility(8);
                        ticketActivity.ticketList.setVisibility(0);
                        ticketActivity.newTicketButton.setVisibility(8);
                        return;
                    }
                    // An empty result shows the empty text but leaves the list visible. The
                    // new-ticket button is hidden in every branch.
                    ticketActivity.retryText.setText(R.string.ticket_empty);
                    ticketActivity.loadingBar.setVisibility(8);
                    ticketActivity.retryText.setVisibility(0);
                    ticketActivity.ticketList.setVisibility(0);
                    ticketActivity.newTicketButton.setVisibility(8);
                    return;
                }
                ticketActivity.retryText.setText(R.string.network_error_retry);
                ticketActivity.loadingBar.setVisibility(8);
                ticketActivity.retryText.setVisibility(0);
                ticketActivity.ticketList.setVisibility(8);
                ticketActivity.newTicketButton.setVisibility(8);
                return;
            default:
                TicketDetailActivity ticketDetailActivity = (TicketDetailActivity) this.target;
                if (apiResponse.isSuccessful()) {
                    ArrayList arrayList3 = ((TicketList) apiResponse.body).tickets;
                    if (arrayList3.size() > 0) {
                        TicketAdapter detailAdapter = ticketDetailActivity.ticketAdapter;
                        ArrayList arrayList4 = detailAdapter.items;
                        arrayList4.clear();
                        arrayList4.addAll(arrayList3);
                        detailAdapter.notifyDataSetChanged();
                        ticketDetailActivity.loadingBar.setVisibility(8);
                        ticketDetailActivity.retryText.setVisibility(8);
                        ticketDetailActivity.ticketList.setVisibility(0);
                        ticketDetailActivity.replyButton.setVisibility(0);
                        // The ticket is marked viewed only once its messages are on screen.
                        TicketDetailActivity.markTicketViewed(ticketDetailActivity);
                        return;
                    }
                    // An empty detail list shows the retry view without changing its text.
                    TicketDetailActivity.showRetry(ticketDetailActivity);
                    return;
                }
                ticketDetailActivity.retryText.setText(R.string.network_error_retry);
                TicketDetailActivity.showRetry(ticketDetailActivity);
                return;
        }
    }

    @Override
    public void onComplete(Task task) {
        TaskContinuation continuation = (TaskContinuation) this.target;
        Exception exception = task.getException();
        // The exception is checked before cancellation, so a task that failed resumes with a
        // FailureResult, not with cancel.
        if (exception != null) {
            continuation.resumeWith(new FailureResult(exception));
        } else if (task.isCanceled()) {
            continuation.cancel(null);
        } else {
            continuation.resumeWith(task.getResult());
        }
    }

    @Override
    public void onDetached() {
    }

    public void hideSoftInput() {
        View view = (View) this.target;
        // A null target makes this a no-op.
        if (view != null) {
            ((InputMethodManager) view.getContext().getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public CrashSettings parseSettings(JSONObject jSONObject) throws JSONException {
        SettingsTransform transform;
        // A missing "settings_version" throws JSONException to the caller.
        int i = jSONObject.getInt("settings_version");
        // Only version 3 has its own transform. Any other version is logged and parsed with
        // defaults.
        if (i != 3) {
            Log.e("FirebaseCrashlytics", "Could not determine SettingsJsonTransform for settings version " + i + ". Using default settings values.", null);
            transform = new DefaultSettingsTransform(20);
        } else {
            transform = new SettingsV3Transform(18);
        }
        return transform.parse((TimeSource) this.target, jSONObject);
    }
}
