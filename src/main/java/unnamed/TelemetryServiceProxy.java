/*
 * A binder proxy for the telemetry service that hands the remote object and descriptor to its base
 * class.
 */
package unnamed;

import android.os.IBinder;

public final class TelemetryServiceProxy extends ServiceProxy2 {
    public TelemetryServiceProxy(IBinder remote, String descriptor, int unused) {
        super(remote, descriptor, unused);
    }
}
