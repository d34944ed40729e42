// Stand-in for com.android.billingclient.api.BillingClient (Google Play Billing Library), which is
// not served. It never reaches Google Play: it connects at once and answers as for a user who has
// bought nothing (unpaid): no purchases, so there is nothing to acknowledge either. As the library
// does, it answers each call later, on the main thread.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public final class BillingClient {
    /** Response codes the stand-in gives (same values as the library). */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** Product types (same values as the library). */
    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        connected = true;
        mainThread.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        connected = false;
    }

    /** No purchases are owned. Before startConnection (or after endConnection) it answers disconnected. */
    public void queryPurchasesAsync(String productType, PurchasesResponseListener listener) {
        BillingResult result = connected ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
        mainThread.post(() -> listener.onQueryPurchasesResponse(result, Collections.emptyList()));
    }

    /** No purchase is owned, so none can be acknowledged. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        mainThread.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(
                BillingResponseCode.ITEM_NOT_OWNED, "No purchase with this token is owned.")));
    }
}
