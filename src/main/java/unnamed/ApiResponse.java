package unnamed;

/**
 * A parsed API answer: status (1 = success, negative = refused), the server's msg and the data
 * object ApiClient.parseResponse builds for the path.
 */
public class ApiResponse {
    public int status;
    public String message = "";
    public Object data;

    public boolean isSuccess() {
        return status == 1;
    }

    public String getMessage() {
        return message;
    }
}
