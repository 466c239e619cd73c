package unnamed;

import okhttp3.OkHttpClient;

/**
 * Building the API's HTTP client and URLs. A host is a domain ("api.example.org") or a base URL
 * ("http://127.0.0.1:8080"); the request's path travels inside its encrypted content.
 */
public final class NetUtil {
    public static ClientSettings loadClientSettings() {
        return new ClientSettings();
    }

    /**
     * The app tries its hosts one after another itself (ApiClient.sendRequest), so okhttp's own
     * silent retry stays off.
     */
    public static OkHttpClient.Builder newClientBuilder(ClientSettings settings) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.retryOnConnectionFailure(false);
        return builder;
    }

    /** A domain becomes an https URL; a value that already names its scheme is kept. */
    public static String toUrl(String domain) {
        if (domain.startsWith("http://") || domain.startsWith("https://")) {
            return domain;
        }
        return "https://" + domain;
    }

    /** The address a request to this host is posted to: the host's base URL. */
    public static String buildApiUrl(String host) {
        return toUrl(host);
    }
}
