/*
 * Resumes a suspended collect on source. invokeSuspend stores the resumed value in result and sets
 * the sign bit of labelIndex (label 1 becomes Integer.MIN_VALUE | 1). It then calls source.collect
 * again, passing null and this continuation.
 */
package unnamed;

public final class CollectingContinuation extends ContinuationBase {

    public int labelIndex;
    public Object savedBuffer;
    public ValueCollector savedCollector;
    public final CollectableSource source;
    public Object result;

    public CollectingContinuation(CollectableSource source, ResumeTarget completion) {
        super(completion);
        this.source = source;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        labelIndex = labelIndex | Integer.MIN_VALUE;
        return this.source.collect(null, this);
    }
}
