/*
 * Runs work on an ExecutorService in submission order by chaining each job onto the previous task.
 * tail holds the end of the chain and is swapped under lock. execute is the exception: it hands
 * the Runnable straight to the executor without joining the chain.
 */
package unnamed;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public final class SerialExecutor implements Executor {
    public final ExecutorService executor;
    public final Object lock = new Object();
    /**
     * Starts as an already-completed task, so the first enqueued job can start at once.
     */
    public Task tail = Tasks.forResult(null);

    public SerialExecutor(ExecutorService executorService) {
        this.executor = executorService;
    }

    public final Task enqueue(Runnable runnable) {
        Task continueWithTask;
        synchronized (this.lock) {
            try {
                // Reading and replacing tail in one synchronized block stops two callers from
                // chaining onto the same predecessor.
                continueWithTask = this.tail.continueWithTask(this.executor, new ContinuationAdapter(runnable, 6));
                this.tail = continueWithTask;
            } catch (Throwable th) {
                throw th;
            }
        }
        return continueWithTask;
    }

    public final Task enqueueCallable(Callable callable) {
        Task continueWithTask;
        synchronized (this.lock) {
            try {
                // Same chaining as enqueue, but ContinuationAdapter kind 5 wraps a Callable
                // instead of a Runnable.
                continueWithTask = this.tail.continueWithTask(this.executor, new ContinuationAdapter(callable, 5));
                this.tail = continueWithTask;
            } catch (Throwable th) {
                throw th;
            }
        }
        return continueWithTask;
    }

    @Override
    public final void execute(Runnable runnable) {
        this.executor.execute(runnable);
    }
}
