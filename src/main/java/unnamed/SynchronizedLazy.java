package unnamed;

/**
 * Kotlin's synchronized lazy: computes the value once on the first getValue(), using
 * double-checked locking (as LazyValue does for Provider2).
 */
public final class SynchronizedLazy {
    private static final Object UNINITIALIZED = new Object();
    private volatile Object value = UNINITIALIZED;
    private volatile SessionData initializer;

    public SynchronizedLazy(SessionData initializer) {
        this.initializer = initializer;
    }

    public Object getValue() {
        Object result = value;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = value;
                if (result == UNINITIALIZED) {
                    // If the initializer throws, the value stays unset and the next getValue()
                    // calls it again.
                    result = initializer.invoke();
                    value = result;
                    initializer = null;
                }
            }
        }
        return result;
    }
}
