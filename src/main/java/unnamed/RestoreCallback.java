package unnamed;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

/**
 * Ends a purchase restore once Google Play has answered the acknowledgement of the restored
 * upgrade purchase (BackgroundTask leaves the end of the run to it).
 */
public final class RestoreCallback implements AcknowledgePurchaseResponseListener {
    public final PurchaseRestorer restorer;

    public RestoreCallback(PurchaseRestorer restorer) {
        this.restorer = restorer;
    }

    @Override
    public final void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        PurchaseRestorer restorer = this.restorer;
        if (restorer.closed) {
            return;
        }
        restorer.restoring = false;
        restorer.errorMessage = billingResult.responseCode == 0
                ? null
                : PurchaseRestorer.errorFor("Unable to acknowledge the Google Play purchase", billingResult);
        if (restorer.restartRequested) {
            restorer.restartRequested = false;
            restorer.restart();
            return;
        }
        restorer.reportError(restorer.errorMessage);
        restorer.finish();
    }
}
