/*
 * Hosts the Flutter UI on Android and answers the method calls that arrive on startupChannel. It
 * forwards calls, accounts, contacts, provisioning and settings to the native engine, audio
 * helpers and stores, then replies through the call's MethodChannel.Result, sometimes later from a
 * worker thread or an EngineReply. Launch intents become queued items that the UI collects with
 * the takePending… methods: dial links, provisioning links, attention and message flags, and
 * incoming-call actions. Runtime permission state lives in the norvelix_permissions preferences,
 * and only one permission request may be in flight at a time. Call snapshots also build or refresh
 * a native video overlay, and onStart re-reads the current intent on every start, so each consumed
 * intent has its action or data cleared.
 */
package co.jalrizo.sessioncloud;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import co.norvelix.video.OwnedVideoEngine;
import co.norvelix.video.OwnedVideoSurface;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import org.json.JSONObject;

import unnamed.AttentionNotifier;
import unnamed.BackgroundTask;
import unnamed.ByoPushManager;
import unnamed.CallActionTask;
import unnamed.CallControls;
import unnamed.CallIdTracker;
import unnamed.CallSettingsStore;
import unnamed.CollectionJoiner;
import unnamed.ComponentFactory;
import unnamed.ContactPicker;
import unnamed.DialLink;
import unnamed.DialLinkStore;
import unnamed.DozeChecker;
import unnamed.EngineReply;
import unnamed.Failure;
import unnamed.Failures;
import unnamed.FeatureFlags;
import unnamed.Intrinsics;
import unnamed.ItemMapper;
import unnamed.MessageNotifications;
import unnamed.OverlayAction;
import unnamed.PurchaseRestorer;
import unnamed.QrScanner;
import unnamed.RegistrationTask;
import unnamed.ReplyTask;
import unnamed.BoxedResult;
import unnamed.ResultPoster;
import unnamed.ScreenAndFrameHelper;
import unnamed.SessionActionCallback;
import unnamed.SipSimpleTask;
import unnamed.StopServiceTask;
import unnamed.StringUtils;
import unnamed.SyncScheduler;
import unnamed.UiModeCompat;

/**
 * Activity state is shared between the Android lifecycle callbacks and handleMethodCall. Several
 * static fields on helper classes (listeners, pending flags, the dial link queue) also carry data
 * between intent handling and the UI's later take calls.
 */
public final class MainActivity extends FlutterActivity {
    /**
     * Default for the stored install time. A stored 0 means no install time has been recorded yet,
     * so onCreate keeps the permission flags on a first launch and only records the time.
     */
    public static final int unsetValue = 0;
    /**
     * Built on the first qrScanner() call, not at construction, by a ComponentFactory that holds
     * this activity and selector 1.
     */
    public final Lazy lazyQrScanner;
    /**
     * Stays null until configureFlutterEngine runs. Every read checks for null first, so lifecycle
     * callbacks that run before that point skip it.
     */
    public PurchaseRestorer purchasesScreen;
    /**
     * Holds at most one outstanding picker reply in its pendingResult. That reply is completed in
     * onActivityResult for request 7202, or with false in onDestroy.
     */
    public final Lazy lazyContactPicker;
    /**
     * Name of the only channel whose handler this activity sets. The UI must call methods on this
     * exact name.
     */
    public final String startupChannel;
    /**
     * Evaluates to 7201. onRequestPermissionsResult uses it to tell its own requests apart; the
     * contact picker uses 7202 in onActivityResult.
     */
    public final int permissionRequestCode;
    /**
     * Non-null only while a requestPermission call waits for the system dialog. While it is set,
     * another requestPermission is refused with permission_busy. onRequestPermissionsResult sends
     * the reply and clears it.
     */
    public MethodChannel.Result pendingPermissionResult;
    /**
     * startCallService sets this to true when startService throws IllegalStateException. It is
     * reset to false when the start succeeds or the service is already running in the foreground.
     */
    public boolean startServiceDeferred;
    /**
     * FIFO queue of link strings accepted by handleLaunchIntent, capped at 8 entries.
     * takePendingProvisioningLink removes one entry per call, and only once the engine is ready.
     */
    public final ArrayDeque<String> pendingLinks;
    /**
     * Ids of calls whose video has already forced the speakerphone on. Each updateCallOverlay
     * prunes this set to the ids still present in the snapshot, so the switch happens once per
     * call.
     */
    public final LinkedHashSet videoActiveCallIds;
    /**
     * Assigned in configureFlutterEngine. updateCallOverlay throws an uninitialized-property error
     * if it is read while still null.
     */
    public CallControls videoOverlay;

    {
        // Both lazies defer building the helper until the first getValue. The helper then gets
        // this activity and a selector that tells ComponentFactory which helper to build.
        this.lazyQrScanner = LazyKt.lazy(new ComponentFactory(this, 1));
        this.lazyContactPicker = LazyKt.lazy(new ComponentFactory(this, 0));
        this.startupChannel = "co.norvelix/startup";
        this.permissionRequestCode = 7200 + 1;
        this.pendingLinks = new ArrayDeque<>();
        // Keeps insertion order. Only add and retainAll are used, so the order of ids has no
        // effect on behaviour.
        this.videoActiveCallIds = new LinkedHashSet<>();
    }

    /**
     * Runs the command synchronously on the calling thread and reads its result as a Number code.
     * A code of 0 replies success(null); any other code becomes sip_command_failed with the code
     * in the message, for example -3 gives "Native SIP command failed (-3).". Unlike the dial
     * branch, no code gets a special error here.
     */
    public static void completeSipCommand(MethodChannel.Result result, Function0 command) {
        int code = ((Number) command.invoke()).intValue();
        if (code == 0) {
            result.success(null);
            return;
        }
        result.error("sip_command_failed", StringUtils.concat("Native SIP command failed (", code, ")."), null);
    }

    /**
     * Returns the shared singleton. handleLaunchIntent fills its pendingLinks queue and
     * takePendingDialLink drains it.
     */
    public static DialLinkStore dialLinkStore() {
        return DialLinkStore.INSTANCE;
    }

    /**
     * Forwards straight to the audio singleton. The speaker method-channel call and the video
     * auto-speaker logic both end up here or at the same setter.
     */
    public static void setSpeaker(boolean enabled) {
        NorveLixAudio.INSTANCE.setSpeakerphone(enabled);
    }

    /**
     * Creates the scanner on first use. scanQrCode hands its result to the scanner, so the scanner
     * is responsible for replying.
     */
    public final QrScanner qrScanner() {
        return (QrScanner) lazyQrScanner.getValue();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Dereferences both arrays so that a null argument throws NullPointerException before any
        // work is done.
        permissions.getClass();
        grantResults.getClass();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are left to the superclass, so they never complete the
        // pending permission reply.
        if (requestCode != permissionRequestCode) {
            return;
        }
        MethodChannel.Result callback = pendingPermissionResult;
        if (callback != null) {
            // Replies with a freshly computed status map rather than the raw grantResults. This
            // way the UI gets the same shape that permissionStatuses returns.
            callback.success(permissionStatusMap());
        }
        // Cleared even when no callback was waiting, so the next requestPermission is no longer
        // refused as busy.
        pendingPermissionResult = null;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // getValue builds the picker here if it does not exist yet, even when the result belongs
        // to another request code.
        ContactPicker picker = (ContactPicker) lazyContactPicker.getValue();

        // Dereferences the picker so that a null value fails immediately.
        picker.getClass();

        // 7202 is the picker's request code. RESULT_OK replies true, and any other result code,
        // including a cancel, replies false.
        if (requestCode == 7202) {
            boolean picked = resultCode == Activity.RESULT_OK;
            MethodChannel.Result callback = picker.pendingResult;
            // The pending reply is cleared before it is answered, so a second result, or a later
            // onDestroy, cannot complete the same reply twice.
            picker.pendingResult = null;
            if (callback != null) {
                callback.success(picked);
            }
            return;
        }
        // Other request codes go to FlutterActivity, which can pass them on to the engine's
        // plugins.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        try {
            // Compares the current firstInstallTime with the one stored earlier. If they differ,
            // the permission flags come from an earlier install and are removed. Example: stored
            // 1000 and current 2000 removes the flags; stored 0 (unset) removes nothing and just
            // records 2000.
            long installTime = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
            SharedPreferences prefs = getSharedPreferences("norvelix_permissions", Context.MODE_PRIVATE);
            if (installTime > 0) {
                // Falls back to unsetValue, so a missing key looks the same as a first launch.
                long knownInstallTime = prefs.getLong("permissionInstallTime", unsetValue);
                SharedPreferences.Editor editor = prefs.edit();
                if (knownInstallTime != unsetValue && knownInstallTime != installTime) {
                    // Iterates over a copy of the key set because removals are queued on the
                    // editor. The removals and the new install time are written together by the
                    // single apply below.
                    for (String key : new ArrayList<>(prefs.getAll().keySet())) {
                        // Only setup state is removed: the completion flag and every
                        // per-permission requested or skipped flag. Other keys in the same file
                        // are kept.
                        if (key.equals("initialPermissionsComplete")
                                || key.startsWith("permissionRequested.")
                                || key.startsWith("permissionSkipped.")) {
                            editor.remove(key);
                        }
                    }
                }
                // Runs whenever the install time is positive, even on first launch, so the next
                // install change can be detected. A non-positive value leaves the preferences
                // untouched.
                editor.putLong("permissionInstallTime", installTime).apply();
            }
            // Only on API 31 and later, and only for the two listed package names, the
            // UiModeManager is configured before super.onCreate runs.
            if (Build.VERSION.SDK_INT >= 31 && (Objects.equals(getPackageName(), "co.jalrizo.norvelix")
                    || Objects.equals(getPackageName(), "co.jalrizo.session_chat"))) {
                final UiModeManager uiModeManager = getSystemService(UiModeManager.class);
                if (uiModeManager != null) {
                    UiModeCompat.configure(uiModeManager);
                }
            }
            super.onCreate(bundle);

            // The same two packages get a plain white window background once the window exists
            // after super.onCreate.
            if (Objects.equals(getPackageName(), "co.jalrizo.norvelix") || Objects.equals(getPackageName(), "co.jalrizo.session_chat")) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            }

