/*
 * Resolves its sources once, on the first get(): the value of each pending LazyProvider goes into
 * a concurrent set, the source set is then dropped, and every call returns a read-only view of
 * that same resolved set.
 */
package unnamed;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class LazySet implements LazyProvider {
    public volatile Set<LazyProvider> pendingSources;
    public volatile Set<Object> resolved;

    @Override
    public final Object get() {
        // Double-checked: the volatile field lets later calls skip the lock entirely.
        if (this.resolved == null) {
            synchronized (this) {
                if (this.resolved == null) {
                    Set<Object> set = Collections.newSetFromMap(new ConcurrentHashMap<>());
                    synchronized (this) {
                        for (LazyProvider source : this.pendingSources) {
                            set.add(source.get());
                        }
                        this.pendingSources = null;
                    }
                    // Published only once every source is in, so no caller sees a part of it.
                    this.resolved = set;
                }
            }
        }
        return Collections.unmodifiableSet(this.resolved);
    }
}
