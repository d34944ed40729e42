/*
 * Runs one request against the bound billing service on whichever thread executes it, and returns
 * the service's bundle or an error bundle. The service reference is read under the connection's
 * lock, and a missing service yields an error bundle at once. Any exception also becomes an error
 * bundle, with the stack trace attached when one is available.
 */
package unnamed;

import android.os.BaseBundle;
import android.os.Bundle;
import android.os.DeadObjectException;

import java.util.concurrent.Callable;

public final class GmsServiceCallable implements Callable {
    public final BillingConnection connection;
    public final int apiVersion;
    public final String feature;
    public final String detail;
    public final Bundle params;

    public GmsServiceCallable(BillingConnection connection, int apiVersion, String feature, String detail, BillingListener listener, Bundle params) {
        this.connection = connection;
        this.apiVersion = apiVersion;
        this.feature = feature;
        this.detail = detail;
        this.params = params;
    }

    @Override
    public final Object call() {
        BaseBundle errorBundle;
        BillingConnection connection = this.connection;
        int apiVersion = this.apiVersion;
        String feature = this.feature;
        String detail = this.detail;
        Bundle bundle = this.params;
        try {
            BillingService service;
            // Only the read is guarded; the remote call below runs without holding serviceLock.
            synchronized (connection.serviceLock) {
                service = connection.service;
            }
            if (service == null) {
                return ErrorBundleFactory.create(107, BillingResults.serviceDisconnected);
            }
            String packageName = connection.context.getPackageName();
            return ((BillingServiceProxy) service).sendRequest(apiVersion, packageName, feature, detail, bundle);
        } catch (DeadObjectException e) {
            String details = StackTraceFormatter.format(e);
            errorBundle = ErrorBundleFactory.create(5, BillingResults.serviceDisconnected);
            // The details key is added only when the formatter returned a string.
            if (details != null) {
                errorBundle.putString("ADDITIONAL_LOG_DETAILS", details);
            }
        } catch (Exception e2) {
            String details = StackTraceFormatter.format(e2);
            errorBundle = ErrorBundleFactory.create(5, BillingResults.internalError);
            if (details != null) {
                errorBundle.putString("ADDITIONAL_LOG_DETAILS", details);
            }
        }
        return errorBundle;
    }
}
