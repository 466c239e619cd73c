package unnamed;

/**
 * Runs an API call off the main thread (kind 5, ApiClient.sendAsync): sends the request, parses
 * the answer and hands it to the callback on the main thread (ApiClient.handler); a call that
 * reaches no host, or whose answer can't be read, ends in the callback's onNetworkError.
 */
public class ApiRunnable implements Runnable {
    public final ApiRequest request;
    public final ApiCallback callback;

    public ApiRunnable(int kind, ApiRequest request, ApiCallback callback) {
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void run() {
        ApiResponse response = null;
        String res = ApiClient.sendRequest(this.request);
        if (res != null) {
            try {
                response = ApiClient.parseResponse(this.request, res);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (this.callback == null) {
            return;
        }
        final ApiResponse result = response;
        ApiClient.handler.post(new Runnable() {
            @Override
            public void run() {
                if (result == null) {
                    callback.onNetworkError();
                } else {
                    callback.onResponse(result);
                }
            }
        });
    }
}
