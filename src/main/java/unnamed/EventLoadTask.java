/*
 * Runs a session request with a timeout on this thread and hands the outcome, along with the time
 * range and context, to a result handler on the push scheduler.
 */
package unnamed;

import android.content.Context;

public final class EventLoadTask implements Runnable {

    public final SessionRequest task;
    public final long startTime;
    public final Context context;
    public final long timeoutMillis;
    public final long endTime;

    public EventLoadTask(SessionRequest task, long timeoutMillis, Context context, long startTime, long endTime) {
        this.task = task;
        this.timeoutMillis = timeoutMillis;
        this.context = context;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public final void run() {
        final SessionRequest sessionRequest = this.task;
        Object result;
        try {
            SessionActionCallback callback = new SessionActionCallback(3);
            SessionExecutor executor = new SessionExecutor(callback);
            // Any throwable from the run becomes a Failure, which is passed on as a null event, so
            // the handler is queued on every path.
            result = executor.execute(sessionRequest.sessionId, timeoutMillis);
        } catch (Throwable t) {
            result = new Failure(t);
        }
        SessionResult event = (SessionResult) (result instanceof Failure ? null : result);

        ByoPushManager.scheduler.execute(new DiscoveryResultHandler(context, startTime, endTime, sessionRequest, event));
    }
}
