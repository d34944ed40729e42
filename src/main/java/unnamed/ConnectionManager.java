/*
 * Links a client key to the callbacks a client host keeps for it, and forwards incoming results to
 * them. The host's handler thread is used for the forwarding.
 */
package unnamed;

import android.content.Context;

public final class ConnectionManager implements MessageListener {
    public final Object context;
    public final Object key;
    public Object listenerSlot;
    public Object connectedListener;
    public final Object disconnectedListener;
    public boolean connected;

    public ConnectionManager(Context context, RestoreCallback callback, Config2 slot) {
        this.context = context;
        this.key = callback;
        this.listenerSlot = slot;
        this.connectedListener = new ConnectionListener(this, true);
        this.disconnectedListener = new ConnectionListener(this, false);
    }

    /**
     * The callbacks are looked up in the host's client map by key. When none are registered, the
     * result is dropped.
     */
    public void notifyListener(ClientResult result) {
        ClientHost host = (ClientHost) disconnectedListener;
        ConnectionCallbacks callbacks = (ConnectionCallbacks) host.clients.get((ClientKey) key);
        if (callbacks != null) {
            callbacks.onResult(result);
        }
    }

    /**
     * The result is not handled on the caller's thread; a NotifyRunnable carrying it is posted to
     * the host's handler.
     */
    @Override
    public void onMessage(ClientResult result) {
        ClientHost host = (ClientHost) disconnectedListener;
        host.handler.post(new NotifyRunnable(10, this, result, false));
    }

    /**
     * This constructor stores the host in disconnectedListener, which notifyListener and onMessage
     * cast to ClientHost. The listeners start null and connected starts false.
     */
    public ConnectionManager(ClientHost host, ClientApi client, ClientKey clientKey) {
        this.disconnectedListener = host;
        this.listenerSlot = null;
        this.connectedListener = null;
        this.connected = false;
        this.context = client;
        this.key = clientKey;
    }
}