            // Every other task of this app is closed, leaving only the task this activity runs in.
            // Tasks whose base intent has no component, or belongs to another package, are kept.
            long currentTaskId = getTaskId();
            ActivityManager activityManager = (ActivityManager) getSystemService("activity");
            for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
                ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
                int taskId;
                // API 29 added RecentTaskInfo.taskId; older releases expose the same id through
                // the id field.
                if (Build.VERSION.SDK_INT >= 29) {
                    taskId = taskInfo.taskId;
                } else {
                    taskId = taskInfo.id;
                }
                if (taskId == currentTaskId) {
                    continue;
                }
                String component = taskInfo.baseIntent.getComponent() != null
                        ? taskInfo.baseIntent.getComponent().getPackageName() : null;
                if (Objects.equals(component, getPackageName())) {
                    // finishAndRemoveTask also drops the task from the recents list. Each removal
                    // is logged with its id.
                    task.finishAndRemoveTask();
                    Log.i("NorveLix", "Removed duplicate app task id=" + taskId);
                }
            }
        } catch (Throwable thrown) {
            // Any Throwable, including the checked NameNotFoundException that getPackageInfo can
            // throw, propagates unchanged without being wrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * Called once from FlutterActivity.onCreate: creates the video overlay controls that the call
     * snapshots update, answers the UI's method calls on startupChannel, and creates the
     * purchases screen that onStart refreshes (restores the purchase) and onDestroy closes.
     */
    @Override
    public final void configureFlutterEngine() {
        // The overlay has to exist before the first callSnapshot or callsSnapshot reaches
        // handleMethodCall, because updateCallOverlay requires it.
        videoOverlay = new CallControls(this);
        // Every call on the channel, on the thread that delivers it, goes to handleMethodCall,
        // which must reply through the given result.
        channel(startupChannel).setMethodCallHandler(this::handleMethodCall);
        purchasesScreen = new PurchaseRestorer(this);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // Dereferences the intent so that a null value fails before it is stored.
        intent.getClass();
        super.onNewIntent(intent);
        // Stores the new intent so that a later onStart reads it through getIntent.
        // handleLaunchIntent clears what it consumes, so that reprocessing does not queue it
        // twice.
        setIntent(intent);
        handleLaunchIntent(intent);
    }

    /**
     * Classifies one intent and consumes what it recognises. Dial links go to DialLinkStore in
     * most packages. showAttention and showMessages set static flags and wake their listeners.
     * Accepted deep links go to pendingLinks. Incoming-call actions bring the screen up and may
     * answer. The method runs on every onStart and onNewIntent, so each branch clears the action
     * or data it used.
     */
    public final void handleLaunchIntent(Intent intent) {
        String scheme;
        // The dial-link branch only runs in packages other than the two listed. In those two, tel
        // and callto intents fall through to the generic handling below.
        if (!Objects.equals(getPackageName(), "co.jalrizo.norvelix") && !Objects.equals(getPackageName(), "co.jalrizo.session_chat")) {
            ArrayDeque pending = DialLinkStore.INSTANCE.pendingLinks;

            String action = intent.getAction();
            // The action must be VIEW, DIAL or CALL and the scheme tel or callto, compared in
            // lower case. For example, TEL:123 matches. Any other scheme continues to the generic
            // handling.
            Collection dialActions = Arrays.asList(new String[]{"android.intent.action.VIEW", "android.intent.action.DIAL", "android.intent.action.CALL"});
            if (dialActions.contains(action)) {
                Uri dial = intent.getData();
                if (dial != null) {
                    Collection dialSchemes = Arrays.asList(new String[]{"tel", "callto"});
                    String dialScheme = dial.getScheme();
                    if (dialSchemes.contains(dialScheme != null ? dialScheme.toLowerCase(Locale.ROOT) : null)) {
                        String dialled = dial.toString();
                        dialled.getClass();

                        // The data and action are cleared before the checks, so even a rejected
                        // dial link is consumed and is not seen again on the next onStart.
                        intent.setData(null);
                        intent.setAction(null);

                        // An intent relaunched from recents carries
                        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY and is not dialled again. Links
                        // longer than 32768 characters are also dropped.
                        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0 || dialled.length() > 32768) {
                            return;
                        }
                        // Any control character below space, or DEL (0x7f), rejects the whole
                        // link. For example, a link with an embedded tab is dropped.
                        for (int i = 0; i < dialled.length(); i++) {
                            char c = dialled.charAt(i);
                            if (c < ' ' || c == '\u007f') {
                                return;
                            }
                        }

                        // At most 8 dial links wait in the store. A ninth is dropped silently but
                        // is still consumed.
                        int maxPendingDialLinks = 8;
                        if (pending.size() < maxPendingDialLinks) {
                            // The flag is true for VIEW and CALL and false for DIAL. For example,
                            // tel:123 sent with CALL gives DialLink("tel:123", true).
                            pending.addLast(new DialLink(dialled, !Objects.equals(action, "android.intent.action.DIAL")));
                        }
                        // Returning here keeps an accepted or rejected dial intent out of the
                        // attention, deep-link and incoming-call handling below.
                        return;
                    }
                }
            }
        }

        // Attention intents store their target extra, which may be null, and notify the listener
        // if one is registered. The UI later reads and clears the target through
        // takePendingAttentionNotification.
        if (Objects.equals(intent.getAction(), "showAttention")) {
            intent.setAction(null);
            intent.setData(null);
            AttentionNotifier.activeTarget = intent.getStringExtra("attentionTarget");
            Function0 attentionListener = AttentionNotifier.listener;
            if (attentionListener != null) {
                attentionListener.invoke();
            }
            return;
        }

        // The scheme is read before any later branch clears the data.
        Uri data = intent.getData();
        scheme = data != null ? data.getScheme() : null;
        // scteams links are consumed and discarded in every package except co.jalrizo.sessioncloud.
        if (StringsKt.equals(scheme, "scteams", false) && !Objects.equals(getPackageName(), "co.jalrizo.sessioncloud")) {
            intent.setData(null);
            return;
        }
        // A link is only considered if it is at most 32768 characters long and contains no CR or
        // LF.
        String linkText = data != null ? data.toString() : null;
        if (linkText != null && linkText.length() <= 32768 && StringsKt.indexOf(linkText, '\n', 0, false) < 0 && StringsKt.indexOf(linkText, '\r', 0, false) < 0) {
            List linkSchemes = Arrays.asList(new String[]{"scteams", "scloc", "scsc"});
            String path = data.getPath();
            if (linkSchemes.contains(data.getScheme())
                    || (Objects.equals(data.getScheme(), "https") && (path == null ? "" : path).startsWith("/provision/v2/"))) {
                int maxPendingLinks = 8;
                // Same cap of 8 as the dial queue. Links beyond the cap are lost, but their data
                // is still cleared.
                if (pendingLinks.size() < maxPendingLinks) {
                    pendingLinks.addLast(linkText);
                }
                intent.setData(null);
            }
        }

        // Only the action is cleared here; any link data was handled above. The pending flag stays
        // set until takePendingMessageNotification reads and resets it.
        if (Objects.equals(intent.getAction(), "showMessages")) {
            intent.setAction(null);
            MessageNotifications.pending = true;
            Function0 messageListener = MessageNotifications.listener;
            if (messageListener != null) {
                messageListener.invoke();
            }
            return;
        }
        // Other actions are left as they are, so no later step touches them.
        if (!Objects.equals(intent.getAction(), "answerIncoming") && !Objects.equals(intent.getAction(), "showIncoming")) {
            return;
        }
        // On API 27 and later, the activity shows over the lock screen and turns the screen on
        // when a call exists, or when no call exists but DozeChecker.isBusy is true.
        if (Build.VERSION.SDK_INT >= 27) {
            List calls = NorveLixEngine.INSTANCE.callsSnapshot();
            if (calls.isEmpty()) {
                if (DozeChecker.isBusy()) {
                    ScreenAndFrameHelper.showOverLockScreen(this);
                    ScreenAndFrameHelper.turnOnScreen(this);
                }
            } else {
                ScreenAndFrameHelper.showOverLockScreen(this);
                ScreenAndFrameHelper.turnOnScreen(this);
            }
        }
        // An answerIncoming intent without a callId extra returns early and keeps its action.
        // Every other path of this branch clears the action.
        if (Objects.equals(intent.getAction(), "answerIncoming")) {
            String requested = intent.getStringExtra("callId");
            if (requested == null) {
                return;
            }
            List<Map> calls = NorveLixEngine.INSTANCE.callsSnapshot();
            // With no calls at all, the request is dropped and the action is cleared, so nothing
            // is answered later.
            if (calls.isEmpty()) {
                intent.setAction(null);
                return;
            }
            for (Map call : calls) {
                // The call is only answered if the snapshot holds that callId with a state equal
                // to Integer 1. For example, a matching call in state 4 is left alone.
                if (Objects.equals(call.get("callId"), requested) && Objects.equals(call.get("state"), 1)) {
                    NorveLixEngine.answerCall(requested, null);
                    break;
                }
            }
        }
        // Clearing the action here stops a later onStart from answering or waking the screen again
        // for the same intent.
        intent.setAction(null);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Tells the video engine this activity is visible. onStop reports the opposite before
        // super.onStop.
        OwnedVideoEngine.setActivityVisible(this, true);
        PurchaseRestorer w = purchasesScreen;
        if (w != null) {
            w.refresh();
        }
        // The two visibility flags are set before the call service starts and before
        // ResultPoster.scheduleHandoff, and onStop resets them in the same order.
        NorveLixCallService.inCall = true;
        // startCallService tolerates an IllegalStateException by marking the start as deferred, so
        // the steps after it still run.
        startCallService();
        Context engineContext = getApplicationContext();
        engineContext.getClass();
        // The application context is passed instead of the activity, so the engine does not hold
        // on to this activity.
        NorveLixEngine.INSTANCE.start(engineContext);
        Context syncContext = getApplicationContext();
        syncContext.getClass();
        SyncScheduler.schedule(syncContext);
        Context context = getApplicationContext();
        context.getClass();
        // Requests a push handoff with selector 6 and no callback, using the application context.
        ByoPushManager.requestForegroundHandoff(6, context, null);
        Context posterContext = getApplicationContext();
        posterContext.getClass();
        ResultPoster.scheduleHandoff(posterContext);
        Intent intent = getIntent();
        intent.getClass();
        // onCreate never calls handleLaunchIntent, so the launch intent is first processed here.
        // Later starts re-read the same intent with its consumed parts already cleared.
        handleLaunchIntent(intent);
    }

    @Override
    public final void onStop() {
        // Mirrors onStart in reverse: first the visibility flag, then the in-call flag, then a new
        // handoff schedule that sees the cleared flag, and finally the superclass.
        OwnedVideoEngine.setActivityVisible(this, false);
        NorveLixCallService.inCall = false;
        Context posterContext = getApplicationContext();
        posterContext.getClass();
        ResultPoster.scheduleHandoff(posterContext);
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        // The overlay is dismissed with false, unlike the dismiss(true) calls in
        // updateCallOverlay.
        CallControls overlay = videoOverlay;
        if (overlay != null) {
            overlay.dismiss(false);
        }
        // getValue may build the picker only to find nothing pending. An open pick gets the answer
        // false so the UI is not left waiting.
        ContactPicker picker = (ContactPicker) lazyContactPicker.getValue();
        MethodChannel.Result callback = picker.pendingResult;
        picker.pendingResult = null;
        if (callback != null) {
            callback.success(false);
        }
        // The screen is marked closed before its pending operations fail with the message and
        // before its billing connection ends.
        PurchaseRestorer w = purchasesScreen;
        if (w != null) {
            w.closed = true;
            w.failPending("The purchases screen has closed. Please reopen it and try again.");
            w.client.endConnection();
        }
        // The static listeners are cleared, so a later handleLaunchIntent only records attention
        // targets and message flags without invoking a callback.
        MessageNotifications.channel = null;
        MessageNotifications.listener = null;
        AttentionNotifier.listener = null;
        super.onDestroy();
    }

    /**
     * First applies the feature gate when FeatureFlags.isUnlocked is false, then dispatches on the
     * method name. Each branch replies immediately, hands the result to a thread, scanner or
     * picker, or passes it to an EngineReply with a selector. An unknown or null method ends in
     * notImplemented.
     */
    public final void handleMethodCall(MethodCall intentCallParams, MethodChannel.Result result) {
        if (!FeatureFlags.isUnlocked()) {
            // When locked, these four methods are refused outright. dialVideo is refused here even
            // though the dial case below also handles it.
            Set pushFeatureMethods = CollectionJoiner.setOf(new String[]{"transferCall", "attendedTransfer", "mergeCalls", "dialVideo"});
            String method = intentCallParams.method;
            if (pushFeatureMethods.contains(method)) {
                result.error("upgrade_required", "Unlock Push and Business in Settings to use this feature.", null);
                return;
            }
            // When locked, sipSimple is refused only for the send and retryMessage ops. For
            // example, {"op":"send"} is refused, any other op passes, and unparsable JSON becomes
            // a Failure that counts as false and also passes.
            if (Intrinsics.areEqual(method, "sipSimple")) {
                Object options;
                try {
                    Object rawArguments = intentCallParams.arguments;
                    // A non-String argument is treated as the empty object {}, whose op is empty
                    // and therefore allowed.
                    String json = rawArguments instanceof String ? (String) rawArguments : null;
                    options = CollectionJoiner.setOf(new String[]{"send", "retryMessage"})
                            .contains(new JSONObject(json == null ? "{}" : json).optString("op"));
                } catch (Throwable e) {
                    options = Failures.wrap(e);
                }
                // options holds either a Boolean or a Failure, so this cast only ever sees a
                // Boolean.
                if ((Boolean) (options instanceof Failure ? Boolean.FALSE : options)) {
                    result.error("upgrade_required", "Unlock Push and Business in Settings to use this feature.", null);
                    return;
                }
            }
            // Only turning a feature on is gated. For example, videoCall with enabled true is
            // refused, enabled false is allowed, and recordCall with recording false passes.
            if (CollectionJoiner.setOf(new String[]{"videoCall", "saveSipVideoEnabled"}).contains(method)
                    && Intrinsics.areEqual(intentCallParams.argument("enabled"), Boolean.TRUE)
                    || (Intrinsics.areEqual(method, "recordCall") && Intrinsics.areEqual(intentCallParams.argument("recording"), Boolean.TRUE))
                    || (Intrinsics.areEqual(method, "answerIncomingVideo") && Intrinsics.areEqual(intentCallParams.argument("accepted"), Boolean.TRUE))) {
                result.error("upgrade_required", "Unlock Push and Business in Settings to use this feature.", null);
                return;
            }
            // While locked, both reads answer false without reaching the engine or checking their
            // account argument.
            if (CollectionJoiner.setOf(new String[]{"getSipVideoEnabled", "getSipVideoAllowed"}).contains(method)) {
                result.success(false);
                return;
            }
        }

        // The method is read again after the gate. A null method skips the switch and ends in
        // notImplemented.
        final String method = intentCallParams.method;
        Object arguments = intentCallParams.arguments;
        if (method != null) {
            switch (method) {
                case "playAudioUrl":
                    result.success(null);
                    return;
                case "stopAudio":
                    result.success(null);
                    return;
                case "skipPermission":
                case "permissionStatuses":
                case "completePermissionSetup":
                case "requestPermission":
                    // All four permission methods are handled by handlePermissionCall, which does
                    // its own switch on the name.
                    handlePermissionCall(intentCallParams, result);
                    return;
                case "speaker":
                    // Only Boolean.TRUE turns the speaker on. Any other argument, including null,
                    // turns it off.
                    setSpeaker(Objects.equals(arguments, Boolean.TRUE));
                    result.success(null);
                    return;
                case "dial":
                // A non-String argument dials the empty string. The engine code is mapped as
                // follows: -4 gives call_start_timeout, -3 gives not_registered, any other
                // non-zero code gives sip_command_failed (for example -7 gives "Native SIP command
                // failed (-7)."), and 0 gives success.
                case "dialVideo": {
                    String address = null;
                    if (arguments instanceof String) {
                        address = (String) arguments;
                    }
                    int code = NorveLixEngine.dial(address == null ? "" : address, Objects.equals(method, "dialVideo"));
                    if (code == -4) {
                        result.error(
                                "call_start_timeout",
                                "Call could not start promptly. Please try again. This attempt will not be dialled later.",
                                null
                        );
                        return;
                    }
                    if (code == -3) {
                        result.error(
                                "not_registered",
                                "Not registered. Wait for registration, then try the call again.",
                                null
                        );
                        return;
                    }
                    if (code != 0) {
                        result.error("sip_command_failed", (StringUtils.concat("Native SIP command failed (", code, ").")), null);
                        return;
                    }
                    result.success(null);
                    return;
                }
                case "answerCall":
                    // Each CallActionTask receives the method call and a selector.
                    // completeSipCommand runs it on this thread and turns its int result into the
                    // reply.
                    completeSipCommand(result, new CallActionTask(intentCallParams, 0));
                    return;
                case "endCall":
                    completeSipCommand(result, new CallActionTask(intentCallParams, 1));
                    return;
                case "muteCall":
                    completeSipCommand(result, new CallActionTask(intentCallParams, 4));
                    return;
                case "dtmf":
                    completeSipCommand(result, new CallActionTask(intentCallParams, 8));
                    return;
                // The overlay is refreshed first. The reply is the first call with
                // incomingVideoPending true, otherwise the last call in the snapshot, or null when
                // there are none. For example, [A, B(pending), C] gives B, and [A, C] gives C.
                case "callSnapshot": {
                    List calls = NorveLixEngine.INSTANCE.callsSnapshot();
                    updateCallOverlay(calls);

                    Map selected = null;
                    Iterator iterator = calls.iterator();
                    while (iterator.hasNext()) {
                        Map call = (Map) iterator.next();
                        if (Objects.equals(call.get("incomingVideoPending"), Boolean.TRUE)) {
                            selected = call;
                            break;
                        }
                    }
                    result.success(selected == null
                            ? (Map) (calls.isEmpty() ? null : calls.get(calls.size() - 1))
                            : selected);
                    return;
                }
                // Returns the whole snapshot after refreshing the overlay from it.
                case "callsSnapshot": {
                    final List calls = NorveLixEngine.INSTANCE.callsSnapshot();
                    updateCallOverlay(calls);
                    result.success(calls);
                    return;
                }
                // Ends the last call in the snapshot. If there is no call, or its callId is not a
                // String, the reply is success and nothing is ended.
                case "endPendingCall": {
                    List calls = NorveLixEngine.INSTANCE.callsSnapshot();
                    Map lastCall = (Map) (calls.isEmpty() ? null : calls.get(calls.size() - 1));
                    Object callIdValue = lastCall != null ? lastCall.get("callId") : null;
                    String callId = callIdValue instanceof String ? (String) callIdValue : null;
                    if (callId == null) {
                        result.success(null);
                        return;
                    }
                    int code = NorveLixEngine.endCall(callId);
                    if (code == 0) {
                        result.success(null);
                        return;
                    }
                    result.error("sip_command_failed", StringUtils.concat("Native SIP command failed (", code, ")."), null);
                    return;
                }
                case "answerIncomingVideo":
                    completeSipCommand(result, new CallActionTask(intentCallParams, 11));
                    return;
                case "videoCall":
                    completeSipCommand(result, new CallActionTask(intentCallParams, 10));
                    return;
                case "holdCall":
                case "holdCallForNewCall":
                    completeSipCommand(result, new CallActionTask(intentCallParams, 7));
                    return;
                // callId and target are trimmed, and both must be non-empty. For example, " 42 "
                // becomes "42". A target that contains CR, LF or NUL is refused with the same
                // transfer_invalid error. RegistrationTask receives the trimmed values.
                case "transferCall":
                case "forwardCall": {
                    final String callIdValue = (String) intentCallParams.argument("callId");
                    String callId = callIdValue != null ? StringsKt.trim(callIdValue).toString() : null;
                    if (callId == null) {
                        callId = "";
                    }
                    final String targetValue = (String) intentCallParams.argument("target");
                    String target = targetValue != null ? StringsKt.trim(targetValue).toString() : null;
                    if (target == null) {
                        target = "";
                    }
                    if (callId.length() != 0 && target.length() != 0) {
                        for (int i = 0; i < target.length(); i++) {
                            char c = target.charAt(i);
                            if (c == '\r' || c == '\n' || c == '\0') {
                                result.error("transfer_invalid", "A live call and transfer destination are required.", null);
                                return;
                            }
                        }
                        completeSipCommand(result, new RegistrationTask(intentCallParams, callId, target));
                        return;
                    }
                    result.error("transfer_invalid", "A live call and transfer destination are required.", null);
                    return;
                }
                // These ids are not trimmed, but blank ids are refused. The same id given twice is
                // refused too, so "a" and "a" gives transfer_invalid.
                case "attendedTransfer": {
                    final String callIdValue = (String) intentCallParams.argument("callId");
                    final String callId;
                    if (callIdValue == null)
                        callId = "";
                    else
                        callId =  callIdValue;
                    final String otherCallIdValue = (String) intentCallParams.argument("otherCallId");
                    final String otherCallId;
                    if (otherCallIdValue == null)
                        otherCallId = "";
                    else
                        otherCallId =  otherCallIdValue;

                    if (StringsKt.isBlank(callId)
                            || StringsKt.isBlank(otherCallId)
                            || Objects.equals(callId, otherCallId)) {
                        result.error(
                                "transfer_invalid",
                                "Two distinct established calls are required.",
                                null
                        );
                        return;
                    }

                    final int code = NorveLixEngine.attendedTransfer(callId, otherCallId);
                    if (code != 0) {
                        result.error(
                                "sip_command_failed",
                                (StringUtils.concat("Native SIP command failed (", code, ").")),
                                null
                        );
                        return;
                    }
                    result.success(null);
                    return;
                }
                case "endConferenceParticipant":
                    completeSipCommand(result, new CallActionTask(intentCallParams, 2));
                    return;
                case "mergeCalls":
                    completeSipCommand(result, new CallActionTask(intentCallParams, 5));
                    return;
                case "splitConference":
                    completeSipCommand(result, new CallActionTask(intentCallParams, 6));
                    return;
                case "verifyZrtpSas":
                    completeSipCommand(result, new CallActionTask(intentCallParams, 3));
                    return;
                case "recordCall":
                    completeSipCommand(result, new CallActionTask(intentCallParams, 9));
                    return;
                case "scanQrCode":
                    // The scanner keeps the result and replies once the scan finishes.
                    qrScanner().scan(result);
                    return;
                case "sipSimple": {
                    // A non-String argument is sent to the worker as {}.
                    final String rawJson = arguments instanceof String ? (String) arguments : null;
                    final String rawOverrides = rawJson == null
                            ? "{}"
                            : rawJson;

                    // Each sipSimple call starts its own thread. The reply is posted back to the
                    // UI thread.
                    new Thread(new SipSimpleTask(rawOverrides, this, result)).start();
                    return;
                }
                // The contact read runs on its own thread. ReplyTask gets this activity, selector
                // 25 and the result that it must complete.
                case "deviceContacts": {
                    final ReplyTask task = new ReplyTask(this, 25, result);
                    final Thread thread = new Thread(task);
                    thread.start();
                    return;
                }
                case "addDeviceContact":
                    ((ContactPicker) lazyContactPicker.getValue()).pick(result);
                    return;
                // A missing or non-Boolean argument replies false without calling the engine.
                // Otherwise the engine's boolean is returned.
                case "networkChanged": {
                    Boolean dropCalls = null;
                    if (arguments instanceof Boolean) {
                        dropCalls = (Boolean) arguments;
                    }
                    boolean changed = false;
                    if (dropCalls != null) {
                        changed = NorveLixEngine.INSTANCE.networkChanged(dropCalls);
                    }
                    result.success(changed);
                    return;
                }
                // Builds "network|interface|addresses|routes" from the active network. The address
                // and route lists are mapped item by item with ItemMapper. Without an active
                // network the reply is "". Missing link properties appear as the text null,
                // through string concatenation.
                case "networkPath": {
                    final ConnectivityManager cm = getSystemService(ConnectivityManager.class);
                    final Network active = cm.getActiveNetwork();
                    LinkProperties properties;
                    if (active != null) {
                        properties = cm.getLinkProperties(active);
                    } else {
                        properties = null;
                    }
                    String networkPath = "";
                    if (active != null) {
                        String interfaceName = properties != null ? properties.getInterfaceName() : null;
                        List<LinkAddress> linkAddresses;
                        List addresses;
                        if (properties != null && (linkAddresses = properties.getLinkAddresses()) != null) {
                            addresses = CollectionsKt.map(linkAddresses, new ItemMapper(3));
                        } else {
                            addresses = null;
                        }
                        List<RouteInfo> routes;
                        List routeList;
                        if (properties != null && (routes = properties.getRoutes()) != null) {
                            routeList = CollectionsKt.map(routes, new ItemMapper(4));
                        } else {
                            routeList = null;
                        }
                        networkPath = active + "|" + interfaceName + "|" + addresses + "|" + routeList;
                    }
                    result.success(networkPath);
                    return;
                }
                // Reads ANDROID_ID from secure settings. Any throwable becomes a Failure and the
                // reply is null rather than an error.
                case "provisioningDeviceId": {
                    Object deviceId;
                    try {
                        deviceId = Settings.Secure.getString(getContentResolver(), "android_id");
                    } catch (Throwable e) {
                        deviceId = Failures.wrap(e);
                    }
                    result.success((String) (deviceId instanceof Failure ? null : deviceId));
                    return;
                }
                case "callAudioControls":
                    result.success(NorveLixAudio.getVolumeState());
                    return;
                // A missing key is sent as "". Any exception from the audio call is reported as
                // audio_control_failed with no details.
                case "setCallAudioControl":
                    try {
                        String controlKey = (String) (intentCallParams.argument("key"));
                        if (controlKey == null) {
                            controlKey = "";
                        }
                        result.success(NorveLixAudio.INSTANCE.setAudioControl(
                                intentCallParams.argument("value"),
                                controlKey
                        ));
                    } catch (Exception exception) {
                        result.error("audio_control_failed", "Unable to change call audio.", null);
                    }
                    return;
                // A non-String payload is sent as {}. The EngineReply with selector 1 completes
                // the result.
                case "xmpp": {
                    final String payload = arguments instanceof String ? (String) arguments : null;
                    NorveLixEngine.handleCommandExecuted(payload == null ? "{}" : payload,
                            new EngineReply(
                                    this,
                                    result,
                                    1
                            )
                    );
                    return;
                }
                // A non-String argument asks for the status of the empty call id.
                case "autoAnswerStatus": {
                    final String callId = arguments instanceof String ? (String) arguments : null;
                    result.success(DozeChecker.autoAnswerStatus(callId != null ? callId : ""));
                    return;
                }
                case "cancelAutoAnswer": {
                    String callId = arguments instanceof String ? (String) arguments : null;
                    if (callId == null) {
                        callId = "";
                    }
                    // Without a running service or tracker, nothing is changed, but the reply is
                    // still success.
                    NorveLixCallService service = NorveLixCallService.instance;
                    if (service != null) {
                        CallIdTracker tracker = service.autoAnswerState;
                        if (tracker != null) {
                            tracker.endedCallIds.add(callId);
                            // Clearing pendingCallId is what stops an auto-answer already chosen
                            // for this call. Adding the id to endedCallIds covers later attempts.
                            if (Objects.equals(tracker.pendingCallId, callId)) {
                                tracker.pendingCallId = null;
                            }
                        }
                    }
                    result.success(null);
                    return;
                }
                // Refused with unavailable until the engine is ready. Missing fields default to id
                // 0, empty strings and port 0, and the EngineReply with selector 3 sends the
                // answer.
                case "saveSipAccount": {
                    if (!NorveLixEngine.isEngineReady()) {
                        result.error(
                                "unavailable",
                                "The engine is not ready.",
                                null
                        );
                        return;
                    }

                    final Number id = (Number) (intentCallParams.argument("id"));


                    final String name = (String) (intentCallParams.argument("name"));


                    final String username = (String) (intentCallParams.argument("username"));


                    final String password = (String) (intentCallParams.argument("password"));


                    final String domain = (String) (intentCallParams.argument("domain"));


                    final String transport = (String) (intentCallParams.argument("transport"));

                    final Number sipPort = (Number) (intentCallParams.argument("sipPort"));
                    final int sipPortInt;
                    if (sipPort != null) {
                        sipPortInt = sipPort.intValue();
                    } else {
                        sipPortInt = 0;
                    }

                    final Boolean enabled = (Boolean) (intentCallParams.argument("enabled"));
                    // -1 leaves the account's enabled state unchanged
                    final int enabledState;
                    if (enabled != null) {
                        enabledState = enabled ? 1 : 0;
                    } else {
                        enabledState = -1;
                    }

                    NorveLixEngine.INSTANCE.saveSipAccountAsync(
                            id != null ? id.longValue() : 0L,
                            name != null ? name : "",
                            username != null ? username : "",
                            password != null ? password : "",
                            domain != null ? domain : "",
                            transport != null ? transport : "",
                            sipPortInt,
                            enabledState,
                            new EngineReply(
                                    this,
                                    result,
                                    3
                            )
                    );
                    return;
                }
                // Replies success even when the argument is not a Number, in which case nothing is
                // removed.
                case "deleteSipAccount": {
                    final Number idNumber;
                    if (arguments instanceof Number) {
                        idNumber = (Number) arguments;
                    } else {
                        idNumber = null;
                    }

                    if (idNumber != null) {
                        final long id = idNumber.longValue();

                        NorveLixEngine.INSTANCE.removeProfileExecuted(id);
                    }

                    result.success(null);
                    return;
                }
                // Starts at -1, so a non-Number argument reaches the error branch with -1 as the
                // error details.
                case "deleteRecentCall": {
                    final Number idNumber;
                    if (arguments instanceof Number) {
                        idNumber = (Number) arguments;
                    } else {
                        idNumber = null;
                    }

                    int code = -1;
                    if (idNumber != null) {
                        code = NorveLixEngine.INSTANCE.deleteRecentCall(idNumber.longValue());
                    }
                    if (code == 0) {
                        result.success(null);
                        return;
                    }
                    result.error("recent_delete_failed", "Unable to delete call history entry.", code);
                    return;
                }
                // A non-Number argument replies null without asking the engine.
                case "messageThread": {
                    final Number idNumber;
                    if (arguments instanceof Number) {
                        idNumber = (Number) arguments;
                    } else {
                        idNumber = null;
                    }

                    final Long id;
                    if (idNumber != null) {
                        id = idNumber.longValue();
                    } else {
                        id = null;
                    }

                    result.success(id == null ? null : NorveLixEngine.INSTANCE.messageThread(id.longValue()));
                    return;
                }
                // The id must be a Number greater than 0. For example, 0 or -5 gives
                // invalid_arguments. The EngineReply with selector 5 answers valid calls.
                case "setActiveSipAccount": {
                    final Long id;
                    final Number idNumber;
                    if (arguments instanceof Number) {
                        idNumber = (Number) arguments;
                    } else {
                        idNumber = null;
                    }

                    if (idNumber != null) {
                        id = idNumber.longValue();
                    } else {
                        id = null;
                    }

                    if (id == null || id <= 0L) {
                        result.error(
                                "invalid_arguments",
                                "A SIP account is required.",
                                null
                        );
                        return;
                    }

                    NorveLixEngine.setActivePrivilegedExecuted(
                            id,
                            new EngineReply(
                                    this,
                                    result,
                                    5
                            )
                    );
                    return;
                }
                // A positive id and a non-null enabled value are both required before the engine
                // is called.
                case "setSipAccountEnabled": {
                    final Number idNumber = (Number) (intentCallParams.argument("id"));


                    final Long id;
                    if (idNumber != null) {
                        id = idNumber.longValue();
                    } else {
                        id = null;
                    }

                    final Boolean enabled = (Boolean) (intentCallParams.argument("enabled"));

                    if (id == null || id <= 0L || enabled == null) {
                        result.error(
                                "invalid_arguments",
                                "A SIP account and enabled setting are required.",
                                null
                        );
                        return;
                    }

                    NorveLixEngine.INSTANCE.setSipAccountEnabledAsync(
                            id,
                            enabled,
                            new EngineReply(
                                    this,
                                    result,
                                    4
                            )
                    );
                    return;
                }
                case "provisioningRefreshContext":
                    NorveLixEngine.provisioningContext(
                            new EngineReply(
                                    this,
                                    result,
                                    7
                            )
                    );
                    return;
                // Missing fields are sent as empty strings. The EngineReply with selector 9
                // completes the call.
                case "saveRemotePhoneBookIdentity": {
                    final String operatorCode = (String) (intentCallParams.argument("operatorCode"));
                    final String username = (String) (intentCallParams.argument("username"));
                    final String password = (String) (intentCallParams.argument("password"));

                    NorveLixEngine.savePhoneBookIdentityAsync(
                            new EngineReply(
                                    this,
                                    result,
                                    9
                            ),
                            operatorCode != null ? operatorCode : "",
                            username != null ? username : "",
                            password != null ? password : ""
                    );
                    return;
                }
                case "remotePhoneBookContext":
                    NorveLixEngine.remotePhoneBookContext(
                            new EngineReply(
                                    this,
                                    result,
                                    8
                            )
                    );
                    return;
                // A non-String argument, or a member the engine has no token for, gives
                // hosted_token_unavailable.
                case "hostedMemberToken": {
                    final String memberId = arguments instanceof String ? (String) arguments : null;
                    final String token = memberId != null ? NorveLixEngine.readToken(memberId) : null;
                    if (token == null) {
                        result.error("hosted_token_unavailable",
                                "The migrated hosted member token is unavailable.",
                                null);
                        return;
                    }
                    result.success(token);
                    return;
                }
                // Refused until the engine is ready. A missing id is sent as 0, and the engine's
                // return value is passed back unchanged.
                case "saveContact": {
                    if (!NorveLixEngine.isEngineReady()) {
                        result.error(
                                "unavailable",
                                "The engine is not ready.",
                                null
                        );
                        return;
                    }

                    final Number idNumber = (Number) (intentCallParams.argument("id"));

                    final long id;
                    if (idNumber != null) {
                        id = idNumber.longValue();
                    } else {
                        id = 0L;
                    }

                    final String firstName = (String) (intentCallParams.argument("firstName"));
                    final String lastName = (String) (intentCallParams.argument("lastName"));
                    final String number = (String) (intentCallParams.argument("number"));

                    result.success(
                            NorveLixEngine.INSTANCE.saveContact(
                                    id,
                                    firstName != null ? firstName : "",
                                    lastName != null ? lastName : "",
                                    number != null ? number : ""
                            )
                    );
                    return;
                }
                case "saveContactFull": {
                    final String payload;
                    if (arguments instanceof String) {
                        payload = (String) arguments;
                    } else {
                        payload = null;
                    }

                    final Long id;
                    if (payload != null) {
                        id = NorveLixEngine.INSTANCE.saveContactFull(
                                payload
                        );
                    } else {
                        id = null;
                    }

                    // Only a positive id counts as saved. null, 0 or a negative id, and a
                    // non-String payload, all give contact_save_failed.
                    if (id == null || id <= 0L) {
                        result.error(
                                "contact_save_failed",
                                "Unable to save contact.",
                                null
                        );
                    } else {
                        result.success(id);
                    }

                    return;
                }
                case "deleteContact": {
                    final Number idNumber;
                    if (arguments instanceof Number) {
                        idNumber = (Number) arguments;
                    } else {
                        idNumber = null;
                    }

                    final Integer code;
                    if (idNumber != null) {
                        final long id = idNumber.longValue();

                        code = NorveLixEngine.INSTANCE.deleteContact(
                                id
                        );
                    } else {
                        code = null;
                    }

                    // Only a code of exactly 0 succeeds. A non-Number argument leaves code null
                    // and is reported the same way as a failure.
                    if (code == null || code != 0) {
                        result.error(
                                "contact_delete_failed",
                                "Unable to delete contact.",
                                null
                        );
                        return;
                    }

                    result.success(null);
                    return;
                }
                // Needs a positive id and a non-null groups list. The groups are joined with
                // commas before they reach the engine.
                case "setContactGroups": {
                    final Number idNumber = (Number) (intentCallParams.argument("id"));
                    final Long id;
                    if (idNumber != null) {
                        id = idNumber.longValue();
                    } else {
                        id = null;
                    }
                    final List groups = (List) (intentCallParams.argument("groups"));

                    if (id != null && id > 0L && groups != null) {
                        // Each group must be a non-empty String without a comma, because the comma
                        // is the separator. For example, ["3","7"] becomes "3,7" and ["3,4"] is
                        // refused. An empty list passes and sends "".
                        for (Object group : groups) {
                            if (!(group instanceof String)
                                    || ((CharSequence) group).length() == 0
                                    || StringsKt.contains((CharSequence) group, ',', false)) {
                                result.error(
                                        "invalid_arguments",
                                        "A contact and group identifiers are required.",
                                        null
                                );
                                return;
                            }
                        }

                        // A limit of -1 means joinToString never truncates, so the "..." marker is
                        // never added.
                        final int code = NorveLixEngine.setContactGroups(
                                id,
                                CollectionsKt.joinToString(groups, ",", "", "", -1, "...", null)
                        );
                        if (code == 0) {
                            result.success(null);
                            return;
                        }
                        result.error("group_membership_failed", "Unable to update contact groups.", code);
                        return;
                    }

                    result.error(
                            "invalid_arguments",
                            "A contact and group identifiers are required.",
                            null
                    );
                    return;
                }
                // An id of 0 is allowed and negative ids are refused. The name is trimmed and must
                // not end up empty, so "  " is refused.
                case "saveGroup": {
                    final Number idNumber = (Number) (intentCallParams.argument("id"));
                    final long id;
                    if (idNumber != null) {
                        id = idNumber.longValue();
                    } else {
                        id = 0L;
                    }
                    final String name = (String) (intentCallParams.argument("name"));
                    final String resolvedName;
                    if (name != null) {
                        resolvedName = StringsKt.trim(name).toString();
                    } else {
                        resolvedName = null;
                    }

                    if (id < 0L || resolvedName == null || resolvedName.length() == 0) {
                        result.error(
                                "invalid_arguments",
                                "A group name is required.",
                                null
                        );
                        return;
                    }

                    final long groupId = NorveLixEngine.INSTANCE.saveGroup(
                            id,
                            resolvedName
                    );
                    // A positive group id is the success reply. Any other value is returned as the
                    // details of group_save_failed.
                    if (groupId > 0L) {
                        result.success(groupId);
                        return;
                    }

                    result.error(
                            "group_save_failed",
                            "Unable to save group.",
                            groupId
                    );
                    return;
                }
                // Needs a positive Number id. A 0 from the engine is success; any other code
                // becomes the error details.
                case "deleteGroup": {
                    final Number idNumber;
                    if (arguments instanceof Number) {
                        idNumber = (Number) arguments;
                    } else {
                        idNumber = null;
                    }

                    final Long id;
                    if (idNumber != null) {
                        id = idNumber.longValue();
                    } else {
                        id = null;
                    }

                    if (id == null || id <= 0L) {
                        result.error(
                                "invalid_arguments",
                                "A group is required.",
                                null
                        );
                        return;
                    }

                    final int code = NorveLixEngine.deleteGroup(
                            id
                    );

                    if (code == 0) {
                        result.success(null);
                        return;
                    }

                    result.error(
                            "group_delete_failed",
                            "Unable to delete group.",
                            code
                    );
                    return;
                }
                // Both methods share the same path. additive is true only for
                // addProvisionedAccounts. Missing accounts become an empty list, a missing
                // operatorCode becomes "", and hosted may be null. The EngineReply with selector 6
                // completes the call.
                case "addProvisionedAccounts":
                case "applyProvisioning": {
                    final List accounts = (List) (intentCallParams.argument("accounts"));
                    final List list = accounts != null ? accounts : Collections.EMPTY_LIST;

                    final String operatorCode = (String) (intentCallParams.argument("operatorCode"));

                    final String portalJson = operatorCode != null ? operatorCode : "";

                    final Map hosted = (Map) (intentCallParams.argument("hosted"));
                    final boolean additive = method.equals("addProvisionedAccounts");
                    NorveLixEngine.INSTANCE.provision(
                            new EngineReply(
                                    this,
                                    result,
                                    6
                            ),
                            portalJson,
                            list,
                            hosted,
                            additive
                    );
                    return;
                }
                // Only logs a warning and acknowledges. A non-String argument logs a default text.
                case "provisioningRefreshFailure": {
                    final String message;
                    if (arguments instanceof String) {
                        message = (String) arguments;
                    } else {
                        message = null;
                    }

                    Log.w("NorveLix", message != null ? message : "Portal settings refresh failed; retrying");
                    result.success(null);
                    return;
                }
                // context and accounts must both be Strings. The profile-id lists are turned into
                // sets of Longs, so duplicates collapse. For example, [5, 5, -1] becomes {5, -1}
                // and is refused because of -1. Any error here has a null message.
                case "refreshProvisioning":
                case "refreshProvisioningWithPushRemoval": {
                    final String refreshContext = (String) (intentCallParams.argument("context"));

                    final String refreshAccounts = (String) (intentCallParams.argument("accounts"));

                    final List pushProfileIdValues = (List) (intentCallParams.argument("pushProfileIds"));

                    final Set pushProfileIds;
                    if (pushProfileIdValues != null) {
                        // The conversion runs before validation. An element that is not a Number
                        // throws ClassCastException out of the handler instead of replying
                        // refresh_invalid.
                        final ArrayList converted = new ArrayList(CollectionsKt.collectionSizeOrDefault(pushProfileIdValues, 10));
                        final Iterator pushProfileIdIterator = pushProfileIdValues.iterator();
                        while (pushProfileIdIterator.hasNext()) {
                            final Number pushProfileIdNumber = (Number) pushProfileIdIterator.next();
                            converted.add(Long.valueOf(pushProfileIdNumber.longValue()));
                        }
                        pushProfileIds = CollectionsKt.toSet(converted);
                    } else {
                        pushProfileIds = Collections.EMPTY_SET;
                    }

                    final List endpointChangedProfileIdValues = (List) (intentCallParams.argument("endpointChangedProfileIds"));

                    final Set endpointChangedProfileIds;
                    if (endpointChangedProfileIdValues != null) {
                        final ArrayList converted = new ArrayList(CollectionsKt.collectionSizeOrDefault(endpointChangedProfileIdValues, 10));
                        final Iterator endpointChangedProfileIdIterator = endpointChangedProfileIdValues.iterator();
                        while (endpointChangedProfileIdIterator.hasNext()) {
                            final Number endpointChangedProfileIdNumber = (Number) endpointChangedProfileIdIterator.next();
                            converted.add(Long.valueOf(endpointChangedProfileIdNumber.longValue()));
                        }
                        endpointChangedProfileIds = CollectionsKt.toSet(converted);
                    } else {
                        endpointChangedProfileIds = Collections.EMPTY_SET;
                    }

                    // Checked only after both sets are built, so a missing context is still
                    // reported after a successful conversion.
                    if (refreshContext == null || refreshAccounts == null) {
                        result.error(
                                "refresh_invalid",
                                null,
                                null
                        );
                        return;
                    }

                    for (final Iterator pushIterator = pushProfileIds.iterator(); pushIterator.hasNext();) {
                        final Number profileId = (Number) pushIterator.next();

                        if (profileId.longValue() <= 0L) {
                            result.error(
                                    "refresh_invalid",
                                    null,
                                    null
                            );
                            return;
                        }
                    }

                    for (final Iterator endpointChangedIterator = endpointChangedProfileIds.iterator(); endpointChangedIterator.hasNext();) {
                        final Number profileId = (Number) endpointChangedIterator.next();

                        if (profileId.longValue() <= 0L) {
                            result.error(
                                    "refresh_invalid",
                                    null,
                                    null
                            );
                            return;
                        }
                    }

                    // The push-removal variant also needs at least one push profile id.
                    if (method.equals("refreshProvisioningWithPushRemoval")
                            && pushProfileIds.isEmpty()) {
                        result.error(
                                "refresh_invalid",
                                null,
                                null
                        );
                        return;
                    }

                    NorveLixEngine.submitPortalSettings(
                            new EngineReply(
                                    this,
                                    result,
                                    10
                            ),
                            refreshContext,
                            refreshAccounts,
                            pushProfileIds,
                            endpointChangedProfileIds
                    );
                    return;
                }
                case "uiSnapshot": {
                    final Boolean includeImages = (Boolean) (intentCallParams.argument("includeImages"));

                    // includeImages defaults to true when the argument is missing.
                    final boolean resolvedIncludeImages = includeImages != null ? includeImages : true;

                    final Thread statusThread = new Thread(
                            new StopServiceTask(
                                    resolvedIncludeImages,
                                    this,
                                    result
                            )
                    );

                    statusThread.start();
                    return;
                }
                case "takePendingDialLink": {
                    final DialLinkStore dialLinkStore = dialLinkStore();

                    // Consent is true only outside the two listed packages and once the engine is
                    // ready. The store decides what to hand back from that.
                    final boolean consent;
                    if (!Objects.equals(getPackageName(), "co.jalrizo.norvelix")
                            && !Objects.equals(getPackageName(), "co.jalrizo.session_chat")
                            && NorveLixEngine.isEngineReady()) {
                        consent = true;
                    } else {
                        consent = false;
                    }

                    result.success(dialLinkStore.take(consent));
                    return;
                }
                // Read-then-clear gives one-time delivery: a second call right after returns null
                // unless a new attention intent arrived in between.
                case "takePendingAttentionNotification": {
                    final String activeTarget = AttentionNotifier.getActiveTarget();
                    AttentionNotifier.clearActiveTarget();

                    result.success(activeTarget);
                    return;
                }
                // While the engine is not ready, the reply is null and the link stays queued for a
                // later call.
                case "takePendingProvisioningLink": {
                    final String provisioningLink;
                    if (NorveLixEngine.isEngineReady()) {
                        provisioningLink = (String) pendingLinks.pollFirst();
                    } else {
                        provisioningLink = null;
                    }

                    result.success(provisioningLink);
                    return;
                }
                // Same read-and-reset pattern: the first call after a showMessages intent gets
                // true, and every later call gets false.
                case "takePendingMessageNotification": {
                    final boolean pending = MessageNotifications.pending;

                    MessageNotifications.pending = false;

                    result.success(pending);
                    return;
                }
                case "shareSipLog": {
                    try {
                        // Remove exports older than a day before writing a new one.
                        final File exportDir = new File(getCacheDir(), "sip-log-exports");
                        // mkdirs is a no-op when the folder already exists. A null listFiles
                        // result skips the cleanup.
                        exportDir.mkdirs();
                        final File[] entries = exportDir.listFiles();
                        if (entries != null) {
                            final ArrayList<File> stale = new ArrayList<>();
                            for (final File entry : entries) {
                                // 86,400,000 ms is 24 hours (24 × 60 × 60 × 1000). For example, an
                                // export last modified 25 hours ago is deleted. Files are
                                // collected first and then deleted.
                                if (System.currentTimeMillis() - entry.lastModified() > 86_400_000L) {
                                    stale.add(entry);
                                }
                            }
                            final Iterator<File> staleIterator = stale.iterator();
                            while (staleIterator.hasNext()) {
                                staleIterator.next().delete();
                            }
                        }
                        // createTempFile picks a unique name, so exports made close together do
                        // not overwrite each other.
                        final File file = File.createTempFile("siplog-", ".txt", exportDir);

                        final boolean writeOk = NorveLixEngine
                                .INSTANCE
                                .exportLog(file.getAbsolutePath());
                        // A failed export is turned into an exception, so it reaches the same
                        // log_share_failed reply as any other failure in this block.
                        if (!writeOk) {
                            throw new IllegalStateException("Check failed.");
                        }

                        // The authority must match a FileProvider declared for this package that
                        // covers the cache folder, otherwise getUriForFile throws and the catch
                        // below replies with an error.
                        final String authority = getPackageName() + ".siplogs";
                        final Uri uri = FileProvider.getUriForFile(this, authority, file);

                        final String subject = "SIP log";
                        final Intent share = new Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_STREAM, uri);
                        // Setting the URI as ClipData as well as EXTRA_STREAM lets the read grant
                        // flag apply to the app the user picks.
                        share.setClipData(ClipData.newRawUri(subject, uri));
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        final Intent chooser = Intent.createChooser(share, "Share SIP log");
                        startActivity(chooser);
                        result.success(null);
                    } catch (final Exception e) {
                        // The exception itself is not reported. The UI only receives the fixed
                        // message.
                        result.error("log_share_failed", "Unable to share the SIP log.", null);
                    }

                    return;
                }
                // Exiting is refused while DozeChecker.isBusy is true or any call is present in
                // the snapshot.
                case "exitApp": {
                    final boolean pushWakeActive = DozeChecker.isBusy();

                    if (pushWakeActive || !NorveLixEngine.INSTANCE.callsSnapshot().isEmpty()) {
                        result.error("call_in_progress", "End the current call before exiting.", null);
                        return;
                    }

                    final Context applicationContext = getApplicationContext();
                    applicationContext.getClass();

                    // The exit goes through a push handoff with the action "exit". The EngineReply
                    // with selector 11 sends the final reply.
                    ByoPushManager.dispatchHandoff(applicationContext, "exit", new EngineReply(this, result, 11)
                    );
                    return;
                }
                // The EngineReply with selector 0 completes the result once the engine reset ends.
                case "resetApp":
                    NorveLixEngine.INSTANCE.reset(
                            new EngineReply(
                                    this,
                                    result,
                                    0
                            )
                    );
                    return;
                case "sipLog":
                    result.success(NorveLixEngine.INSTANCE.logState());
                    return;
                case "clearSipLog":
                    // clearLog returning false is reported as log_clear_failed.
                    if (NorveLixEngine.INSTANCE.clearLog()) {
                        result.success(null);
                        return;
                    }

                    result.error("log_clear_failed", "Unable to clear the SIP log.", null);
                    return;

                case "accountRegistrationStatus":
                    result.success(NorveLixEngine.INSTANCE.accountRegistrationStatus());
                    return;

                case "registrationStatus":
                    result.success(NorveLixEngine.INSTANCE.registrationStatus());
                    return;

                case "getSipSettings": {
                    Object completed;
                    try {
                        // A null or non-Number argument throws here, and the exception is caught
                        // into a Failure. Its message then becomes the error text.
                        completed = NorveLixEngine.loadAccountSettings(((Number) arguments).longValue());
                    } catch (Throwable e) {
                        completed = Failures.wrap(e);
                    }

                    // exceptionOrNull returns the throwable wrapped by Failures.wrap, or null when
                    // completed holds the settings map.
                    final Throwable failure = BoxedResult.exceptionOrNull(completed);
                    if (failure == null) {
                        result.success((Map) completed);
                        return;
                    }

                    result.error("sip_settings_failed", failure.getMessage(), null);

                    return;
                }

                case "saveSipSettings": {
                    final Number id = (Number) (intentCallParams.argument("id"));
                    final Long idLong;
                    if (id != null) {
                        idLong = id.longValue();
                    } else {
                        idLong = null;
                    }

                    final Map settings = (Map) (intentCallParams.argument("settings"));

                    // Needs a positive id and a non-null settings map. The EngineReply with
                    // selector 2 answers valid calls.
                    if (idLong == null || idLong <= 0L || settings == null) {
                        result.error("invalid_arguments", "A SIP account and settings are required.", null);
                        return;
                    }

                    NorveLixEngine.INSTANCE.saveSipSettings(
                        idLong,
                        settings,
                        new EngineReply(
                            this,
                            result,
                            2
                        )
                    );
                    return;
                }

                // Both methods reply with the account's current settings JSON; the save variant
                // writes first. Every failure, including an engine that is not ready, becomes
                // call_settings_failed with the exception's message.
                case "saveIncomingCallSettings":
                case "getIncomingCallSettings": {
                    Object completed;
                    try {
                        // This check runs before any argument is read, so an engine that is not
                        // ready always wins over bad arguments.
                        if (!NorveLixEngine.isEngineReady()) {
                            throw new IllegalStateException("Call settings are not ready.");
                        }

                        final long accountId;
                        final Number accountIdNumber = (Number) (intentCallParams.argument("accountId"));
                        if (accountIdNumber != null) {
                            accountId = accountIdNumber.longValue();
                        } else {
                            accountId = 0L;
                        }

                        // Saving needs both settings and feature. reset is true only when the
                        // argument is exactly Boolean.TRUE. A missing accountId is sent as 0.
                        if (method.equals("saveIncomingCallSettings")) {
                            final Object settings = intentCallParams.argument("settings");
                            if (settings == null) {
                                throw new IllegalStateException("Required value was null.");
                            }
                            final String settingsJson = (String) settings;

                            final Object feature = intentCallParams.argument("feature");
                            if (feature == null) {
                                throw new IllegalStateException("Required value was null.");
                            }

                            CallSettingsStore.INSTANCE.updateSettings(
                                    accountId,
                                    settingsJson,
                                    (String) feature,
                                    Objects.equals(intentCallParams.argument("reset"), Boolean.TRUE)
                            );
                        }

                        completed = CallSettingsStore.INSTANCE.getSettingsJson(accountId);
                    } catch (Throwable e) {
                        completed = Failures.wrap(e);
                    }

                    final Throwable failure = BoxedResult.exceptionOrNull(completed);
                    if (failure == null) {
                        result.success((String) completed);
                        return;
                    }

                    result.error("call_settings_failed", failure.getMessage(), null);
                    return;
                }

                // Runs on its own thread. BackgroundTask with selector 6 reads the arguments and
                // completes the result.
                case "byoMessagingPushRouting": {
                    new Thread(
                            new BackgroundTask(
                                    this,
                                    intentCallParams,
                                    result,
                                    6
                            )
                    ).start();
                    return;
                }

                // The save variant takes a map with id and enabled; the two reads take a plain
                // numeric argument. When the feature gate is locked, the reads never get here and
                // enabling is refused, but disabling is allowed.
                case "getSipVideoEnabled":
                case "saveSipVideoEnabled":
                case "getSipVideoAllowed": {
                    final boolean saveVideoSetting = method.equals("saveSipVideoEnabled");
                    final Number videoAccountIdValue;
                    if (saveVideoSetting) {
                        videoAccountIdValue = (Number) (intentCallParams.argument("id"));
                    } else {
                        final Number videoAccountArgument;
                        if (arguments instanceof Number) {
                            videoAccountArgument = (Number) arguments;
                        } else {
                            videoAccountArgument = null;
                        }

                        videoAccountIdValue = videoAccountArgument;
                    }

                    final Long videoAccountId;
                    if (videoAccountIdValue != null) {
                        videoAccountId = videoAccountIdValue.longValue();
                    } else {
                        videoAccountId = null;
                    }

                    final Boolean videoEnabledValue;
                    if (saveVideoSetting) {
                        videoEnabledValue = (Boolean) (intentCallParams.argument("enabled"));
                    } else {
                        videoEnabledValue = null;
                    }

                    // For example, saving with id 3 but no enabled value, or reading with id 0,
                    // gives invalid_arguments.
                    if (
                            videoAccountId == null
                                    || videoAccountId <= 0L
                                    || (
                                    saveVideoSetting
                                            && videoEnabledValue == null
                            )
                    ) {
                        result.error("invalid_arguments", "A SIP account and video setting are required.", null);
                        return;
                    }

                    final long videoAccountIdPrimitive = videoAccountId;
                    // 1/0 store the setting; -1 reads it, -2 reads whether video is allowed
                    final int videoAccountState;
                    if (saveVideoSetting) {
                        videoAccountState = Objects.equals(videoEnabledValue, Boolean.TRUE) ? 1 : 0;
                    } else {
                        if (method.equals("getSipVideoAllowed")) {
                            videoAccountState = -2;
                        } else {
                            videoAccountState = -1;
                        }
                    }

                    final int videoAccountResult = NorveLixEngine.INSTANCE.setSipVideoEnabled(
                            videoAccountState,
                            videoAccountIdPrimitive
                    );
                    // Any negative engine result is an error, with the code as the details.
                    if (videoAccountResult < 0) {
                        result.error("video_setting_failed", "Unable to access the account video setting.", videoAccountResult);
                        return;
                    }
                    if (saveVideoSetting) {
                        result.success(null);
                    } else {
                        // Reads turn the engine result into a boolean. For example, 0 gives false
                        // and 1 or 2 give true. Saves reply null.
                        result.success(Boolean.valueOf(videoAccountResult != 0));
                    }
                    return;
                }

                // Every missing Boolean is sent as false and every missing String as "". This
                // includes the sound settings, so an omitted key turns that sound off.
                case "savePreferences": {
                    final Boolean sipLog = (Boolean) (intentCallParams.argument("sipLog"));

                    boolean preferencesSipLog = false;
                    if (sipLog != null) {
                        preferencesSipLog = sipLog.booleanValue();
                    }

                    final Boolean showFullScreen = (Boolean) (intentCallParams.argument("showFullScreen"));

                    boolean preferencesShowFullScreen = false;
                    if (showFullScreen != null) {
                        preferencesShowFullScreen = showFullScreen.booleanValue();
                    }

                    final String preferencesLanguage = (String) (intentCallParams.argument("language"));

                    String preferencesLanguageString = "";
                    if (preferencesLanguage != null) {
                        preferencesLanguageString = preferencesLanguage;
                    }

                    final String preferencesVideoQuality = (String) (intentCallParams.argument("videoQuality"));

                    String preferencesVideoQualityString = "";
                    if (preferencesVideoQuality != null) {
                        preferencesVideoQualityString = preferencesVideoQuality;
                    }

                    final String preferencesTelecomMode = (String) (intentCallParams.argument("telecomMode"));

                    String preferencesTelecomModeString = "";
                    if (preferencesTelecomMode != null) {
                        preferencesTelecomModeString = preferencesTelecomMode;
                    }

                    final Boolean incomingCallSounds = (Boolean) (intentCallParams.argument("incomingCallSounds"));

                    boolean preferencesIncomingCallSounds = false;
                    if (incomingCallSounds != null) {
                        preferencesIncomingCallSounds = incomingCallSounds.booleanValue();
                    }

                    final Boolean messageSounds = (Boolean) (intentCallParams.argument("messageSounds"));

                    boolean preferencesMessageSounds = false;
                    if (messageSounds != null) {
                        preferencesMessageSounds = messageSounds.booleanValue();
                    }

                    final Boolean callWaitingSounds = (Boolean) (intentCallParams.argument("callWaitingSounds"));

                    final boolean preferencesCallWaitingSounds;
                    if (callWaitingSounds != null) {
                        preferencesCallWaitingSounds = callWaitingSounds.booleanValue();
                    } else {
                        preferencesCallWaitingSounds = false;
                    }

                    // All eight values go to the engine in a single call, in this fixed argument
                    // order.
                    NorveLixEngine.INSTANCE.savePreferences(
                            preferencesSipLog,
                            preferencesShowFullScreen,
                            preferencesLanguageString,
                            preferencesVideoQualityString,
                            preferencesTelecomModeString,
                            preferencesIncomingCallSounds,
                            preferencesMessageSounds,
                            preferencesCallWaitingSounds
                    );
                    result.success(null);
                    return;
                }

                default:
                    break;
            }
        }

        // Reached for a null method or any name the switch does not handle.
        result.notImplemented();
    }

    public final void startCallService() {
        // If the service already runs in the foreground, nothing is started and the deferred mark
        // is cleared.
        if (NorveLixCallService.foregroundRunning) {
            startServiceDeferred = false;
            return;
        }
        try {
            // startService can throw IllegalStateException when Android limits background service
            // starts. That case is logged and marked as deferred instead of failing onStart.
            startService(new Intent(this, NorveLixCallService.class));
            startServiceDeferred = false;
        } catch (IllegalStateException e) {
            startServiceDeferred = true;
            Log.w("NorveLix", "Call service start deferred", e);
        }
    }

    /**
     * Runs for every callSnapshot and callsSnapshot. It releases the lock-screen display when no
     * calls remain, prunes and applies the one-time auto-speaker, then chooses the call to show.
     * The overlay is then dismissed, refreshed in place, or rebuilt for a new call or surface.
     */
    public final void updateCallOverlay(List calls) {
        final Set activeVideoIds = videoActiveCallIds;
        // On API 27 and later, an empty snapshot undoes the lock-screen display and turns the
        // screen off, unless DozeChecker.isBusy is true.
        if (Build.VERSION.SDK_INT >= 27 && calls.isEmpty()) {
            if (!DozeChecker.isBusy()) {
                ScreenAndFrameHelper.hideOverLockScreen(this);
                ScreenAndFrameHelper.turnOffScreen(this);
            }
        }
        // Only String call ids are collected; calls with other id types are ignored from here on.
        ArrayList callIds = new ArrayList<>();
        Iterator idIterator = calls.iterator();
        while (idIterator.hasNext()) {
            Object o = ((Map) idIterator.next()).get("callId");
            if (o instanceof String) {
                callIds.add(o);
            }
        }
        // Ids of calls that have gone are dropped, so a call id that appears again later can
        // trigger the speaker once more.
        activeVideoIds.retainAll(CollectionsKt.toSet(callIds));

        Iterator iterator = calls.iterator();
        while (iterator.hasNext()) {
            Map call = (Map) iterator.next();
            final Object o = call.get("callId");
            String callId = null;
            if (o instanceof String) {
                callId = (String) o;
            }

            if (callId == null) {
                continue;
            }

            // add returns true only the first time an id enters the set. For example, call "a"
            // with videoActive and autoSpeaker turns the speaker on at the first snapshot. Later
            // snapshots leave it alone, even if the user turned the speaker off in between.
            if (Objects.equals(call.get("videoActive"), Boolean.TRUE) && Objects.equals(call.get("autoSpeaker"), Boolean.TRUE)
                    && activeVideoIds.add(callId)) {
                NorveLixAudio.INSTANCE.setSpeakerphone(true);
            }
        }

        // A ringing incoming call hides the overlay; otherwise the latest active video call is shown.
        boolean ringing = false;
        // The code treats a call with incoming true and state equal to Integer 1 as ringing. While
        // any such call exists, no call is focused and the overlay is dismissed.
        Iterator ringingIterator = calls.iterator();
        while (ringingIterator.hasNext()) {
            Map call = (Map) ringingIterator.next();
            if (Objects.equals(call.get("incoming"), Boolean.TRUE) && Objects.equals(call.get("state"), 1)) {
                ringing = true;
                break;
            }
        }

        Map focused = null;
        if (!ringing) {
            // The list is scanned from the end. For example, [A video, B audio, C video] focuses
            // C.
            ListIterator reverseIterator = calls.listIterator(calls.size());
            while (reverseIterator.hasPrevious()) {
                Map call = (Map) reverseIterator.previous();
                if (Objects.equals(call.get("videoActive"), Boolean.TRUE)) {
                    focused = call;
                    break;
                }
            }
        }

        CallControls controls = videoOverlay;
        if (focused == null) {
            if (controls == null) {
                // The overlay must exist, which means configureFlutterEngine must have run.
                // Otherwise an uninitialized-property error is thrown.
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("videoOverlay");
                throw null;
            }
            controls.dismiss(true);
            return;
        }
        if (controls == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("videoOverlay");
            throw null;
        }

        Object callIdValue = focused.get("callId");
        String focusedCallId = null;
        if (callIdValue instanceof String) {
            focusedCallId = (String) callIdValue;
        }

        // A focused call without a String callId, or without an Integer mediaId, leaves the
        // current overlay exactly as it is.
        if (focusedCallId == null) {
            return;
        }

        Object mediaIdValue = focused.get("mediaId");
        Integer mediaId = null;
        // Only an Integer counts. A mediaId boxed as a Long would also take the early return.
        if (mediaIdValue instanceof Integer) {
            mediaId = (Integer) mediaIdValue;
        }
        if (mediaId == null) {
            return;
        }
        final int surfaceId = mediaId.intValue();
        // State 4 is shown as held; hold state, mute and remote hold are all copied into the
        // controls.
        boolean onHold = Objects.equals(focused.get("state"), 4);

        boolean muted = Objects.equals(focused.get("microphoneMuted"), Boolean.TRUE);

        boolean remoteHeld = Objects.equals(focused.get("remoteHeld"), Boolean.TRUE);

        // A missing or non-Number sequence counts as 0.
        Object failureValue = focused.get("holdFailureSequence");
        long holdFailureSequence = 0;
        Number number = null;
        if (failureValue instanceof Number) {
            number = (Number) failureValue;
        }
        if (number != null) {
            holdFailureSequence = number.longValue();
        }

        Activity activity = controls.activity;
        // Same container, surface and call means the overlay is updated in place. Any change of
        // surface or call rebuilds it.
        if (controls.containerView != null && controls.surfaceId == surfaceId && Objects.equals(controls.callId, focusedCallId)) {
            // A hold request still waiting while the failure sequence changes means the request
            // failed. The pending state is cleared and a toast is shown. For example, hold
            // pending, sequence 3 becomes 4, and "Unable to change Hold" appears.
            if (controls.holdPending != null && controls.holdFailureSequence != holdFailureSequence) {
                controls.holdPending = null;
                Toast.makeText(activity, "Unable to change Hold", Toast.LENGTH_SHORT).show();
            }
            controls.held = onHold;
            controls.muted = muted;
            controls.remoteHeld = remoteHeld;
            controls.holdFailureSequence = holdFailureSequence;
            // A pending hold or mute is settled once the snapshot reports the requested value.
            if (Objects.equals(controls.holdPending, onHold)) {
                controls.holdPending = null;
            }
            if (Objects.equals(controls.mutePending, muted)) {
                controls.mutePending = null;
            }
            controls.refreshControls();
            return;
        }

        // Before a rebuild, the previous overlay is dismissed and the new call's state is copied
        // in. Video sending starts out as true.
        controls.dismiss(true);
        controls.callId = focusedCallId;
        controls.surfaceId = surfaceId;
        controls.held = onHold;
        controls.muted = muted;
        controls.remoteHeld = remoteHeld;
        controls.holdFailureSequence = holdFailureSequence;
        controls.videoSending = true;

        // An elevation of 24 draws the overlay above siblings with a lower elevation in the
        // content view.
        FrameLayout overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(Color.BLACK);
        overlay.setElevation(24.0f);

        LinearLayout local = new LinearLayout(activity);
        local.setTag("localview_tag");

        // The local preview sits in the top end corner with an 18 dp margin, converted to pixels
        // through the display density.
        FrameLayout.LayoutParams localParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        localParams.gravity = Gravity.TOP | Gravity.END;
        int localMargin = (int) (18 * activity.getResources().getDisplayMetrics().density);
        localParams.setMargins(localMargin, localMargin, localMargin, localMargin);
        overlay.addView(local, localParams);

        // The hold placeholder covers the whole overlay and is kept in the controls for
        // refreshControls.
        TextView placeholder = new TextView(activity);
        placeholder.setTag("video_hold_placeholder");
        placeholder.setText("On hold");
        placeholder.setContentDescription("On hold. Video paused.");
        placeholder.setTextSize(24f);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.WHITE);
        placeholder.setBackgroundColor(Color.rgb(20, 24, 30));
        overlay.addView(placeholder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        controls.holdPlaceholder = placeholder;

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.CENTER);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setPadding(20, 12, 20, 12);

        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setColor(Color.argb(185, 20, 20, 20));
        buttonBackground.setCornerRadius(64.0f);
        buttons.setBackground(buttonBackground);

        // button() returns a layout whose first child is the ImageButton. The icons are then
        // fetched by position, so mute must stay at index 0, hold at 1 and pause at 2. Inserting a
        // button before them would break these lookups.
        buttons.addView(controls.button(R.drawable.ic_call_mute, "Mute", false, new OverlayAction(controls, 0)));
        ImageButton muteIcon = (ImageButton) ((LinearLayout) buttons.getChildAt(0)).getChildAt(0);
        muteIcon.getClass();
        controls.muteButton = muteIcon;

        buttons.addView(controls.button(R.drawable.ic_call_hold, "Hold", false, new OverlayAction(controls, 1)));
        ImageButton holdIcon = (ImageButton) ((LinearLayout) buttons.getChildAt(1)).getChildAt(0);
        holdIcon.getClass();
        controls.holdButton = holdIcon;

        buttons.addView(controls.button(R.drawable.ic_video_pause, "Pause", false, new OverlayAction(controls, 2)));
        ImageButton pauseIcon = (ImageButton) ((LinearLayout) buttons.getChildAt(2)).getChildAt(0);
        pauseIcon.getClass();
        controls.pauseButton = pauseIcon;

        buttons.addView(controls.button(R.drawable.ic_video_off, "Video off", false, new OverlayAction(controls, 3)));
        // Camera switching uses a standalone SessionActionCallback with selector 8, while the
        // other buttons use OverlayAction on these controls.
        buttons.addView(controls.button(R.drawable.ic_switch_camera, "Switch", false, new SessionActionCallback(8)));
        buttons.addView(controls.button(R.drawable.ic_call_end, "End", true, new OverlayAction(controls, 4)));

        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        buttonParams.bottomMargin = (int) (36 * activity.getResources().getDisplayMetrics().density);
        // The button bar spans the width and sits 36 dp above the bottom edge.
        overlay.addView(buttons, buttonParams);

        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(overlay);
        // Once containerView is set, the next snapshot for the same call and surface takes the
        // in-place update path.
        controls.containerView = overlay;

        // The status text is added last, so it is drawn above the other children in the top start
        // corner, with 12 × 8 dp padding.
        TextView status = new TextView(activity);
        status.setTextColor(Color.WHITE);
        status.setBackgroundColor(Color.argb(185, 20, 20, 20));
        status.setPadding(controls.dp(12), controls.dp(8), controls.dp(12), controls.dp(8));
        overlay.addView(status, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        controls.statusText = status;

        // The requested orientation in place before the overlay is kept in the controls.
        // SCREEN_ORIENTATION_USER then applies the user's own rotation preference while the
        // overlay is shown.
        controls.refreshControls();
        controls.originalOrientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        // The remote and local video views are both attached to this overlay for the focused
        // surface id.
        OwnedVideoSurface.createRemoteView(0L, surfaceId, overlay, activity);
        OwnedVideoSurface.createLocalView(0L, surfaceId, overlay, activity);
    }

    /**
     * Builds the map that every permission reply returns. Values are "granted", "denied" or
     * "notDetermined", plus the platform, the setup flag and the list of skipped keys, in a fixed
     * order.
     */
    public final Map permissionStatusMap() {
        ArrayList skipped = new ArrayList<>();
        // Only these eight keys are checked for a skip flag. A skip stored under any other name
        // never shows up in the list.
        for (Object key : Arrays.asList(new String[]{"microphone", "notifications", "contacts", "camera", "nearbyDevices", "bluetooth", "callPhone", "ignoreBattery"})) {
            if (permissionPrefs().getBoolean("permissionSkipped." + key, false)) {
                skipped.add(key);
            }
        }
        // The notifications entry works as follows. From API 33 with the runtime permission
        // missing, it follows permissionStatus; otherwise it reflects whether notifications are
        // enabled. For example, on API 30 with notifications switched off, it reads denied.
        // nearbyDevices is granted below API 31, otherwise it needs both CONNECT and SCAN.
        Pair[] entries = {
                new Pair("platform", "android"),
                new Pair("microphone", permissionStatus("android.permission.RECORD_AUDIO", "microphone")),
                new Pair("notifications", Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED ? permissionStatus("android.permission.POST_NOTIFICATIONS", "notifications") : NotificationManagerCompat.from(this).areNotificationsEnabled() ? "granted" : "denied"),
                new Pair("contacts", permissionStatus("android.permission.READ_CONTACTS", "contacts")),
                new Pair("camera", permissionStatus("android.permission.CAMERA", "camera")),
                new Pair("nearbyDevices", Build.VERSION.SDK_INT < 31 || ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED ? "granted" : permissionPrefs().getBoolean("permissionRequested.nearbyDevices", false) ? "denied" : "notDetermined"),
                new Pair("bluetooth", "granted"),
                new Pair("callPhone", permissionStatus("android.permission.CALL_PHONE", "callPhone")),
                new Pair("ignoreBattery", ((PowerManager) getSystemService("power")).isIgnoringBatteryOptimizations(getPackageName()) ? "granted" : "denied"),
                new Pair("setupComplete", Boolean.valueOf(permissionPrefs().getBoolean("initialPermissionsComplete", false))),
                new Pair("skipped", skipped)
        };
        return MapsKt.mapOf(entries);
    }

    /**
     * A granted permission reads granted. Otherwise the stored requested flag decides: a
     * permission asked for at least once reads denied, and one never asked for reads
     * notDetermined.
     */
    public final String permissionStatus(String permission, String key) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return "granted";
        }
        return permissionPrefs().getBoolean("permissionRequested." + key, false)
                ? "denied"
                : "notDetermined";
    }

    /**
     * Handles the four permission methods. Every path except a real system request replies at
     * once; a system request keeps the result until onRequestPermissionsResult.
     */
    public final void handlePermissionCall(MethodCall intentCallParams, final MethodChannel.Result result) {
        final String method = intentCallParams.method;
        if (method != null) {
            switch (method) {
                case "skipPermission": {
                    Object arguments = intentCallParams.arguments;
                    // A non-String name is refused. Any other string is stored, even one that is
                    // not among the keys permissionStatusMap reports.
                    String permissionName = arguments instanceof String ? (String) arguments : null;
                    if (permissionName == null) {
                        result.error("permission_invalid", null, null);
                        return;
                    }
                    permissionPrefs().edit().putBoolean("permissionSkipped." + (permissionName), true).apply();
                    result.success(permissionStatusMap());
                    return;
                }
                case "permissionStatuses":
                    result.success(permissionStatusMap());
                    return;
                case "completePermissionSetup":
                    // The UI reads this back as setupComplete. onCreate clears it again when the
                    // install time changes.
                    permissionPrefs().edit().putBoolean("initialPermissionsComplete", true).apply();
                    result.success(null);
                    return;
                case "requestPermission": {
                    String permissionName = (String) intentCallParams.argument("permission");
                    if (permissionName == null) {
                        result.error("permission_invalid", null, null);
                        return;
                    }
                    // openSettingsIfDenied defaults to true when the argument is missing.
                    Boolean openSettingsValue = (Boolean) intentCallParams.argument("openSettingsIfDenied");
                    boolean openSettingsIfDenied = openSettingsValue != null ? openSettingsValue : true;
                    // The busy check comes before the battery and notification branches, so those
                    // are refused too while a request is open.
                    if (pendingPermissionResult != null) {
                        result.error("permission_busy", "Another permission request is active.", null);
                        return;
                    }
                    // The system battery dialog is only opened if the app is not already exempt.
                    // The reply comes straight away with the current map, before the user has
                    // answered.
                    if (permissionName.equals("ignoreBattery")) {
                        final Object systemService = getSystemService("power");
                        systemService.getClass();
                        if (!((PowerManager) systemService).isIgnoringBatteryOptimizations(getPackageName())) {
                            startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName())));
                        }
                        result.success(permissionStatusMap());
                        return;
                    }
                    // When notifications are blocked at app level while the runtime permission is
                    // granted or not needed, asking again cannot help. The app notification
                    // settings are opened instead: on API 26 and later the per-app notification
                    // screen, otherwise the app details page.
                    if (permissionName.equals("notifications") && openSettingsIfDenied && (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) && !NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                        startActivity(Build.VERSION.SDK_INT >= 26
                                ? new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                                .putExtra("android.provider.extra.APP_PACKAGE", getPackageName())
                                : new Intent(
                                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + getPackageName())
                                )
                        );
                        result.success(permissionStatusMap());
                        return;
                    }
                    // Unknown names, notifications below API 33 and nearbyDevices below API 31
                    // keep the empty list and get the status map at once.
                    List permissions = Collections.EMPTY_LIST;
                    switch (permissionName) {
                        case "microphone":
                            permissions = Collections.singletonList("android.permission.RECORD_AUDIO");
                            break;
                        case "camera":
                            permissions = Collections.singletonList("android.permission.CAMERA");
                            break;
                        case "contacts":
                            permissions = Collections.singletonList("android.permission.READ_CONTACTS");
                            break;
                        case "callPhone":
                            permissions = Collections.singletonList("android.permission.CALL_PHONE");
                            break;
                        case "notifications":
                            if (Build.VERSION.SDK_INT >= 33) {
                                permissions = Collections.singletonList("android.permission.POST_NOTIFICATIONS");
                            }
                            break;
                        case "nearbyDevices":
                            if (Build.VERSION.SDK_INT >= 31) {
                                permissions = Arrays.asList(new String[]{"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"});
                            }
                            break;
                        default:
                            break;
                    }
                    // The first permission in the group that is not granted decides the path. If
                    // all are granted, the loop ends and the map is returned.
                    if (!permissions.isEmpty()) {
                        for (Object requested : permissions) {
                            if (ContextCompat.checkSelfPermission(this, (String) requested) == PackageManager.PERMISSION_GRANTED) {
                                continue;
                            }
                            boolean permanentlyDenied = false;
                            // A permission counts as permanently denied only if it was requested
                            // before and no permission in the group would show a rationale. After
                            // a plain refusal, Android reports a rationale; after "don't ask
                            // again", it does not.
                            if (permissionPrefs().getBoolean("permissionRequested." + (permissionName), false)) {
                                boolean showRationale = false;
                                for (Object candidate : permissions) {
                                    String permission = (String) candidate;
                                    boolean rationale;
                                    int sdk = Build.VERSION.SDK_INT;
                                    // Below API 33, POST_NOTIFICATIONS does not exist as a runtime
                                    // permission, so it is never given a rationale.
                                    if (sdk < 33 && TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)) {
                                        rationale = false;
                                    } else if (sdk >= 32) {
                                        rationale = shouldShowRequestPermissionRationale(permission);
                                    } else if (sdk == 31) {
                                        // Android 12 asks the package manager through reflection.
                                        try {
                                            PackageManager packageManager = getApplication().getPackageManager();
                                            rationale = (Boolean) PackageManager.class
                                                    .getMethod("shouldShowRequestPermissionRationale", String.class)
                                                    .invoke(packageManager, permission);
                                        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                                            rationale = shouldShowRequestPermissionRationale(permission);
                                        }
                                    } else {
                                        rationale = shouldShowRequestPermissionRationale(permission);
                                    }
                                    if (rationale) {
                                        showRationale = true;
                                        break;
                                    }
                                }
                                // For example, nearbyDevices asked for before, with neither
                                // CONNECT nor SCAN showing a rationale, gives permanentlyDenied =
                                // true.
                                permanentlyDenied = !showRationale;
                            }
                            // A permanent denial with openSettingsIfDenied opens the app details
                            // page and replies now. Otherwise the whole group is requested and the
                            // reply waits for onRequestPermissionsResult.
                            if (permanentlyDenied && openSettingsIfDenied) {
                                final Intent appSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                                startActivity(appSettings);
                                result.success(permissionStatusMap());
                            } else {
                                // The requested flag is written before the dialog appears, so a
                                // refusal reads denied instead of notDetermined afterwards.
                                permissionPrefs().edit().putBoolean("permissionRequested." + (permissionName), true).apply();
                                pendingPermissionResult = result;
                                ActivityCompat.requestPermissions(this, (String[]) permissions.toArray(new String[0]), permissionRequestCode);
                            }
                            // Only one system request is made per call, covering every permission
                            // of the group together.
                            return;
                        }
                    }
                    // Reached when the name maps to no permission or the whole group is already
                    // granted.
                    result.success(permissionStatusMap());
                    return;
                }
                default:
                    break;
            }
        }
        result.notImplemented();
    }

    /**
     * The same file that onCreate prunes when the install changes. Every flag is read from here
     * each time it is needed.
     */
    public final SharedPreferences permissionPrefs() {
        return getSharedPreferences("norvelix_permissions", Context.MODE_PRIVATE);
    }

    /**
     * Generic erasure means the cast to T is never checked, so any Throwable, checked or not,
     * propagates unchanged. The RuntimeException return type lets callers write throw
     * rethrow(thrown).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
