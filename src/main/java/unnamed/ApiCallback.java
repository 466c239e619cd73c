package unnamed;

/**
 * Receives the outcome of an API call on the main thread (see ApiRunnable): the server's answer,
 * or onNetworkError when no host gave a readable answer.
 */
public interface ApiCallback {
    void onResponse(ApiResponse response);

    void onNetworkError();
}
