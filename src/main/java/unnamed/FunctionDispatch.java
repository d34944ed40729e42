/*
 * Adapts a three-argument completion callback to a stored target. The first argument is the
 * throwable, the second a value and the third the job context, and the operation number picks
 * which target method receives the call.
 */
package unnamed;

import kotlin.Unit;

/**
 * Completion callback chosen by operation: 0 reports the throwable, 1 releases a holder, anything
 * else closes a resource. Every case returns Unit.INSTANCE.
 */
public final class FunctionDispatch implements TernaryFunction {
    public final int operation;
    public final Object target;

    /**
     * The param argument is not stored; this constructor always selects operation 1 with the
     * holder as target.
     */
    public FunctionDispatch(CancellableHolder holder, CompletionParam param) {
        this.operation = 1;
        this.target = holder;
    }

    public FunctionDispatch(int operation, Object target) {
        this.operation = operation;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        Unit state = Unit.INSTANCE;
        switch (operation) {
            case 0: {
                ErrorHandler handler = (ErrorHandler) target;
                Throwable th = (Throwable) obj;
                JobContext context = (JobContext) obj3;
                handler.onError(th);
                return state;
            }
            case 1: {
                CancellableHolder holder = (CancellableHolder) target;
                Throwable cause = (Throwable) obj;
                Unit sessionState = (Unit) obj2;
                JobContext context = (JobContext) obj3;
                // The owner is cleared through the field updater before release, so the holder
                // names no owner by the time it is released.
                CancellableHolder.owner.set(holder, null);
                holder.release(null);
                return state;
            }
            default: {
                ClosableResource resource = (ClosableResource) target;
                Throwable th = (Throwable) obj;
                Unit sessionState = (Unit) obj2;
                JobContext context = (JobContext) obj3;
                resource.close();
                return state;
            }
        }
    }
}
