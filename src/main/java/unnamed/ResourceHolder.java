/*
 * Holds references to stores, a connection and a session. close closes only the DatabaseHandle
 * from database, which must be set first.
 */
package unnamed;

import java.io.Closeable;

public final class ResourceHolder implements Closeable {
    public ValueRef cache;
    public AcknowledgeRequest connection;
    public ValueRef primaryStore;
    public MenuPresenterListener session;
    public ValueRef database;
    public ValueRef secondaryStore;

    @Override
    public final void close() {
        ((DatabaseHandle) database.get()).close();
    }
}
