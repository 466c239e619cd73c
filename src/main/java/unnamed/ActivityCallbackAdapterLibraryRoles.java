package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import androidx.profileinstaller.ProfileInstallReceiver;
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
import org.json.JSONException;
import org.json.JSONObject;

/** Library roles taken out of ActivityCallbackAdapter: no job of the app reaches them. Out of the build (README). */
final class ActivityCallbackAdapterLibraryRoles {
    /**
     * Leaves target null. Only methods that never read target are usable on this instance.
     */
    public ActivityCallbackAdapter() {
        kind = 11;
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
