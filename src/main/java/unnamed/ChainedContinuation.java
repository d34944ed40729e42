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
        // The sign bit in label marks this call as a resumption for owner.process. The method
        // always reports COROUTINE_SUSPENDED.
        label |= Integer.MIN_VALUE;
        owner.process(null, this);
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }
    public FlowHandle flow;
    public ChainLink previous;
    public Invocable scope;
    public Object collector;
    public Object value;
}
