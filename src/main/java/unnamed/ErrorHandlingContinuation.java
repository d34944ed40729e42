/*
 * Holds the suspended state of ErrorHandlingCalls.execute. On each resume it stores the result,
 * sets the sign bit of label, and calls execute again with itself as the continuation.
 */
package unnamed;

public final class ErrorHandlingContinuation extends ContinuationBase {
    public Throwable failure;
    public int label;
    public Object result;

    public ErrorHandlingContinuation(CoroutineContinuation completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return ErrorHandlingCalls.execute(null, null, null, this);
    }
}
