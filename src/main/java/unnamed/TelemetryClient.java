/*
 * A Play services client for the client telemetry service, built with service id 270. It binds
 * through the start action and wraps the returned binder in a proxy. It also sends the configured
 * API name in its service request bundle.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public final class TelemetryClient extends com.google.android.gms.common.internal.a {
    public final NullableStringKey options;

    public TelemetryClient(Context context, Looper looper, ClientSettings settings, NullableStringKey clientOptions, ConnectionCallbacks connectionCallback, ConnectionCallbacks failedCallback) {
        super(context, looper, 270, settings, connectionCallback, failedCallback, 0);
        this.options = clientOptions;
    }

    @Override
    public final int e() {
        return 203400000;
    }

    /**
     * A null binder gives null. A local interface of the proxy type is returned directly; any
     * other binder is wrapped in a new proxy.
     */
    @Override
    public final IInterface m(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        if (queryLocalInterface instanceof TelemetryServiceBinder) {
            return (TelemetryServiceBinder) queryLocalInterface;
        }
        return new TelemetryServiceBinder(binder, "com.google.android.gms.common.internal.service.IClientTelemetryService", 0);
    }

    @Override
    public final ApiFeature[] o() {
        return TelemetryFeatures.ALL;
    }

    /**
     * The bundle gets an "api" entry only when the options hold a non-null value; otherwise it is
     * empty. Null options throw NullPointerException at getClass().
     */
    @Override
    public final Bundle p() {
        NullableStringKey clientKey = this.options;
        clientKey.getClass();
        Bundle bundle = new Bundle();
        String value = clientKey.value;
        if (value != null) {
            bundle.putString("api", value);
        }
        return bundle;
    }

    @Override
    public final String r() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    public final String s() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final boolean t() {
        return true;
    }
}
