/*
 * Computes and restores per-thread state for a job context by folding over it with shared fold
 * operations. NO_THREAD_ELEMENTS marks a context with nothing to install. updateThreadContext
 * computes the state when none is given, and restoreThreadContext returns at once for the marker.
 */
package unnamed;

public abstract class ThreadContextUtil {
    public static final MarkerSymbol noThreadElements = new MarkerSymbol("NO_THREAD_ELEMENTS", 1);
    public static final FoldOperation accumulateOp = new FoldOperation(6);
    public static final FoldOperation updateOp = new FoldOperation(7);
    public static final FoldOperation countOp = new FoldOperation(8);

    public static final void restoreThreadContext(JobContext context, Object state) {
        if (state != noThreadElements) {
            if (state instanceof ContinuationWrapper) {
                ThreadElement[] elements = ((ContinuationWrapper) state).elements;
                int last = elements.length - 1;
                // A wrapper with no elements has nothing to restore.
                if (last < 0) {
                    return;
                }
                ThreadElement element = elements[last];
                throw null;
            }
            context.fold(null, updateOp);
            CastFailure.raise();
        }
    }

    public abstract void setActive(boolean active);

    public static final Object initialState(JobContext context) {
        // Folds from a boxed 0 with accumulateOp; updateThreadContext uses the Integer this
        // produces.
        return context.fold(0, accumulateOp);
    }

    public void onActiveChanged(boolean active) {
    }

    public static final Object updateThreadContext(JobContext context, Object state) {
        if (state == null) {
            state = initialState(context);
        }
        // identity check against the cached boxed zero
        if (state == Integer.valueOf(0)) {
            return noThreadElements;
        }
        if (state instanceof Integer) {
            return context.fold(new ContinuationWrapper(((Number) state).intValue(), context), countOp);
        }
        CastFailure.raise();
        return null;
    }
}
