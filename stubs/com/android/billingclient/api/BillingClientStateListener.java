// Stand-in for com.android.billingclient.api.BillingClientStateListener (Google Play Billing
// Library), which is not served. Only the setup callback: the stand-in client never disconnects.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
}
