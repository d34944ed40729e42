/*
 * A binder proxy that hands the remote object and interface descriptor to its base class.
 */
package unnamed;

import android.os.IBinder;

public final class ServiceStubProxy extends ServiceProxy2 implements ServiceInterface2 {
    public ServiceStubProxy(IBinder remote, String descriptor, int unused) {
        super(remote, descriptor, unused);
    }

}
