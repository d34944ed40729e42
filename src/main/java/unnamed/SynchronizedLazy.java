package unnamed;

import kotlin.jvm.functions.Function0;

/**
 * Kotlin's synchronized lazy: computes the value once on the first getValue(), using
 * double-checked locking (as LazyValue does for Provider2).
 */
public final class SynchronizedLazy {
    private static final Object UNINITIALIZED = new Object();
    private volatile Object value = UNINITIALIZED;
    private volatile Function0 initializer;

    public SynchronizedLazy(Function0 initializer) {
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
