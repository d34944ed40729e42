/*
 * Resumes a suspended FlowSource call: invokeSuspend saves the result, sets the sign bit of label,
 * and calls owner.apply again with itself as the continuation.
 */
package unnamed;

public final class SuspendContinuation extends ContinuationBase {
    public Object result;
    public int label;
    public final FlowSource owner;

    public SuspendContinuation(FlowSource owner, CoroutineContinuation continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.owner.apply(null, this);
    }
}
