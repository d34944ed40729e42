package unnamed;

public final class ChainedContinuation extends ContinuationBase {
    public int label;
    public Object resumeValue;
    public final SuspendOwner owner;
    public ChainedContinuation(SuspendOwner owner, ContinuationBase completion) {
        super(completion);
        this.owner = owner;
    }
    @Override
    public final Object invokeSuspend(Object result) {
        resumeValue = result;
        // The sign bit in label marks this call as a resumption for owner.process, whose result
        // (a value or COROUTINE_SUSPENDED) is this call's.
        label |= Integer.MIN_VALUE;
        return owner.process(null, this);
    }
    public FlowHandle flow;
    public ChainLink previous;
    public Invocable scope;
    public Object collector;
    public Object value;
}
