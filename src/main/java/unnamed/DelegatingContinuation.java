/*
 * Wraps a frame continuation but reports its own context. resumeWith passes results straight to
 * the delegate, the delegate is returned as the caller frame, and getContext returns the stored
 * context rather than the delegate's.
 */
package unnamed;

public final class DelegatingContinuation implements CoroutineContinuation, CoroutineFrame {
    public final FrameContinuation delegate;
    public final CoroutineContext context;

    public DelegatingContinuation(FrameContinuation delegate, CoroutineContext context) {
        this.delegate = delegate;
        this.context = context;
    }

    @Override
    public final CoroutineFrame getCallerFrame() {
        return this.delegate;
    }

    @Override
    public final CoroutineContext getContext() {
        return this.context;
    }

    @Override
    public final void resumeWith(Object obj) {
        this.delegate.resumeWith(obj);
    }
}
