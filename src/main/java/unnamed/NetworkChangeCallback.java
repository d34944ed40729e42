/*
 * Connectivity callback that forwards each network event, whatever its kind, to
 * NetworkMonitor.onNetworkChanged for its owning monitor, so the monitor decides how to react.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final NetworkMonitor owner;

    public NetworkChangeCallback(NetworkMonitor monitor) {
        this.owner = monitor;
    }

    @Override
    public final void onAvailable(Network network) {
        // Calling getClass checks that the network is not null, throwing NullPointerException
        // otherwise.
        network.getClass();
        NetworkMonitor.onNetworkChanged(this.owner);
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        network.getClass();
        // Both arguments are null-checked before the monitor is notified.
        capabilities.getClass();
        NetworkMonitor.onNetworkChanged(this.owner);
    }

    @Override
    public final void onLinkPropertiesChanged(Network network, LinkProperties properties) {
        network.getClass();
        properties.getClass();
        NetworkMonitor.onNetworkChanged(this.owner);
    }

    @Override
    public final void onLost(Network network) {
        network.getClass();
        NetworkMonitor.onNetworkChanged(this.owner);
    }

    @Override
    public final void onUnavailable() {
        // This event carries no network, so there is nothing to check.
        NetworkMonitor.onNetworkChanged(this.owner);
    }
}
