/*
 * Keeps the WebViewProviderBoundaryInterface passed to the constructor in a final field; nothing
 * else is done with it here.
 */
package unnamed;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public final class WebViewProviderAdapter {

    public final WebViewProviderBoundaryInterface delegate;

    public WebViewProviderAdapter(WebViewProviderBoundaryInterface delegate) {
        this.delegate = delegate;
    }
}
