/*
 * Runs one of several deferred jobs, chosen by taskType, with its inputs held in three untyped
 * argument slots whose meaning depends on the type. Type 0 shows a message notification. Type 1
 * syncs a stored message file and deletes it on success. Type 2 asks the relay to unregister all
 * profiles. Type 6 gathers relay and device details for a Flutter method-channel reply, and type 7
 * wipes notification, call and link state after an account reset. Any other type handles a billing
 * purchase-restore result. Each case casts the slots, so the constructor arguments must match the
 * chosen type.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.provider.Settings;

import co.jalrizo.sessioncloud.MainActivity;
import co.jalrizo.sessioncloud.NorveLixAudio;
import co.jalrizo.sessioncloud.NorveLixCallService;
import co.jalrizo.sessioncloud.NorveLixEngine;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    public final int taskType;
    /**
     * The three slots are cast in run() to the types each case expects, so a mismatch throws
     * ClassCastException there.
     */
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;

    @Override
    public final void run() {
        // Any throwable, checked ones included, is passed through rethrow unchanged rather than
        // wrapped.
        try {
            switch (this.taskType) {
                case 0:
                    final Context context = (Context) this.arg1;
                    final JSONObject message = (JSONObject) this.arg2;
                    final JSONObject conversation = (JSONObject) this.arg3;

                    // getClass() throws NullPointerException on a null context, so a missing
                    // context fails before the notifier is called.
                    context.getClass();
                    AttentionNotifier.INSTANCE.notifyMessage(context, message, conversation);
                    return;

                case 1:
                    final JSONObject syncMessage = (JSONObject) this.arg2;
                    final Context syncContext = (Context) this.arg1;
                    final File file = (File) this.arg3;

                    // The in-flight set is keyed by the file's absolute path. The finally block
                    // removes that key on every exit, whether the sync succeeded, returned early
                    // or threw.
                    ConcurrentHashMap.KeySetView keysView = ByoSyncClient.inFlightKeys;
                    try {
                        JSONObject synced = ByoSyncClient.fetchAndSync(syncMessage);
                        // A null result, or one carrying an error key, ends the job and leaves the
                        // file on disk.
                        if (synced == null || synced.has("error")) return;

                        AttentionNotifier notifier = AttentionNotifier.INSTANCE;
                        notifier.updateProvider(syncContext, syncMessage, synced);
                        // The provider is updated even for discarded messages, but only messages
                        // that are not discarded raise a notification.
                        if (!synced.optBoolean("discarded")) {
                            notifier.notifyMessage(syncContext, syncMessage, synced);
                        }
                        // The file is deleted only after a sync that succeeded; every failure path
                        // leaves it in place.
                        file.delete();
                        return;
                    } catch (Exception ignored) {
                        return;
                    } finally {
                        keysView.remove(file.getAbsolutePath());
                    }

                case 2:
                    final Context relayContext = (Context) this.arg1;
                    final SessionRequest request = (SessionRequest) this.arg2;
                    final List identifiers = (List) this.arg3;

                    ReentrantLock lock = ByoPushManager.stateLock;
                    // The push state lock is held across host selection, the token lookup and the
                    // network post, so all three see one state. The finally block also releases it
                    // on the early return.
                    lock.lock();
                    try {
                        String host = ByoPushManager.selectRelayHost(relayContext, request);
                        String token = ByoPushManager.getPushToken(relayContext);
                        // Without both a relay host and a push token, nothing is posted.
                        if (host == null || token == null) return;

                        // The unregister request sends every identifier with an empty non-VoIP
                        // token, marked permanent and with doregister false.
                        JSONObject payload = new JSONObject()
                                .put("identifiers", new JSONArray(identifiers))
                                .put("deviceToken", token)
                                .put("nonVoIPdeviceToken", "")
                                .put("permanent", true)
                                .put("doregister", false);

                        ByoPushManager.postRelayRequest(host, "UnregisterAllProfiles", payload, null);
                        return;
                    } finally {
                        lock.unlock();
                    }

                case 6:
                    final MainActivity activity = (MainActivity) this.arg1;
                    final MethodCall params = (MethodCall) this.arg2;
                    final MethodChannel.Result reply = (MethodChannel.Result) this.arg3;

                    ByoPushManager pushManager = ByoPushManager.INSTANCE;
                    Context appContext = activity.getApplicationContext();
                    appContext.getClass();
                    // A missing relay host and a missing Android ID both become empty strings, so
                    // the reply map always holds both keys.
                    SessionRequest config = ByoPushManager.loadPushConfig(pushManager, true, 5);
                    String host = ByoPushManager.selectRelayHost(appContext, config);
                    if (host == null) host = "";
                    String deviceId = Settings.Secure.getString(activity.getContentResolver(), "android_id");
                    if (deviceId == null) deviceId = "";

                    Pair[] pairs = new Pair[]{
                            new Pair("relayHost", host),
                            new Pair("deviceId", deviceId)
                    };
                    // The map keeps insertion order: relayHost, then deviceId, then pushToken when
                    // it is requested.
                    LinkedHashMap map = new LinkedHashMap(MapsKt.mapCapacity(2));
                    MapsKt.putAll(map, pairs);
                    Object includeProof = params.argument("includeProof");
                    // Only an argument that is exactly Boolean.TRUE adds the token, so absent,
                    // null or false arguments leave it out. A missing token is sent as an empty
                    // string.
                    if (Objects.equals(includeProof, Boolean.TRUE)) {
                        Context tokenContext = activity.getApplicationContext();
                        tokenContext.getClass();
                        String token = ByoPushManager.getPushToken(tokenContext);
                        if (token == null) token = "";
                        map.put("pushToken", token);
                    }

                    // Method-channel results must be delivered on the platform main thread, so the
                    // reply is posted to the UI thread instead of being sent from this worker.
                    activity.runOnUiThread(new ReplyTask(reply, 27, map));
                    return;

                case 7:
                    final BoxedResult resetResult = (BoxedResult) this.arg1;
                    final MainActivity resetActivity = (MainActivity) this.arg2;
                    final MethodChannel.Result resetReply = (MethodChannel.Result) this.arg3;

                    Object rawResult = resetResult.value;
                    Throwable exception = BoxedResult.exceptionOrNull(rawResult);
                    // A null exception marks the reset as successful; otherwise the else branch
                    // replies with an error.
                    if (exception == null) {
                        Unit state2 = (Unit) rawResult;
                        // Pending dial links are dropped from both the activity and the shared
                        // store. The launch intent loses its data and action, and the handled flag
                        // is reset.
                        resetActivity.pendingLinks.clear();
                        DialLinkStore.INSTANCE.pendingLinks.clear();
                        resetActivity.getIntent().setData(null);
                        resetActivity.getIntent().setAction(null);
                        LaunchState.handled = false;

                        AttentionNotifier attentionNotifier = AttentionNotifier.INSTANCE;
                        Context attentionContext = resetActivity.getApplicationContext();
                        attentionContext.getClass();
                        // Holding the notifier's monitor keeps this cancel-and-clear from
                        // interleaving with other code synchronized on the notifier.
                        synchronized (attentionNotifier) {
                            SharedPreferences prefs = attentionContext.getSharedPreferences("norvelix_attention", Context.MODE_PRIVATE);
                            NotificationManager nm = attentionContext.getSystemService(NotificationManager.class);
                            Set empty = Collections.EMPTY_SET;
                            Set<String> displayed = prefs.getStringSet("displayed", empty);
                            // A missing set falls back to the empty set. Each stored tag is
                            // cancelled with id 0, then the whole preference file is cleared, the
                            // displayed set included.
                            Iterator iter = (displayed != null ? displayed : empty).iterator();
                            while (iter.hasNext()) {
                                String tag = (String) iter.next();
                                nm.cancel(tag, 0);
                            }
                            prefs.edit().clear().apply();
                            AttentionNotifier.activeTarget = null;
                        }

                        // The pending calls the messaging service keeps are cleared under its lock.
                        synchronized (AttentionState.INSTANCE) {
                            AttentionState.pendingCalls.clear();
                        }

                        NorveLixCallService callService = NorveLixCallService.instance;
                        // The call service instance may be null, in which case its reset is
                        // skipped. When present, its call bookkeeping is reset, ringing stops, and
                        // the wake lock is released only while held, since releasing an unheld
                        // wake lock throws.
                        if (callService != null) {
                            callService.lastPushCallId = "";
                            callService.wakeUntil = 0L;
                            callService.declinedCallId = "";
                            callService.callEndedSent = false;
                            callService.backgroundStopPending = false;
                            callService.stopRingtone();

                            PowerManager.WakeLock wakeLock = callService.wakeLock;
                            if (wakeLock != null && wakeLock.isHeld()) {
                                wakeLock.release();
                            }
                            callService.wakeLock = null;

                            NotificationManager notMgr = callService.notificationManager;
                            // An uninitialized notification manager throws out of run() instead of
                            // being skipped, so the reset reply is not sent; the throw null line
                            // is not reached.
                            if (notMgr == null) {
                                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("notifications");
                                throw null;
                            }
                            notMgr.cancelAll();

                            callService.shownNotificationKey = "";
                            // The audio side is handed an empty call list.
                            NorveLixAudio.INSTANCE.updateCalls(Collections.EMPTY_LIST);
                        }

                        resetReply.success(null);
                    } else {
                        String msg = exception.getMessage();
                        // A failure without a message falls back to a fixed text, reported under
                        // the reset_failed code.
                        String errorMsg = msg != null ? msg : "Unable to reset account storage.";
                        resetReply.error("reset_failed", errorMsg, null);
                    }
                    return;

                default:
                    final PurchaseRestorer restorer = (PurchaseRestorer) this.arg1;
                    final BillingResult billingResult = (BillingResult) this.arg2;
                    final List purchases = (List) this.arg3;

                    // Results that arrive after the purchases screen has closed are ignored.
                    if (restorer.closed) return;
                    // A restart requested while the query ran takes priority over its result,
                    // which is then dropped.
                    if (restorer.restartRequested) {
                        restorer.restoring = false;
                        restorer.restartRequested = false;
                        restorer.restart();
                    } else if (billingResult.responseCode != 0) {
                        restorer.restoring = false;
                        restorer.errorMessage = PurchaseRestorer.errorFor(
                                "Unable to restore Google Play purchases",
                                billingResult
                        );
                        restorer.reportError(restorer.errorMessage);
                        restorer.finish();
                    } else {
                        purchases.getClass();
                        // hasUpgrade is reset first and ends true only when some purchase holding
                        // the upgrade product is still pending.
                        restorer.hasUpgrade = false;
                        if (!purchases.isEmpty()) {
                            Iterator iter2 = purchases.iterator();
                            while (iter2.hasNext()) {
                                Purchase p = (Purchase) iter2.next();
                                List skus = p.getProducts();
                                boolean hasSku = skus.contains("co.jalrizo.session_chat.upgrade");
                                if (hasSku && p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                    restorer.hasUpgrade = true;
                                    break;
                                }
                            }
                        }

                        // First upgrade purchase that is not pending and whose signature verifies
                        Purchase upgradePurchase = null;
                        Iterator iter3 = purchases.iterator();
                        while (iter3.hasNext()) {
                            Purchase purchase = (Purchase) iter3.next();
                            List skus3 = purchase.getProducts();
                            if (!skus3.contains("co.jalrizo.session_chat.upgrade")) continue;
                            int state3 = purchase.getPurchaseState();
                            if (state3 == Purchase.PurchaseState.PENDING) continue;

                            String orig = purchase.getOriginalJson();
                            orig.getClass();
                            String sig = purchase.getSignature();
                            sig.getClass();
                            Context ctx2 = restorer.context;
                            // The verification key comes from an app string resource, and verify
                            // checks the receipt JSON against its signature with that key.
                            String key = ctx2.getString(2131755097);
                            key.getClass();
                            boolean verified = FeatureFlags.verify(orig, sig, key);
                            if (verified) {
                                upgradePurchase = purchase;
                                break;
                            }
                        }

                        Purchase found = upgradePurchase;
                        // This is reached when no receipt verified. If any non-pending upgrade
                        // purchase exists, its receipt failed verification, so the restore stops
                        // with an error. For example, a list with one pending upgrade and one
                        // purchased upgrade with a bad signature sets hasUpgrade, finds nothing
                        // verified, and ends here.
                        if (found == null && !purchases.isEmpty()) {
                            Iterator iter4 = purchases.iterator();
                            while (iter4.hasNext()) {
                                Purchase p2 = (Purchase) iter4.next();
                                List skus2 = p2.getProducts();
                                if (!skus2.contains("co.jalrizo.session_chat.upgrade")) continue;
                                int state4 = p2.getPurchaseState();
                                if (state4 == Purchase.PurchaseState.PENDING) continue;

                                restorer.restoring = false;
                                restorer.errorMessage = "The upgrade receipt could not be verified. Please try restoring again or contact support.";
                                restorer.reportError("The upgrade receipt could not be verified. Please try restoring again or contact support.");
                                restorer.finish();
                                return;
                            }
                        }

                        // The enabled state is read before and after the receipt is stored, so the
                        // steps below react only to a change.
                        boolean wasEnabled = FeatureFlags.isEnabled();
                        String originalJson = found != null ? found.getOriginalJson() : null;
                        String signature = found != null ? found.getSignature() : null;
                        Context ctx = FeatureFlags.context;
                        // A null feature-flag context skips all storing and reaches the
                        // illegal-state failure at the end.
                        if (ctx != null) {
                            SharedPreferences sp = ctx.getSharedPreferences("standalone_purchases", 0);
                            SharedPreferences.Editor edit2 = sp.edit();
                            // With no verified purchase the stored receipt is cleared; otherwise
                            // the receipt JSON and its signature are saved together.
                            if (originalJson == null) {
                                edit2.clear();
                            } else {
                                edit2.putString("purchase", originalJson).putString("signature", signature);
                            }
                            edit2.apply();

                            boolean nowEnabled = FeatureFlags.isEnabled();
                            // Any change in the enabled flag queues task 15 on the engine
                            // executor.
                            if (wasEnabled != nowEnabled) {
                                NorveLixEngine.executor.execute(new Task(15));
                            }
                            // A verified purchase found while previously disabled requests a
                            // foreground handoff. Finding none while previously enabled reports a
                            // failed license check.
                            if (!wasEnabled && found != null) {
                                ByoPushManager pushMgr = ByoPushManager.INSTANCE;
                                Context appCtx4 = restorer.context.getApplicationContext();
                                appCtx4.getClass();
                                ByoPushManager.requestForegroundHandoff(4, appCtx4, "purchase");
                            }
                            if (wasEnabled && found == null) {
                                ByoPushManager pushMgr2 = ByoPushManager.INSTANCE;
                                Context appCtx5 = restorer.context.getApplicationContext();
                                appCtx5.getClass();
                                ByoPushManager.onLicenseChecked(appCtx5, false);
                            }
                            // An unacknowledged purchase starts acknowledgement and returns at
                            // once, without clearing restoring or finishing. RestoreCallback
                            // receives the restorer for the outcome.
                            if (found != null && !found.isAcknowledged()) {
                                BillingClient client = restorer.client;
                                String token = found.getPurchaseToken();
                                if (token != null) {
                                    AcknowledgePurchaseParams ackParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build();
                                    RestoreCallback callback = new RestoreCallback(restorer);
                                    client.acknowledgePurchase(ackParams, callback);
                                    return;
                                }
                                // A missing purchase token fails the argument check instead of
                                // acknowledging.
                                Preconditions.failArgument("Purchase token must be set");
                                return;
                            }

                            // A restart requested meanwhile runs now instead of finishing;
                            // otherwise a null error is reported and the restorer is finished.
                            restorer.restoring = false;
                            restorer.errorMessage = null;
                            if (restorer.restartRequested) {
                                restorer.restartRequested = false;
                                restorer.restart();
                                return;
                            }

                            restorer.reportError(null);
                            restorer.finish();
                            return;
                        }
                        Preconditions.illegalState("Required value was null.");
                        return;
                    }
            }
        } catch (Throwable th2) {
            throw rethrow(th2);
        }
    }

    /**
     * The first three arguments fill the slots in order and must match the casts of the chosen
     * case.
     */
    public BackgroundTask(Object context, Object arg2, Object arg3, int taskType) {
        this.taskType = taskType;
        this.arg1 = context;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }

    /**
     * Builds a type 1 sync task. The slots differ from the argument order: the context goes to
     * arg1, the JSON to arg2 and the file to arg3.
     */
    public BackgroundTask(JSONObject json, Context context, File file) {
        this.taskType = 1;
        this.arg2 = json;
        this.arg1 = context;
        this.arg3 = file;
    }

    /**
     * Throws the given throwable unchanged, and the unchecked generic cast lets run() rethrow
     * checked exceptions without declaring or wrapping them. The return type only lets callers
     * write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
