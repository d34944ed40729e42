/*
 * Holds the suspended state of the invoker's apply. Each resume stores the result, sets the sign
 * bit of label, and calls apply again with a null argument and itself as the continuation.
 */
package unnamed;

public final class SuspendLambdaContinuation extends ContinuationBase {
    public final DataStoreMapper invoker;
    public int label;
    public Object result;

    public SuspendLambdaContinuation(DataStoreMapper invoker, CoroutineContinuation completion) {
        super(completion);
        this.invoker = invoker;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.invoker.apply(null, this);
    }
}
