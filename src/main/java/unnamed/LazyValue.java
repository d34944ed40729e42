/*
 * Computes a value once, on first get, from a provider, then caches it.
 */
package unnamed;

public final class LazyValue implements Provider2 {
    public static final Object UNINITIALIZED = new Object();
    public volatile Object value = UNINITIALIZED;
    public volatile Provider2 provider;

    public LazyValue(Provider2 provider) {
        this.provider = provider;
    }

    @Override
    public final Object get() {
        // Double-checked locking: the volatile field is read without locking and checked again
        // under the monitor, so the provider runs only once. The sentinel, not null, marks an
        // unset value, so a null result is cached too. The provider is dropped after use.
        Object result = value;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = value;
                if (result == UNINITIALIZED) {
                    result = provider.get();
                    value = result;
                    provider = null;
                }
            }
        }
        return result;
    }
}
