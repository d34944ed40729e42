/*
 * Holds a closed flag, a lock object and a listener list; the constructor ignores its arguments.
 */
package unnamed;

import java.util.ArrayList;

public final class Registry {
    public boolean closed;
    public final Object lock;
    public final ArrayList listeners;

    public Registry(RegistrySource source, RegistryConfig config) {
        this.lock = new Object();
        this.listeners = new ArrayList();
    }
}
