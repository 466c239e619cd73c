package unnamed;

/**
 * Settings of the API's HTTP client. The app tries its hosts one after another itself
 * (ApiClient.sendRequest), so okhttp's own silent retry stays off.
 */
public class ClientSettings {
    public boolean retryOnConnectionFailure;
}
