package unnamed;

import android.content.Context;
import android.util.Log;

import co.jalrizo.sessioncloud.NorveLixEngine;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases screen's Google Play side (MainActivity.purchasesScreen): restores the upgrade
 * purchase and answers the screen's pending calls with the outcome. What Play returns is checked
 * and stored by BackgroundTask's purchase-restore kind, which then ends the run through
 * reportError and finish (or RestoreCallback, after an acknowledgement). MainActivity creates it,
 * refreshes it on every start (the restore on start) and closes it on destroy.
 */
public final class PurchaseRestorer implements BillingClientStateListener, PurchasesResponseListener {
    /** BackgroundTask's purchase-restore kind (its default branch). */
    public static final int RESTORE_TASK = 8;

    public final Context context;
    public final BillingClient client;
    /** Calls of the screen waiting for the restore to end. */
    public final List<RestorationChannelResult> pending = new ArrayList<>();
    /** Set by the host when the screen closes; later billing results are ignored. */
    public boolean closed;
    public boolean restoring;
    /** A refresh came while a restore ran; the restore starts again when that one ends. */
    public boolean restartRequested;
    /** An upgrade purchase is still pending at Google Play. */
    public boolean hasUpgrade;
    public String errorMessage;

    /**
     * Created once by MainActivity with its Flutter setup; starts nothing. The restore runs when
     * MainActivity's onStart calls refresh().
     */
    public PurchaseRestorer(Context context) {
        this.context = context;
        this.client = BillingClient.newBuilder(context).enablePendingPurchases().build();
    }

    /** Restores again, unless closed; a restore already running starts again when it ends. */
    public final void refresh() {
        if (closed) {
            return;
        }
        if (restoring) {
            restartRequested = true;
            return;
        }
        restart();
    }

    /** Connects to Google Play; once connected the owned purchases are queried. */
    public final void restart() {
        restoring = true;
        client.startConnection(this);
    }

    @Override
    public final void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.responseCode != 0) {
            onQueryPurchasesResponse(billingResult, Collections.<Purchase>emptyList());
            return;
        }
        client.queryPurchasesAsync(BillingClient.ProductType.INAPP, this);
    }

    /** The purchases are checked and stored off the calling thread. */
    @Override
    public final void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        NorveLixEngine.executor.execute(new BackgroundTask(this, billingResult, purchases, RESTORE_TASK));
    }

    /** The message for a failed billing call: what failed, then Play's code and debug message. */
    public static String errorFor(String what, BillingResult billingResult) {
        String debug = billingResult.debugMessage;
        return what + " (" + billingResult.responseCode
                + (debug == null || debug.isEmpty() ? "" : ": " + debug) + ").";
    }

    /** A failed run answers every pending call with the message; null means the run did not fail. */
    public final void reportError(String message) {
        if (message == null) {
            return;
        }
        Log.w("NorveLixPurchases", message);
        for (RestorationChannelResult result : takePending()) {
            result.error("restore_failed", message, null);
        }
    }

    /** Ends the run: the calls still pending get the unlock state. */
    public final void finish() {
        restoring = false;
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("unlocked", FeatureFlags.isEnabled());
        state.put("pendingUpgrade", hasUpgrade);
        for (RestorationChannelResult result : takePending()) {
            result.success(state);
        }
    }

    /** Fails every pending call with message, for example when the screen closes. */
    public final void failPending(String message) {
        for (RestorationChannelResult result : takePending()) {
            result.error("purchases_closed", message, null);
        }
    }

    private List<RestorationChannelResult> takePending() {
        synchronized (pending) {
            List<RestorationChannelResult> taken = new ArrayList<>(pending);
            pending.clear();
            return taken;
        }
    }
}
