/*
 * Adapts Android's OutcomeReceiver callbacks to resume a continuation exactly once. The inherited
 * AtomicBoolean records whether an outcome has arrived. The first onResult or onError flips it
 * with compareAndSet and resumes the continuation, and any later callback is ignored.
 */
package unnamed;

import android.os.OutcomeReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ContinuationOutcomeReceiver extends AtomicBoolean implements OutcomeReceiver {
    public final wm continuation;

    public ContinuationOutcomeReceiver(wm continuation) {
        super(false);
        this.continuation = continuation;
    }

    public final void onError(Throwable error) {
        // An error is wrapped with ResultUtils.failure before resuming, unlike a result, which is
        // passed through as is.
        if (compareAndSet(false, true)) {
            this.continuation.resumeWith(ResultUtils.failure(error));
        }
    }

    public final void onResult(Object result) {
        if (compareAndSet(false, true)) {
            this.continuation.resumeWith(result);
        }
    }

    @Override
    public final String toString() {
        // Shows whether an outcome has already been delivered.
        return "ContinuationOutcomeReceiver(outcomeReceived = " + get() + ")";
    }
}
