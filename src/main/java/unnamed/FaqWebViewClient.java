package unnamed;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.melrera.linkvpn.activity.FaqActivity;

/**
 * Ends the FAQ screen's loading dialog once the page has finished loading.
 */
public final class FaqWebViewClient extends WebViewClient {
    public final FaqActivity activity;

    public FaqWebViewClient(FaqActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The field is cleared so onDestroy does not dismiss it again.
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
    }
}
