/*
 * A dispatcher named Dispatchers.IO that forwards every task to a limited-parallelism view of
 * DispatcherHolder.DEFAULT. It also serves as an Executor, dispatching with an empty context.
 * close always throws IllegalStateException.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class IoDispatcher extends CoroutineDispatcherBase implements Executor {
    public static final IoDispatcher INSTANCE = new IoDispatcher();
    public static final ContextElementValue parallelDispatcher;

    static {
        // The default limit is the larger of 64 and the processor count; the system property can
        // override it. For example, 8 processors give 64.
        parallelDispatcher = DispatcherHolder.DEFAULT.limitedParallelism(SystemPropertyReader.readInt(64 < ProcessorInfo.availableProcessors ? ProcessorInfo.availableProcessors : 64, 12, "kotlinx.coroutines.io.parallelism"));
    }

    @Override
    public final void dispatch(yj coroutineContext, Runnable runnable) {
        parallelDispatcher.dispatch(coroutineContext, runnable);
    }

    @Override
    public final ContextElementValue limitedParallelism(int parallelism) {
        // The new view is taken from DEFAULT directly, not from this dispatcher's limited view.
        return DispatcherHolder.DEFAULT.limitedParallelism(parallelism);
    }

    @Override
    public final String toString() {
        return "Dispatchers.IO";
    }

    @Override
    public final void execute(Runnable runnable) {
        dispatch(EmptyContext.INSTANCE, runnable);
    }

    @Override
    public final void close() {
        throw new IllegalStateException("Cannot be invoked on Dispatchers.IO");
    }
}
