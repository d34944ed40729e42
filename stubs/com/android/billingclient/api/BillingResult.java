// Stand-in for com.android.billingclient.api.BillingResult (Google Play Billing Library), which is
// not served. Only what the program reads.
package com.android.billingclient.api;

/** The outcome of a billing call: a response code (0 = OK) and a debug message. */
public final class BillingResult {
    public final int responseCode;
    public final String debugMessage;

    public BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }
}
