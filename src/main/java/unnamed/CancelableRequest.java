/*
 * Request that exposes a child, state and results, and can be cancelled.
 */
package unnamed;

public interface CancelableRequest {
    CancelableRequest getChild();

    RequestState getState();

    boolean isCancelled();

    void cancel();

    ResultFuture getResult();

    ResultFuture getFuture();
}
