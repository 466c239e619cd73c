/*
 * Unchecked exception for failed responses, built from a message, a cause or a numeric response
 * code folded into the message.
 */
package unnamed;

public class ResponseException extends RuntimeException {

    public ResponseException(final int response) {
        super(TextUtil.prefixed(response, "r: "));
    }

    public ResponseException() {
    }

    public ResponseException(String message) {
        super(message);
    }

    public ResponseException(String message, int code) {
        super(message);
    }

    public ResponseException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResponseException(Throwable cause) {
        super(cause);
    }
}
