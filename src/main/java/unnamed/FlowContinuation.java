/*
 * Suspension state for FlowBody.run. invokeSuspend stores the outcome, sets the sign bit of label
 * and re-enters run with this continuation.
 */
package unnamed;

public final class FlowContinuation extends ContinuationBase {
    public FlowFrame frame;
    public Object result;
    public final FlowBody owner;
    public int label;

    public FlowContinuation(FlowBody owner, ContinuationBase continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object outcome) {
        this.result = outcome;
        this.label |= Integer.MIN_VALUE;
        return owner.run(null, this);
    }
}
