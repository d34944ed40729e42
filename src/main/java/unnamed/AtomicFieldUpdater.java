/*
 * Implements the atomic operations with locks instead of hardware compare-and-swap. Each
 * compareAndSet method holds the future's monitor while it checks a field and replaces it only on
 * a match. The two setters are plain field writes.
 */
package unnamed;

public final class AtomicFieldUpdater extends AtomicOperations {
    @Override
    public final void setNext(Waiter node, Waiter next) {
        node.next = next;
    }

    @Override
    public final void setThread(Waiter node, Thread val) {
        node.thread = val;
    }

    @Override
    public final boolean compareAndSetListeners(ListenableFutureBase future, ListenerNode expect, ListenerNode update) {
        synchronized (future) {
            // The check uses != on references, so an expect object that only equals the current
            // value still fails and nothing is written.
            if (future.listeners != expect) {
                return false;
            } else {
                future.listeners = update;
                return true;
            }
        }
    }

    @Override
    public final boolean compareAndSetValue(ListenableFutureBase future, Object expected, Object update) {
        synchronized (future) {
            if (future.value != expected) {
                return false;
            } else {
                future.value = update;
                return true;
            }
        }
    }

    @Override
    public final boolean compareAndSetWaiters(ListenableFutureBase future, Waiter expect, Waiter update) {
        synchronized (future) {
            if (future.waiters != expect) {
                return false;
            } else {
                future.waiters = update;
                return true;
            }
        }
    }
}
