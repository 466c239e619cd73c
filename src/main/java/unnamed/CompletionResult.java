/*
 * Immutable pair of a boolean flag and an optional Throwable, with shared TRUE_RESULT and
 * FALSE_RESULT instances.
 */
package unnamed;

public final class CompletionResult {
    public static CompletionResult FALSE_RESULT;
    public static CompletionResult TRUE_RESULT;
    public final boolean flag;
    public final Throwable error;

    static {
        // When FutureSettings.generateCauses is set, both shared instances are left null.
        if (FutureSettings.generateCauses) {
            FALSE_RESULT = null;
            TRUE_RESULT = null;
        } else {
            FALSE_RESULT = new CompletionResult(false, null);
            TRUE_RESULT = new CompletionResult(true, null);
        }
    }

    public CompletionResult(boolean flag, Throwable th) {
        this.flag = flag;
        this.error = th;
    }
}
