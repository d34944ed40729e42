/*
 * Awaits the result of a deferred job. When the job's state is already final, it returns the
 * unboxed value or throws the stored cause. Otherwise it starts the job and suspends a cancellable
 * coroutine that a completion handler resumes.
 */
package unnamed;

public final class DeferredJob extends DeferredBase {
    public DeferredJob(boolean active) {
        super(active);
    }

    public final Object await(SuspendContext suspendContext) {
        try {
            while (true) {
                Object obj = stateUpdater.get(this);
                if (!(obj instanceof ContinuationState)) {
                    if (!(obj instanceof CompletedExceptionally)) {
                        return ResultUnwrapper.unbox(obj);
                    }
                    throw ((CompletedExceptionally) obj).cause;
                }
                // A negative start result sends the loop back to reread the state.
                if (startInternal(obj) >= 0) {
                    DeferredCoroutine deferredCoroutine = new DeferredCoroutine(CoroutineIntrinsics.intercepted(suspendContext), this);
                    deferredCoroutine.initCancellability();
                    CompletionHandle completionHandle = CoroutineJobUtils.invokeOnCompletion(this, true, new BlockFunction(2, deferredCoroutine));
                    // Cancelling the waiting coroutine disposes the completion handler registered
                    // on this job.
                    deferredCoroutine.invokeOnCancellation(new DisposeOnCancel(completionHandle));
                    return deferredCoroutine.getResult();
                }
            }
        } catch (Throwable undeclared) {
            // Checked throwables, a stored cause among them, leave through sneakyThrow, which
            // never returns; the throw only satisfies the compiler.
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows the stored failure without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
