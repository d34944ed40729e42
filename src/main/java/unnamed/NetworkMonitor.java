package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;

/**
 * Watches the Android default network for the call service. NetworkChangeCallback reports every
 * event from the system's thread; the refresh runs on the service's handler. A change of the
 * network path (network, interface, addresses) pauses SIP through the state's listener and
 * resumes it once the new path has held 1 s (3 s with no call active). pendingRoute is whether
 * the default network is cellular (null without a network), for the engine.
 */
public final class NetworkMonitor {
    public final Handler handler;
    public final ConnectivityManager connectivityManager;
    public final NetworkChangeCallback networkCallback;
    public final NetworkMonitorState state = new NetworkMonitorState();
    public boolean registered;
    public boolean hasActiveCalls;
    public Boolean pendingRoute;
    /** The last path seen; null before the first refresh, "" without a network. */
    public String path;

    public NetworkMonitor(Context context, Handler handler) {
        this.handler = handler;
        this.connectivityManager = context.getSystemService(ConnectivityManager.class);
        this.networkCallback = new NetworkChangeCallback(this);
        // The engine's own path handler (SessionActionCallback 0) pauses or resumes SIP.
        SessionActionCallback engineListener = new SessionActionCallback(0);
        state.listener = stable -> engineListener.invoke(stable);
    }

    public static void onNetworkChanged(NetworkMonitor monitor) {
        monitor.handler.post(new DispatchTask2(1, monitor));
    }

    public void refresh() {
        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : connectivityManager.getNetworkCapabilities(network);
        LinkProperties link = network == null ? null : connectivityManager.getLinkProperties(network);
        pendingRoute = capabilities == null ? null
                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        String current = network == null ? ""
                : network + "|" + (link == null ? "" : link.getInterfaceName() + "|" + link.getLinkAddresses());
        if (current.equals(path)) return;
        boolean first = path == null;
        path = current;
        // The first reading is the starting point, not a change.
        if (first) return;
        state.generation++;
        if (!state.awaitingResult) {
            state.awaitingResult = true;
            state.listener.onResult(Boolean.FALSE);
        }
        if (current.isEmpty()) {
            // No network: stay paused until one comes.
            state.pendingValue = null;
            state.scheduled = false;
            return;
        }
        state.pendingValue = Boolean.TRUE;
        state.scheduled = true;
        int generation = state.generation;
        handler.postDelayed(() -> deliver(generation), hasActiveCalls ? 1000L : 3000L);
    }

    private void deliver(int generation) {
        if (generation != state.generation || !state.scheduled) return;
        Boolean value = state.pendingValue;
        state.scheduled = false;
        state.pendingValue = null;
        state.awaitingResult = false;
        state.listener.onResult(value);
    }
}
