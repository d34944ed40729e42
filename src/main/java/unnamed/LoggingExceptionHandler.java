/*
 * A handler that sends every exception, together with its context, to ExceptionReporter.report and
 * returns true.
 */
package unnamed;

public class LoggingExceptionHandler extends HandlerBase {
    @Override
    public final boolean handleException(Throwable exception) {
        ExceptionReporter.report(this.context, exception);
        return true;
    }

    public LoggingExceptionHandler(CoroutineContext context, boolean allowCancellation) {
        super(context, allowCancellation);
    }
}
