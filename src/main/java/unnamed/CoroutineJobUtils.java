/*
 * Two helpers for the coroutine job looked up in a context. checkActive throws the job's
 * cancellation exception when that job is no longer active, and does nothing when there is no job.
 * invokeOnCompletion registers a completion handler, either directly on a DeferredBase or through
 * subscribe with an adapter that calls the handler's invoke.
 */
package unnamed;

public abstract class CoroutineJobUtils {
    public static final void checkActive(CoroutineContext context) {
        FlowEmitter job = (FlowEmitter) context.get(JobKeys.JOB);
        if (job != null && !job.isActive()) {
            throw job.getCancellationException();
        }
    }

    public static final DisposableHandle invokeOnCompletion(FlowEmitter job, boolean isRunning, CompletionHandler completionHandler) {
        if (job instanceof DeferredBase) {
            DeferredBase deferredJob = (DeferredBase) job;
            return deferredJob.registerCompletion(isRunning, completionHandler);
        }

        return job.subscribe(completionHandler.getContext(), isRunning, new FunctionReferenceAdapter(
                1,
                completionHandler,
                CompletionHandler.class,
                "invoke",
                "invoke(Ljava/lang/Throwable;)V",
                0,
                0,
                1));
    }
}
