/*
 * A continuation that resumes a suspended call on SuspendingSource by handing itself back to
 * owner.process.
 */
package unnamed;

public final class PendingInvocation extends ContinuationBase {

    public final SuspendingSource owner;
    public int state;
    public Object result;

    public PendingInvocation(final SuspendingSource owner, final ContinuationBase continuation) {

        super(continuation);

        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(final Object value) {

        this.result = value;
        // Sets the sign bit while keeping the lower bits of state, so process receives both the
        // result and the flagged state through this object.
        this.state |= Integer.MIN_VALUE;

        return owner.process(null, this);
    }
}
