/*
 * Wraps a native SIP calling engine, held as a handle in static fields, behind static and instance
 * methods that check the handle, gate locked-edition features and pass back the engine's status
 * codes. start stores the application context and queues a start job on a single-thread executor,
 * so queued jobs (start, reset, provisioning, portal settings, SIP account edits) run one at a
 * time in submission order. initialize creates the database path, migrates legacy data and creates
 * the engine, and only after the policy load succeeds does it publish nativeHandle. Most
 * call-control wrappers return -1 without an engine, -2 when a Java-side check refuses the request
 * and -5 when video or recording is asked for in the locked edition. Provisioning and settings
 * paths check map or JSON input before any native write, then reload CallSettingsStore. The flags
 * pushRelayActive and resetInProgress and the persisted was_reset preference decide whether
 * resume, push relay and handoff steps run.
 */
package co.jalrizo.sessioncloud;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.annotation.Keep;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AttentionNotifier;
import unnamed.AttentionSyncTask;
import unnamed.ByoPushManager;
import unnamed.CallIdTracker;
import unnamed.CallMaps;
import unnamed.CallResponseParser;
import unnamed.CallSettingsStore;
import unnamed.CallSnapshotDecoder;
import unnamed.CollectionJoiner;
import unnamed.ColumnInfo;
import unnamed.Completion;
import unnamed.DispatchTask2;
import unnamed.DozeChecker;
import unnamed.EngineActionRunnable;
import unnamed.EngineWork;
import unnamed.ErrorHandler;
import unnamed.Failures;
import unnamed.FeatureFlags;
import unnamed.GuardedTask;
import unnamed.HostedStatus;
import unnamed.Failure;
import unnamed.Intrinsics;
import unnamed.MapValues;
import unnamed.PendingFlag;
import unnamed.PhoneBookIdentityTask;
import unnamed.PhoneContactLookupTask;
import unnamed.PortalPolicyCommit;
import unnamed.ProvisionTask;
import unnamed.PushMessageHandler;
import unnamed.BoxedResult;
import unnamed.ResultPoster;
import unnamed.SaveSipAccountWork;
import unnamed.SaveSipSettingsWork;
import unnamed.SetAccountEnabledWork;
import unnamed.Preconditions;
import unnamed.SipAccountDatabase;
import unnamed.SqliteLocator;
import unnamed.StandaloneDatabase;
import unnamed.StringStreamWriter;
import unnamed.SyncScheduler;
import unnamed.Task;

/**
 * Bridge to the native NorveLix engine. Queued engine work runs on a single worker thread.
 */
public final class NorveLixEngine {
    /**
     * Zero means no engine exists. Nearly every wrapper reads this into a local first, so one call
     * uses one handle value even if another thread changes the field. initialize assigns it only
     * after the standalone policy and CallSettingsStore have loaded.
     */
    public static volatile long nativeHandle;
    /**
     * Set by the first start call and read only inside the synchronized start, which is why it
     * needs no volatile.
     */
    public static boolean contextInitialized;
    /**
     * App files directory taken in start; tokenFile builds hosted member token paths under it, and
     * the token code does nothing while it is null.
     */
    public static volatile File filesDir;
    /**
     * Application context from start, never an Activity. Methods that need it read it into a local
     * and skip or fail their step when it is still null.
     */
    public static volatile Context appContext;
    /**
     * Absolute path of the engine database, set by initialize before migration runs; settings and
     * account loaders fail with "Required value was null." until it is set.
     */
    public static volatile String databasePath;
    // Set while a push relay call configuration is active on the engine.
    public static volatile boolean pushRelayActive;
    /**
     * Set by reset before its job is queued. While it is true, resume, resumeDirect,
     * refreshStandalonePolicy and communicationCommand do nothing or answer with a startup error.
     */
    public static volatile boolean resetInProgress;
    public static final NorveLixEngine INSTANCE = new NorveLixEngine();
    /**
     * A single worker thread, so jobs submitted here never overlap and finish in the order they
     * were queued; dispatchDeferred depends on this to run after the start job.
     */
    public static final ExecutorService executor;

    static {
        // Loads the JNI library when the class initializes, before any native method below can be
        // called.
        System.loadLibrary("norvelix_jni");
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Error text from the last failed account save or update; saveSipAccount and
     * setSipAccountEnabled use it as the exception message when it is not blank.
     */
    private final native String nativeAccountError(long handle);

    private final native String nativeAccountRegistrationStatus(long handle);

    private final native int nativeAnswerCall(long handle, String callId, int mode);

    private final native int nativeAnswerIncomingVideo(long handle, String callId, boolean allowVideo);

    private final native int nativeAttendedTransfer(long handle, String fromId, String toId);

    /**
     * JSON list of current calls, turned into maps by callsSnapshot.
     */
    private final native String nativeCallsSnapshot(long handle);

    private final native int nativeClearLog(long handle);

    /**
     * includePassword is true from communicationCommand, applyAccountState and
     * refreshStandalonePolicy, and false from handleCommand.
     */
    private final native String nativeCommunicationCommand(long handle, String json, boolean includePassword);

    private final native int nativeConfigurePushCall(long handle, int profileId, String callerId, String token);

    /**
     * Returns 0 when the engine cannot open the database at path; initialize and
     * verifyImportedDatabase both test for that.
     */
    private final native long nativeCreate(String path);

    private final native int nativeDeleteContact(long handle, long id);

    private final native int nativeDeleteGroup(long handle, long id);

    private final native int nativeDeleteRecentCall(long handle, long id);

    private final native void nativeDeleteSipAccount(long handle, long id);

    /**
     * Keep stops code shrinking from removing or renaming this method.
     */
    @Keep
    private final native void nativeDestroy(long handle);

    private final native int nativeDial(long handle, String callee, boolean video);

    private final native int nativeEndCall(long handle, String callId);

    private final native int nativeEndConferenceParticipant(long handle, String callId);

    private final native int nativeExportLog(long handle, String path);

    private final native int nativeForwardCall(long handle, String callId, String target);

    private final native int nativeHoldCall(long handle, String callId, boolean hold);

    private final native String nativeLogText(long handle);

    private final native boolean nativeLoggingEnabled(long handle);

    private final native int nativeMergeCalls(long handle, String firstId, String secondId);

    private final native String nativeMessageThread(long handle, long id);

    /**
     * Takes the legacy path first; migrate swaps its own parameter order to match and treats
     * status 2 or 3 as success.
     */
    private final native int nativeMigrate(String legacyPath, String accountsPath);

    private final native int nativeMuteCall(long handle, String callId, boolean mute);

    private final native int nativeNetworkChanged(long handle, boolean dropCalls);

    private final native void nativePark(long handle);

    private final native int nativePauseForProvisioning(long handle);

    private final native int nativePrepareProvisioning(long handle);

    private final native String nativeProvisioningContext(long handle);

    private final native int nativeRecordCall(long handle, String callId, boolean start);

    private final native int nativeRefreshProvisioning(long handle, String config, String error);

    private final native String nativeRegistrationDetail(long handle);

    private final native int nativeRegistrationState(long handle);

    private final native int nativeRegistrationStatusCode(long handle);

    private final native int nativeRegistrationTransitionPending(long handle);

    private final native int nativeRejectCall(long handle, String callId);

    private final native String nativeRemotePhoneBookContext(long handle);

    private final native int nativeResetApp(long handle);

    private final native int nativeResume(long handle);

    private final native int nativeResumeDirect(long handle);

    private final native int nativeRetirePushCall(long handle);

    private final native long nativeSaveContact(long handle, long id, String name, String number, String type);

    private final native long nativeSaveContactFull(long handle, String contactJson);

    private final native long nativeSaveGroup(long handle, long id, String name);

    private final native int nativeSaveHostedProfile(long handle, String apiUrl, String realtimeUrl, String extensionId,
            String extension, String displayName, boolean teamChat, boolean cxInbox, long fallbackProfileId);

    private final native int nativeSavePhoneBookIdentity(long handle, String apiUrl, String userId, String username);

    private final native void nativeSavePreferences(long handle, boolean autoAnswer, boolean autoAnswerSpeaker,
            String ringtoneUri, String muteRingerNumbers, String saveRecordingsUri, boolean defaultVideo,
            boolean showCallDuration, boolean shareSessionAddress);

    /**
     * Returns the new profile id; provisionAccounts treats a value of 0 or below as a failed save.
     */
    private final native long nativeSaveProvisionedAccount(long handle, String accountName, String username,
            String password, String domain, String proxy, String authUser, String transport, int sipPort);

    private final native int nativeSaveProvisionedPolicy(long handle, long profileId, String policy);

    private final native int nativeSaveProvisioningConfig(long handle, String config);

    private final native long nativeSaveSipAccount(long handle, long id, String accountName, String username,
            String password, String domain, String transport, int sipPort, int mode);

    private final native int nativeSendDtmf(long handle, String callId, int digit);

    private final native int nativeSetActiveSipAccount(long handle, long id);

    private final native void nativeSetCellularNetwork(long handle, boolean cellular);

    private final native int nativeSetContactGroups(long handle, long id, String groups);

    private final native int nativeSetSipAccountEnabled(long handle, long id, int enabled);

    /**
     * Takes a call index and no engine handle, so setVideoSending works even before the engine
     * exists.
     */
    private final native void nativeSetVideoSending(int callIndex, boolean sending);

    private final native int nativeSipVideoEnabled(long handle, long sipProfileId, int flags);

    private final native int nativeSplitConference(long handle, String callId);

    private final native int nativeStopForPush(long handle);

    private final native int nativeTransferCall(long handle, String callId, String target);

    private final native String nativeUiMetadata(long handle);

    private final native String nativeUiSnapshot(long handle);

    private final native int nativeVerifyZrtpSas(long handle, String callId, String sas, boolean verified);

    private final native int nativeVideoCall(long handle, String callee, boolean video);

    private final native int nativeVoicemailCount(long handle);

    private final native boolean nativeVoicemailWaiting(long handle);

    private final native int nativeWake(long handle);

    /**
     * Writes the provisioned accounts, their policies and the optional hosted profile.
     *
     * @return number of accounts in the request, or 0 when the request is invalid or rejected
     */
    public static final int provisionAccounts(boolean additional, Map podium, List accounts, String policyJson) {
        // An additional-account request may not carry a hosted identity; this is checked again
        // after the readiness gate below.
        if (additional && podium != null) {
            Preconditions.reject("Only additional SIP accounts can be added here.");
            return 0;
        }
        // Every account's policy is parsed before the readiness gate or any native write; a
        // missing or non-string policy is parsed as an empty object.
        for (Map account : (List<Map>) accounts) {
            // Reject a malformed profile policy before any account is written.
            Object policy = account.get("policy");
            String policyText = policy instanceof String ? (String) policy : null;
            if (policyText == null) {
                policyText = "{}";
            }
            CallSettingsStore.parseCallSettings(policyText);
        }
        // Provisioning needs a live engine, no calls in the snapshot and DozeChecker not busy; any
        // other state falls through to the error at the end of the method.
        if (nativeHandle != 0L && INSTANCE.callsSnapshot().isEmpty()) {
            if (!DozeChecker.isBusy()) {
                if (additional && podium != null) {
                    Preconditions.reject("Only additional SIP accounts can be added here.");
                    return 0;
                }
                // A first-time setup needs a non-blank project policy; both kinds need at least
                // one account.
                if ((!additional && StringsKt.isBlank(policyJson)) || accounts.isEmpty()) {
                    Preconditions.reject("The setup profile is incomplete.");
                    return 0;
                }
                for (Map account : (List<Map>) accounts) {
                    Object username = account.get("username");
                    Object domain = account.get("domain");
                    // username and domain must both be non-blank strings; a number or a missing
                    // key fails the whole request before anything is written.
                    if (!(username instanceof String) || StringsKt.isBlank((String) username)
                            || !(domain instanceof String) || StringsKt.isBlank((String) domain)) {
                        Preconditions.reject("The setup profile is missing its SIP username or server.");
                        return 0;
                    }
                }
                // Non-string or missing extensionId and memberToken become empty strings, so with
                // a hosted identity present both must be non-blank.
                Object extensionValue = podium != null ? podium.get("extensionId") : null;
                String extensionId = extensionValue instanceof String ? (String) extensionValue : "";
                Object tokenValue = podium != null ? podium.get("memberToken") : null;
                String memberToken = tokenValue instanceof String ? (String) tokenValue : "";
                if (podium != null && (StringsKt.isBlank(extensionId) || StringsKt.isBlank(memberToken))) {
                    Preconditions.reject("The setup response is missing its hosted identity.");
                    return 0;
                }
                // Only a first-time setup checks for existing accounts; an additional account is
                // added next to those already present.
                if (!additional) {
                    long handle = nativeHandle;
                    boolean noAccounts;
                    String snapshot;
                    // A registration state of 0, or no UI snapshot, counts as having no accounts;
                    // otherwise the snapshot's accounts array decides, and a missing array counts
                    // as empty.
                    if (INSTANCE.nativeRegistrationState(handle) != 0
                            && (snapshot = INSTANCE.nativeUiSnapshot(handle)) != null) {
                        Object parsed;
                        try {
                            JSONArray existing = new JSONObject(snapshot).optJSONArray("accounts");
                            parsed = (existing != null ? existing.length() : 0) == 0;
                        } catch (Throwable failure) {
                            // A snapshot that is not valid JSON is caught here, and the line below
                            // turns it into noAccounts=false, which blocks setup.
                            parsed = new Failure(failure);
                        }
                        noAccounts = (Boolean) (parsed instanceof Failure ? Boolean.FALSE : parsed);
                    } else {
                        noAccounts = true;
                    }
                    // Short-circuit order matters: nativePrepareProvisioning is only called when
                    // no accounts exist, and it must return 0 before any account is saved.
                    if (!noAccounts || INSTANCE.nativePrepareProvisioning(nativeHandle) != 0) {
                        Preconditions.illegalState("Finish the active setup or reset the app before configuring another project.");
                        return 0;
                    }
                }
                long firstAccountId = 0L;
                // Accounts are saved in list order; a failure part way leaves the earlier accounts
                // saved and returns 0.
                for (Map account : (List<Map>) accounts) {
                    // A sipPort that is not a Number falls back to 5060; a Double of 5061.7
                    // becomes 5061 through intValue.
                    Object sipPort = account.get("sipPort");
                    long profileId = INSTANCE.nativeSaveProvisionedAccount(nativeHandle,
                            MapValues.accountString("accountName", account),
                            MapValues.accountString("username", account),
                            MapValues.accountString("password", account),
                            MapValues.accountString("domain", account),
                            MapValues.accountString("proxy", account),
                            MapValues.accountString("authUser", account),
                            MapValues.accountString("transport", account),
                            sipPort instanceof Number ? ((Number) sipPort).intValue() : 5060);
                    if (profileId <= 0L) {
                        Preconditions.illegalState("The SIP account could not be saved.");
                        return 0;
                    }
                    // The first saved profile id is passed to nativeSaveHostedProfile as its
                    // fallback profile.
                    if (firstAccountId == 0L) {
                        firstAccountId = profileId;
                    }
                    Object policy = account.get("policy");
                    String profilePolicy = policy instanceof String ? (String) policy : "";
                    // An empty policy string skips the policy save for this account; a non-empty
                    // one is parsed again before it goes to the engine.
                    if (profilePolicy.length() != 0) {
                        CallSettingsStore.parseCallSettings(profilePolicy);
                        boolean policySaved = INSTANCE.nativeSaveProvisionedPolicy(
                                nativeHandle, profileId, profilePolicy) == 0;
                        // CallSettingsStore reloads after each successful policy save, so its
                        // cache matches the engine before the next account is handled.
                        if (policySaved) {
                            CallSettingsStore.INSTANCE.reload();
                        }
                        if (!policySaved) {
                            Preconditions.illegalState("The provisioned settings could not be saved.");
                            return 0;
                        }
                    }
                }
                // The hosted token must be on disk before the hosted profile is saved; if it
                // cannot be written the profile is not saved.
                if (podium != null) {
                    boolean tokenSaved = false;
                    if (!StringsKt.isBlank(extensionId) && !StringsKt.isBlank(memberToken)) {
                        File directory = filesDir;
                        if (directory != null) {
                            File tokenFile = tokenFile(directory, extensionId);
                            File parent = tokenFile.getParentFile();
                            // The token directory is created on demand; if it exists as a file or
                            // cannot be created, tokenSaved stays false.
                            if (parent != null && (parent.isDirectory() || parent.mkdirs())) {
                                try {
                                    // The temporary name sits next to the target, e.g.
                                    // hosted-member-token_ab_c1.tok.tmp, so the rename stays
                                    // within one directory.
                                    File temp = new File(parent, tokenFile.getName() + ".tmp");
                                    Charset charset = StandardCharsets.UTF_8;
                                    FileOutputStream output = new FileOutputStream(temp);
                                    try {
                                        StringStreamWriter.writeString(output, memberToken, charset);
                                    } catch (Throwable failure) {
                                        // Closes the stream while keeping the write failure as the
                                        // primary exception; the catch below turns it into
                                        // tokenSaved=false.
                                        CloseableKt.closeFinally(output, failure);
                                        throw failure;
                                    }
                                    output.close();
                                    // Write to a temporary file first; replace the old token only if the rename fails.
                                    if (!temp.renameTo(tokenFile)) {
                                        tokenFile.delete();
                                        tokenSaved = temp.renameTo(tokenFile);
                                    } else {
                                        tokenSaved = true;
                                    }
                                } catch (Throwable failure) {
                                    tokenSaved = false;
                                }
                            }
                        }
                    }
                    if (!tokenSaved) {
                        Preconditions.illegalState("The hosted member token could not be saved securely.");
                        return 0;
                    }
                    // teamChat defaults to true and cxInbox to false when the hosted map has no
                    // Boolean under those keys.
                    boolean profileSaved = INSTANCE.nativeSaveHostedProfile(
                            nativeHandle, MapValues.hostedString("apiUrl", podium),
                            MapValues.hostedString("realtimeUrl", podium),
                            MapValues.hostedString("extensionId", podium),
                            MapValues.hostedString("extension", podium),
                            MapValues.hostedString("displayName", podium),
                            podium.get("teamChat") instanceof Boolean
                                    ? (Boolean) podium.get("teamChat") : true,
                            podium.get("cxInbox") instanceof Boolean
                                    ? (Boolean) podium.get("cxInbox") : false,
                            firstAccountId) == 0;
                    if (!profileSaved) {
                        Preconditions.illegalState("The hosted profile could not be saved.");
                        return 0;
                    }
                }
                // Additional accounts skip the project config save; a first-time setup saves
                // policyJson and fails with "The project identity could not be saved." on a
                // non-zero status.
                if (additional || INSTANCE.nativeSaveProvisioningConfig(nativeHandle, policyJson) == 0) {
                    if (!additional) {
                        Context context = appContext;
                        if (context != null) {
                            SharedPreferences preferences = context.getSharedPreferences(
                                    "norvelix_permissions", Context.MODE_PRIVATE);
                            if (preferences != null) {
                                SharedPreferences.Editor editor = preferences.edit();
                                if (editor != null) {
                                    // A completed first-time setup removes the persisted was_reset
                                    // flag that isResetPending reads.
                                    SharedPreferences.Editor removed = editor.remove("was_reset");
                                    if (removed != null) {
                                        removed.apply();
                                    }
                                }
                            }
                        }
                        // Only requested when NorveLixCallService.inCall is set and DozeChecker
                        // is not busy.
                        if (NorveLixCallService.inCall && !DozeChecker.isBusy()) {
                            Context runnerContext = appContext;
                            if (runnerContext != null) {
                                ByoPushManager.requestForegroundHandoff(4, runnerContext, "provisioning");
                            }
                        }
                    }
                    // The returned count is the request's account list size, e.g. 2 for two saved
                    // accounts; sync scheduling only happens for a hosted setup.
                    int size = accounts.size();
                    if (podium != null) {
                        Context context = appContext;
                        if (context != null) {
                            SyncScheduler.schedule(context);
                        }
                    }
                    return size;
                }
                Preconditions.illegalState("The project identity could not be saved.");
                return 0;
            }
        }
        Preconditions.illegalState("The account database is not ready or a call is active.");
        return 0;
    }

    /**
     * Only the two package names listed below get a package policy; any other package returns
     * false without opening the database.
     */
    public static boolean checkStandaloneDatabase(String path) throws IOException {
        Context context = appContext;
        if (context == null
                || !CollectionJoiner.setOf(new String[]{"co.jalrizo.norvelix", "co.jalrizo.session_chat"})
                        .contains(context.getPackageName())) {
            return false;
        }
        // The database is opened read-write because applyPackagePolicy may change it; the return
        // value says whether it did.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        boolean changed;
        try {
            String packageName = context.getPackageName();
            boolean unlocked = FeatureFlags.isUnlocked();
            changed = StandaloneDatabase.applyPackagePolicy(packageName, unlocked, database);
        } catch (Throwable failure) {
            // Closes the database, keeping the policy failure as the primary exception, and
            // rethrows it to the caller.
            CloseableKt.closeFinally(database, failure);
            throw failure;
        }
        database.close();
        return changed;
    }

    /**
     * Returns -1 without an engine, otherwise the engine's status for splitting the call out of
     * its conference.
     */
    public static int splitConference(String callId) {
        long handle = nativeHandle;
        if (handle == 0L) {
            return -1;
        }
        return INSTANCE.nativeSplitConference(handle, callId);
    }

    /**
     * Both calls must differ and appear among the calls whose state is 3 or 4. For example with a
     * in state 3 and b in state 1, transferring a to b returns -2 without reaching the engine.
     */
    public static int attendedTransfer(String fromId, String toId) {
        long handle = nativeHandle;
        if (handle == 0L) {
            return -1;
        }
        // The snapshot is read once here, so both ids are checked against the same list of calls.
        List active = new ArrayList<>();
        for (Object call : INSTANCE.callsSnapshot()) {
            Map map = (Map) call;
            if (Objects.equals(map.get("state"), 3) || Objects.equals(map.get("state"), 4)) {
                active.add(call);
            }
        }
        if (!fromId.equals(toId) && !active.isEmpty()) {
            boolean hasFrom = false;
            for (Object call : active) {
                if (Objects.equals(((Map) call).get("callId"), fromId)) {
                    hasFrom = true;
                    break;
                }
            }
            // -2 covers every refusal: equal ids, no calls in state 3 or 4, fromId missing, or
            // toId missing.
            if (!hasFrom) {
                return -2;
            }
            for (Object call : active) {
                if (Objects.equals(((Map) call).get("callId"), toId)) {
                    return INSTANCE.nativeAttendedTransfer(handle, fromId, toId);
                }
            }
        }
        return -2;
    }

    public static int transferCall(String callId, String target) {
        long handle = nativeHandle;
        if (handle == 0L) {
            return -1;
        }
        return INSTANCE.nativeTransferCall(handle, callId, target);
    }

    /** Queues guarded engine work; bits of {@code defaults} select default values for optional arguments. */
    public static void submitTask(NorveLixEngine engine, long sipProfileId, Completion callback, String domain,
            String transport, int sipPort, boolean disabling, EngineWork work, int defaults) {
        // Each set bit in defaults replaces one argument. For example 60 (bits 4, 8, 0x10 and
        // 0x20) nulls domain and transport and zeroes the port but keeps disabling; 96 (bits 0x20
        // and 0x40) keeps domain, transport and port and forces disabling to false; bit 0x20 is
        // not tested here.
        String resolvedDomain = (defaults & 4) != 0 ? null : domain;
        String resolvedTransport = (defaults & 8) != 0 ? null : transport;
        int resolvedPort = (defaults & 0x10) != 0 ? 0 : sipPort;
        boolean resolvedDisabling = (defaults & 0x40) != 0 ? false : disabling;
        executor.execute(new GuardedTask(callback, sipProfileId, resolvedDisabling, resolvedDomain,
                resolvedTransport, resolvedPort, work));
    }

    public static int deleteGroup(long groupId) {
        long handle = nativeHandle;
        if (handle == 0L) {
            return -1;
        }
        return INSTANCE.nativeDeleteGroup(handle, groupId);
    }

    /**
     * Same conditions as isProvisioningActive, but the call snapshot is read before DozeChecker,
     * so a native snapshot call happens even when DozeChecker is busy.
     */
    public static final boolean isProvisioningReady() {
        return nativeHandle != 0L && NorveLixCallService.inCall
                && INSTANCE.callsSnapshot().isEmpty() && !DozeChecker.isBusy();
    }

    public static int verifyZrtpSas(String callId, boolean verified, String sas) {
        long handle = nativeHandle;
        if (handle == 0L) {
            return -1;
        }
        return INSTANCE.nativeVerifyZrtpSas(handle, callId, sas, verified);
    }

    /**
     * -5 refuses live video in the locked edition before the engine is reached; a voice-only call
     * goes through in either edition.
     */
    public static int startVideoCall(String call, boolean liveVideo) {
        long handle = nativeHandle;
        if (handle == 0L) {
            return -1;
        }
        if (liveVideo && !FeatureFlags.isUnlocked()) {
            return -5;
        }
        return INSTANCE.nativeVideoCall(handle, call, liveVideo);
    }

    public static int dial(String callee, boolean video) {
        long handle = nativeHandle;
        if (handle == 0L) {
            return -1;
        }
        if (video && !FeatureFlags.isUnlocked()) {
            return -5;
        }
        // Audio preparation starts before the native dial, and only after both the handle and
        // video checks have passed.
        NorveLixAudio.INSTANCE.beginCallPreparation();
        return INSTANCE.nativeDial(handle, callee, video);
    }

    /**
     * A blocked command is answered at once on the caller's thread; allowed ones run on the
     * executor.
     */
    public static void handleCommandExecuted(String json, Completion callback) {
        String blocked = checkCommandAllowed(json);
        if (blocked != null) {
            callback.complete(blocked);
            return;
        }
        EngineActionRunnable action = new EngineActionRunnable(json, 2, callback);
        executor.execute(action);
    }

    /**
     * Before hanging up, the call id is recorded in the auto-answer tracker and cleared as its
     * pending call, so the tracker stops holding this call as pending.
     */
    public static int endCall(String call) {
        long handle = nativeHandle;
        if (handle == 0L) {
            return -1;
        }
        NorveLixCallService service = NorveLixCallService.instance;
        if (service != null) {
            CallIdTracker state = service.autoAnswerState;
            if (state != null) {
                state.endedCallIds.add(call);
                if (Objects.equals(state.pendingCallId, call)) {
                    state.pendingCallId = null;
                }
            }
        }
        return INSTANCE.nativeEndCall(handle, call);
    }

    public static int endConferenceParticipant(String callId) {
        long handle = nativeHandle;
        if (handle == 0L) {
            return -1;
        }
        return INSTANCE.nativeEndConferenceParticipant(handle, callId);
    }

    public static int forwardCall(String call, String target) {
        long handle = nativeHandle;
        if (handle == 0L) {
            return -1;
        }
        return INSTANCE.nativeForwardCall(handle, call, target);
    }

    public static int holdCall(String call, boolean hold) {
        long handle = nativeHandle;
        if (handle == 0L) {
            return -1;
        }
        return INSTANCE.nativeHoldCall(handle, call, hold);
    }

    /**
     * Returns the token written by provisionAccounts for this extension, or null for a blank id,
     * no files directory, no file, an empty file or any read failure.
     */
    public static String readToken(String extensionId) {
        if (!StringsKt.isBlank(extensionId)) {
            File directory = filesDir;
            if (directory != null) {
                File file = tokenFile(directory, extensionId);
                if (file.isFile()) {
                    Object token;
                    try {
                        Charset charset = StandardCharsets.UTF_8;
                        InputStreamReader reader = new InputStreamReader(new FileInputStream(file), charset);
                        String text;
                        try {
                            text = TextStreamsKt.readText(reader);
                        } catch (Throwable failure) {
                            CloseableKt.closeFinally(reader, failure);
                            throw failure;
                        }
                        reader.close();
                        // Removes one leading byte order mark, then surrounding whitespace; a file
                        // holding only whitespace gives null.
                        String trimmed = StringsKt.trim(StringsKt.removePrefix(text, "\ufeff")).toString();
                        token = trimmed.length() > 0 ? trimmed : null;
                    } catch (Throwable failure) {
                        // Read failures are caught and turned into a null result, not thrown.
                        token = new Failure(failure);
                    }
                    return (String) (!(token instanceof Failure) ? token : null);
                }
            }
        }
        return null;
    }

    public static File tokenFile(File directory, String extensionId) {
        // Builds a file name from the extension id by keeping a-z, A-Z, 0-9, '-' and '_' and
        // turning every other character, including the ':' after the prefix, into '_'. For example
        // "ab.c1" gives ".config/norvelix/tokens/hosted-member-token_ab_c1.tok" under the given
        // directory.
        String key = "hosted-member-token:".concat(extensionId);
        // Sized to the key because every character maps to exactly one output character.
        StringBuilder sb = new StringBuilder(key.length());
        for (int i = 0; i < key.length(); i++) {
            char character = key.charAt(i);
            // The bounds are half-open: '{' follows 'z', '[' follows 'Z' and ':' follows '9', so
            // only letters, digits, '-' and '_' are kept.
            sb.append(('a' <= character && character < '{') || ('A' <= character && character < '[') || ('0' <= character && character < ':') || character == '-' || character == '_' ? character : '_');
        }
        return new File(directory, ".config/norvelix/tokens/" + sb.toString() + ".tok");
    }

    /**
     * True while a reset job is pending in this process, or when the persisted was_reset
     * preference survives from an earlier run until a setup or account change removes it.
     */
    public static boolean isResetPending() {
        if (resetInProgress) return true;
        Context context = appContext;
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "norvelix_permissions", Context.MODE_PRIVATE);
            if (preferences != null && preferences.getBoolean("was_reset", false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A non-zero handle only exists after initialize has finished publishing it.
     */
    public static boolean isEngineReady() {
        return nativeHandle != 0L;
    }

    /**
     * Needs both appContext and databasePath; SipAccountDatabase does the loading and may throw
     * IOException or JSONException.
     */
    public static LinkedHashMap loadAccountSettings(long accountId) throws IOException, JSONException {
        Context context = appContext;
        if (context == null) { Preconditions.illegalState("Required value was null."); return null; }
        String path = databasePath;
        if (path == null) { Preconditions.illegalState("Required value was null."); return null; }
        return SipAccountDatabase.loadAccountSettings(accountId, context, path);
    }

    /** Returns a canned reply for commands that need the unlocked edition, or null when the command may run. */
    public static String checkCommandAllowed(String json) {
        try {
            // The unlocked edition allows every command.
            if (FeatureFlags.isUnlocked()) return null;
            JSONObject obj = new JSONObject(json);
            // A missing op reads as an empty string and falls to the default branch, so it gets
            // the unlock error.
            String op = obj.optString("op");
            switch (op) {
                case "licenseSnapshot":
                case "setLicense":
                case "attentionFocus":
                case "attention":
                case "seeMissedCalls":
                case "pushHandoffLocal":
                case "pushInboxMessage":
                    return null;
                case "contact":
                    // Contact commands are allowed only for the favorite feature; other contact
                    // features get the unlock error.
                    if ("favorite".equals(obj.optString("feature"))) return null;
                    break;
                case "snapshot":
                    // Snapshot requests get a fixed reply with messaging, presence and XMPP off
                    // and empty lists, so callers still receive a well-formed snapshot.
                    return "{\"xmppEnabled\":false,\"messagingEnabled\":false,\"presenceEnabled\":false,\"imPresenceEnabled\":false,\"accounts\":[],\"conversations\":[],\"buddies\":[]}";
                default:
                    break;
            }
            return "{\"error\":\"Unlock Push and Business in In-app purchases to use messaging, presence and XMPP.\"}";
        } catch (Throwable throwable) {
            // A malformed command throws JSONException, which is rethrown without being wrapped or
            // declared.
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Merging needs two distinct non-blank ids, both present in one call snapshot, both accepted
     * by CallMaps.canMerge and with no shared participant; any other case returns -2.
     */
    public static int mergeCalls(String firstId, String secondId) {
        long handle = nativeHandle;
        if (handle == 0L) return -1;
        List calls = INSTANCE.callsSnapshot();
        boolean allowed = false;
        if (!StringsKt.isBlank(firstId) && !StringsKt.isBlank(secondId) && !firstId.equals(secondId)) {
            Map first = null;
            for (Object call : calls) {
                if (Objects.equals(((Map) call).get("callId"), firstId)) {
                    first = (Map) call;
                    break;
                }
            }
            if (first != null) {
                Map second = null;
                for (Object call : calls) {
                    if (Objects.equals(((Map) call).get("callId"), secondId)) {
                        second = (Map) call;
                        break;
                    }
                }
                if (second != null && CallMaps.canMerge(first) && CallMaps.canMerge(second)) {
                    // Calls sharing a participant cannot be merged.
                    Iterable firstParticipants = CallMaps.participants(first);
                    Collection secondParticipants = CallMaps.participants(second);
                    // Collects the intersection of both participant lists. For example
                    // participants [x, y] and [y, z] share y, so the merge is refused.
                    Set shared = new LinkedHashSet<>();
                    for (Object participant : firstParticipants) {
                        if (secondParticipants.contains(participant)) {
                            shared.add(participant);
                        }
                    }
                    allowed = shared.isEmpty();
                }
            }
        }
        return allowed ? INSTANCE.nativeMergeCalls(handle, firstId, secondId) : -2;
    }

    public static int muteCall(String call, boolean mute) {
        long handle = nativeHandle;
        if (handle == 0L) {
            return -1;
        }
        return INSTANCE.nativeMuteCall(handle, call, mute);
    }

    /**
     * Queues job 22 (dispatchDeferred) behind any start job already queued on the single worker.
     */
    public static void startupExecuted(Completion callback) {
        executor.execute(new DispatchTask2(22, callback));
    }

    /**
     * Failures are returned inside the BoxedResult through the callback and are not thrown.
     */
    public static void setActiveAccount(long profileId, Completion callback) {
        // The Failure is wrapped in the BoxedResult, so the callback sees success or the error
        // without any exception reaching the caller.
        Object applied;
        try {
            if (nativeHandle == 0L || INSTANCE.nativeSetActiveSipAccount(nativeHandle, profileId) != 0) {
                throw new IllegalStateException("Unable to select the dial-out account. Check that it is enabled.");
            }
            applied = Unit.INSTANCE;
        } catch (Throwable throwable) {
            applied = new Failure(throwable);
        }
        callback.complete(new BoxedResult(applied));
    }

    public static int recordCall(String call, boolean started) {
        long handle = nativeHandle;
        if (handle == 0L) {
            return -1;
        }
        // Only starting a recording needs the unlocked edition; stopping one is passed through in
        // either edition.
        if (started && !FeatureFlags.isUnlocked()) {
            return -5;
        }
        return INSTANCE.nativeRecordCall(handle, call, started);
    }

    /**
     * Stopping for push is only tried with no calls active; on success the push call setup is
     * cleared with profile 0 and empty caller and token.
     */
    public static void stopForPush(Completion callback) {
        long handle = nativeHandle;
        if (handle != 0L && INSTANCE.callsSnapshot().isEmpty()) {
            boolean stopped = INSTANCE.nativeStopForPush(handle) == 0;
            if (stopped) {
                INSTANCE.nativeConfigurePushCall(handle, 0, "", "");
                pushRelayActive = false;
            }
            // The callback gets true only when the native stop returned 0, and false for a missing
            // engine or active calls.
            callback.complete(stopped);
            return;
        }
        callback.complete(Boolean.FALSE);
    }

    /**
     * Runs applyPortalSettings on the executor, so it is ordered with the other queued engine
     * jobs.
     */
    public static void submitPortalSettings(Completion callback, String contextJson, String accountsJson,
            Set previousPusheableIds, Set confirmedRelayChanges) {
        Runnable runnable = () -> applyPortalSettings(
                callback, contextJson, accountsJson, previousPusheableIds, confirmedRelayChanges);
        executor.execute(runnable);
    }

    /**
     * Does nothing during a reset or without an engine; without a push relay it just asks the
     * engine to resume directly.
     */
    public static void resumeDirect() {
        if (resetInProgress) {
            return;
        }
        long handle = nativeHandle;
        if (handle == 0L) {
            return;
        }
        if (!pushRelayActive) {
            INSTANCE.nativeResumeDirect(handle);
            return;
        }
        // With a relay active, the relay is retired only after a successful direct resume, with no
        // calls and DozeChecker not busy.
        int rc = INSTANCE.nativeResumeDirect(handle);
        Log.i("NorveLix",
                "Direct PBX handoff requested status=" + rc + "; relay dialogs retained");
        if (rc == 0 && INSTANCE.callsSnapshot().isEmpty()) {
            if (!DozeChecker.isBusy() && INSTANCE.nativeRetirePushCall(handle) == 0) {
                // pushRelayActive stays true when the retire call fails, so a later resumeDirect
                // tries again.
                pushRelayActive = false;
            }
        }
    }

    /**
     * Missing fields read as empty strings and a missing sipPort as 0; applyPortalSettings
     * compares these lists to spot relay endpoint changes.
     */
    public static final ArrayList relayCandidates(JSONObject account) {
        String domain = account.optString("domain");
        String proxy = account.optString("proxy");
        String transport = account.optString("transport");
        return ByoPushManager.buildRelayCandidates(account.optInt("sipPort"), domain, proxy, transport);
    }

    /**
     * Pauses only when the engine's current provisioning context equals the given context string
     * exactly; any mismatch or non-zero pause status is reported through Preconditions.
     */
    public static void pauseProvisioning(String context) {
        if (isProvisioningActive()
                && Objects.equals(INSTANCE.nativeProvisioningContext(nativeHandle), context)
                && INSTANCE.nativePauseForProvisioning(nativeHandle) == 0) {
            return;
        }
        Preconditions.illegalState("The current settings could not be paused safely.");
    }

    /**
     * Same test as isProvisioningReady, but DozeChecker is checked first, so no call snapshot is
     * read while it is busy.
     */
    public static final boolean isProvisioningActive() {
        return nativeHandle != 0L && NorveLixCallService.inCall
                && !DozeChecker.isBusy() && INSTANCE.callsSnapshot().isEmpty();
    }

    /**
     * The engine is only asked to refresh when provisioning is active; CallSettingsStore reloads
     * only after a 0 status.
     */
    public static boolean refreshProvisioning(
            String contextJson,
            String accountsJson) {
        boolean refreshed = isProvisioningActive()
                && INSTANCE.nativeRefreshProvisioning(
                        nativeHandle,
                        contextJson,
                        accountsJson) == 0;
        if (refreshed) {
            CallSettingsStore.INSTANCE.reload();
        }
        return refreshed;
    }

    /**
     * Parking is skipped while any call is in the snapshot.
     */
    public static void park() {
        if (nativeHandle != 0L && INSTANCE.callsSnapshot().isEmpty()) {
            INSTANCE.nativePark(nativeHandle);
        }
    }

    /**
     * Succeeds silently when ready and the pause returns 0; otherwise it reports the failure
     * through Preconditions.
     */
    public static void pauseAccount() {
        if (isProvisioningReady() && INSTANCE.nativePauseForProvisioning(nativeHandle) == 0) {
            return;
        }
        Preconditions.illegalState("The account could not be paused safely.");
    }

    /**
     * The engine's status is discarded, and nothing happens without an engine.
     */
    public static void rejectCall(String call) {
        long handle = nativeHandle;
        if (handle == 0L) {
            return;
        }
        INSTANCE.nativeRejectCall(handle, call);
    }

    /**
     * The parameters are passed to the native method in the reverse order, legacy path first.
     */
    public static boolean migrate(String accountsPath, String legacyPath) {
        int status = INSTANCE.nativeMigrate(legacyPath, accountsPath);
        return status == 2 || status == 3;
    }

    public static void refreshAccountSnapshotExecuted(Completion callback) {
        executor.execute(new DispatchTask2(20, callback));
    }

    /** Creates the database directory, migrates legacy data and starts the native engine. */
    public static void initialize(File noBackupDir) {
        // An existing directory is reused; only a failed creation stops start-up.
        File databaseDirectory = new File(noBackupDir, "norvelix");
        if (!databaseDirectory.exists() && !databaseDirectory.mkdirs()) {
            Log.e("NorveLix", "could not create the Flutter database directory");
            return;
        }
        String absolutePath = new File(databaseDirectory, "norvelix-v2.sqlite3").getAbsolutePath();
        // databasePath is set before migration, so it holds the path even when the steps below
        // stop early without an engine.
        databasePath = absolutePath;
        try {
            // A false result from the probe leaves the legacy data in place and stops start-up
            // with no engine.
            if (!SqliteLocator.probeSqliteDb(noBackupDir, new ErrorHandler(11, absolutePath), new PhoneContactLookupTask(absolutePath, 2))) {
                Log.e("NorveLix", "Avalonia database migration failed; source preserved");
                return;
            }
        } catch (Exception failure) {
            Log.e("NorveLix", "Legacy Android database import failed; source preserved (" + failure.getClass().getSimpleName() + ")");
            // Log at most the first six stack frames.
            StackTraceElement[] frames = failure.getStackTrace();
            int limit = Math.min(frames.length, 6);
            for (int index = 0; index < limit; ++index) {
                Log.e("NorveLix", "Migration location: " + frames[index]);
            }
            // For InvalidClassException the exception message is logged as well as the type.
            if (failure instanceof InvalidClassException) {
                Log.e("NorveLix", "Legacy serialization compatibility: "
                        + ((InvalidClassException) failure).getMessage());
            }
            return;
        }
        long createdHandle = INSTANCE.nativeCreate(absolutePath);
        if (createdHandle == 0L) {
            Log.e("NorveLix", "engine create failed");
            return;
        }
        try {
            // Applies the package policy to the new database before the settings store reads it; a
            // failure here destroys the handle so it is not leaked.
            checkStandaloneDatabase(absolutePath);
            Context context = appContext;
            if (context == null) {
                throw new IllegalStateException("Required value was null.");
            }
            CallSettingsStore.INSTANCE.init(context, absolutePath);
        } catch (Exception failure) {
            INSTANCE.nativeDestroy(createdHandle);
            Log.e("NorveLix",
                    "Unable to load standalone communication policy ("
                            + failure.getClass().getSimpleName() + ")");
            return;
        }
        // Push queue draining, push flushing, pending flag refresh and attention polling start
        // only after the handle is visible.
        nativeHandle = createdHandle;
        Context drainContext = appContext;
        if (drainContext != null) {
            PushMessageHandler.INSTANCE.drainQueued(drainContext);
        }
        Context pushContext = appContext;
        if (pushContext != null) {
            ByoPushManager.flushNow(pushContext);
            // During a call a foreground handoff is requested; otherwise an attention sync task
            // runs on the push manager's scheduler.
            if (NorveLixCallService.inCall) {
                ByoPushManager.requestForegroundHandoff(4, pushContext, "engine-ready");
            } else {
                ByoPushManager.scheduler.execute(new AttentionSyncTask(pushContext, 6));
            }
        }
        Context policyContext = appContext;
        if (policyContext != null) {
            PendingFlag.refresh(policyContext);
        }
        Context attentionContext = appContext;
        if (attentionContext != null) {
            AttentionNotifier.startPolling(attentionContext);
        }
    }

    /**
     * Resume and wake are both sent, and their statuses are ignored; a pending reset or a missing
     * engine skips both.
     */
    public static void resume() {
        if (!isResetPending() && nativeHandle != 0L) {
            INSTANCE.nativeResume(nativeHandle);
            INSTANCE.nativeWake(nativeHandle);
        }
    }

    /**
     * Runs on the calling thread; savePhoneBookIdentityAsync queues an equivalent task on the
     * executor.
     */
    public static void savePhoneBookIdentity(Completion callback, String apiUrl, String userId, String username) {
        callback.complete(nativeHandle != 0L
                && INSTANCE.nativeSavePhoneBookIdentity(nativeHandle, apiUrl, userId, username) == 0);
    }

    public static void dispatchPoll() {
        executor.execute(new Task(17));
    }

    /**
     * Synchronous save that throws on failure; saveSipAccountAsync wraps the same work for the
     * executor.
     */
    public static long saveSipAccount(long profileId, String accountName, String username, String password,
            String domain, String transport, int sipPort, int mode) {
        try {
            // Only new accounts (profileId 0 or below) in the locked edition are limited. Without
            // metadata the JSON is "{}", the accounts array is missing, and the save is refused as
            // well.
            if (profileId <= 0L && !FeatureFlags.isUnlocked()) {
                String snapshot = INSTANCE.uiSnapshotJson(false);
                JSONArray existing = new JSONObject(snapshot == null ? "{}" : snapshot).optJSONArray("accounts");
                if (existing == null || existing.length() != 0) {
                    Preconditions.illegalState("The free edition supports one SIP account. Unlock Push and Business in Settings for more accounts.");
                    return 0L;
                }
            }
            long accountId = INSTANCE.nativeSaveSipAccount(nativeHandle, profileId, accountName,
                    username, password, domain, transport, sipPort, mode);
            // The engine's own error text is used when it has one; otherwise a generic message.
            if (accountId <= 0L) {
                String error = INSTANCE.nativeAccountError(nativeHandle);
                throw new IllegalStateException((StringsKt.isBlank(error)
                        ? "The SIP account could not be saved." : error).toString());
            }
            return accountId;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Opens the imported file with a throwaway engine and destroys it at once; nativeHandle is not
     * changed.
     */
    public static void verifyImportedDatabase(String path) {
        long createdHandle = INSTANCE.nativeCreate(path);
        if (createdHandle != 0L) {
            INSTANCE.nativeDestroy(createdHandle);
            return;
        }
        Preconditions.illegalState("Unable to initialize the imported database.");
    }

    /**
     * Throws IllegalStateException with the engine's error text when the engine returns a non-zero
     * status.
     */
    public static void setSipAccountEnabled(long profileId, boolean online) {
        if (INSTANCE.nativeSetSipAccountEnabled(nativeHandle, profileId, online ? 1 : 0) != 0) {
            String error = INSTANCE.nativeAccountError(nativeHandle);
            throw new IllegalStateException((StringsKt.isBlank(error)
                    ? "The SIP account could not be updated." : error).toString());
        }
    }

    /**
     * Runs only when provisioning is active and the engine still holds exactly contextJson;
     * otherwise the callback gets false and nothing changes.
     */
    public static void applyPortalSettings(
            Completion callback,
            String contextJson,
            String accountsJson,
            Set previousPusheableIds,
            Set confirmedRelayChanges) {
        if (isProvisioningActive()
                && Objects.equals(
                        INSTANCE.nativeProvisioningContext(nativeHandle),
                        contextJson)) {
            Set<Long> relayChanges = new LinkedHashSet<>();
            Object applied;
            try {
                Context context = appContext;
                if (context == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                JSONArray previousAccounts =
                        new JSONObject(contextJson).optJSONArray("accounts");
                int previousCount = previousAccounts != null ? previousAccounts.length() : 0;
                List<Long> previousPusheable = new ArrayList<>();
                // Pusheable accounts are those whose pushMode is MultipleRegistrations in the
                // previous context.
                for (int index = 0; index < previousCount; index++) {
                    JSONObject account = previousAccounts.optJSONObject(index);
                    if (account != null
                            && Objects.equals(account.optString("pushMode"), "MultipleRegistrations")) {
                        previousPusheable.add(account.optLong("profileId"));
                    }
                }
                // Every id the caller expected to be pusheable must still be pusheable. For
                // example previous profile 7 in MultipleRegistrations accepts {7} but rejects {8}.
                if (!CollectionsKt.toSet(previousPusheable).containsAll(previousPusheableIds)) {
                    throw new IllegalStateException("The previous push identity changed.");
                }
                JSONArray candidateAccounts = new JSONArray(accountsJson);
                int candidateCount = candidateAccounts.length();
                for (int index = 0;
                     index < candidateCount;
                     ++index) {
                    // getJSONObject, getString and getLong throw when a field is missing, so one
                    // bad candidate aborts the whole apply.
                    JSONObject account = candidateAccounts.getJSONObject(index);
                    CallSettingsStore.parseCallSettings(account.getString("policy"));
                    long profileId = account.getLong("profileId");
                    JSONObject previousAccount = null;
                    for (int previousIndex = 0; previousIndex < previousCount; previousIndex++) {
                        JSONObject previous = previousAccounts.optJSONObject(previousIndex);
                        if (previous != null && previous.optLong("profileId") == profileId) {
                            previousAccount = previous;
                            break;
                        }
                    }
                    // Accounts new in this request have no previous entry and are never counted as
                    // relay changes.
                    if (previousAccount != null
                            && !relayCandidates(previousAccount).equals(relayCandidates(account))) {
                        relayChanges.add(profileId);
                    }
                }
                // Every relay change the caller confirmed must still be present; extra unconfirmed
                // changes are allowed.
                if (!relayChanges.containsAll(confirmedRelayChanges)) {
                    throw new IllegalStateException(
                            "The endpoint change no longer matches current settings.");
                }
                applied = (Boolean) ByoPushManager.syncRegistrations(
                        context, null, false,
                        previousPusheableIds, relayChanges,
                        null, null, 0,
                        new PhoneContactLookupTask(contextJson),
                        new PortalPolicyCommit(contextJson, accountsJson), 462);
            } catch (Throwable failure) {
                applied = new Failure(failure);
            }
            // Any failure, including a thrown validation error, is logged and turned into false,
            // so the callback gets a result instead of an exception.
            if (BoxedResult.exceptionOrNull(applied) != null) {
                Log.w("NorveLix", "Portal settings deferred; previous registration handoff is incomplete");
                applied = Boolean.FALSE;
            }
            Boolean result = (Boolean) applied;
            boolean success = result;
            // Relay changes are passed on only after a successful sync; a deferred apply passes an
            // empty set.
            INSTANCE.applyAccountState(!success
                    ? Collections.EMPTY_SET
                    : relayChanges);
            Log.i("NorveLix", success
                    ? "New portal project settings applied"
                    : "Portal settings deferred; retrying");
            callback.complete(result);
            return;
        }
        callback.complete(Boolean.FALSE);
    }

    public static void savePhoneBookIdentityAsync(Completion callback, String apiUrl, String userId, String username) {
        PhoneBookIdentityTask task = new PhoneBookIdentityTask(callback, apiUrl, userId, username, 2);
        executor.execute(task);
    }

    /**
     * The engine reload and pending flag refresh only happen when checkStandaloneDatabase reports
     * a change; errors are logged, not thrown.
     */
    public static void refreshStandalonePolicy() {
        String path = databasePath;
        if (path == null) return;
        long handle = nativeHandle;
        if (handle == 0L || resetInProgress) return;
        try {
            if (checkStandaloneDatabase(path)) {
                INSTANCE.nativeCommunicationCommand(
                        handle, "{\"op\":\"reload\"}", true);
                Context context = appContext;
                if (context != null) {
                    PendingFlag.refresh(context);
                }
            }
        } catch (Exception failure) {
            Log.e("NorveLix", "Unable to refresh standalone communication policy ("
                    + failure.getClass().getSimpleName() + ")");
        }
    }

    public static void communicationCommand(String json, Completion callback) {
        try {
            long handle = nativeHandle;
            boolean ready = handle != 0 && !resetInProgress;
            // During start-up or a reset the callback gets a JSON error reply and the engine is
            // not called.
            String reply = ready ? INSTANCE.nativeCommunicationCommand(handle, json, true) : "{\"error\":\"The app is still starting.\"}";
            callback.complete(reply);
            // The reply has already been delivered when this check runs, so invalid JSON in the command
            // throws after the callback completed. Only "save" or "delete" replies without an
            // "error" key schedule the handoff.
            if (SetsKt.setOf(new String[]{"save", "delete"}).contains(new JSONObject(json).optString("op"))
                    && reply != null && !new JSONObject(reply).has("error")) {
                Context context = appContext;
                if (context != null) {
                    ResultPoster.scheduleHandoff(context);
                }
            }
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * pushRelayActive is cleared only when the native reset returns 0; a failure is reported
     * through Preconditions.
     */
    public static void resetApp() {
        if (INSTANCE.nativeResetApp(nativeHandle) == 0) {
            pushRelayActive = false;
            return;
        }
        Preconditions.illegalState("Unable to clear account storage.");
    }

    public static void configurePushRelay(Context context, int profileId, String callerId, String token) {
        // Configuration happens only for a hosted status of ENABLED, a positive profile, non-blank
        // caller and token, a live engine and no active calls.
        if (isResetPending()) return;
        if (ByoPushManager.getHostedStatus(context, profileId) != HostedStatus.ENABLED) return;
        long handle = nativeHandle;
        if (handle == 0L || profileId <= 0 || StringsKt.isBlank(callerId) || StringsKt.isBlank(token)
                || !INSTANCE.callsSnapshot().isEmpty()) {
            return;
        }
        // SIP is parked before the push call is set up; a rejected setup is logged and leaves
        // pushRelayActive unchanged.
        INSTANCE.nativePark(handle);
        if (INSTANCE.nativeConfigurePushCall(handle, profileId, callerId, token) != 0) {
            Log.e("NorveLix", "Push relay call configuration rejected");
            return;
        }
        pushRelayActive = true;
        int resumeStatus = INSTANCE.nativeResume(handle);
        // Wake is only sent after a successful resume, so the logged status is the wake result or
        // the failed resume code.
        Log.i("NorveLix", "Push relay connection requested status=" + (resumeStatus == 0 ? INSTANCE.nativeWake(handle) : resumeStatus));
    }

    public static int sendDtmf(String call, char digit) {
        // '0' to '9' map to 0 to 9, '*' to 10 and '#' to 11; anything else is -2. For example '7'
        // gives 7, and 'A' gives -2 even with no engine.
        int code = digit >= '0' && digit < ':' ? digit - '0'
                : digit == '*' ? 10 : digit == '#' ? 11 : -2;
        return code < 0 ? code : nativeHandle == 0L ? -1 : INSTANCE.nativeSendDtmf(nativeHandle, call, code);
    }

    /**
     * Checks every submitted setting against the field list from loadStandaloneSettings, then
     * writes the whole batch to the SIPAccounts row in one transaction and tells the engine; the
     * first invalid value is reported and nothing is written.
     */
    public static void updateSipSettings(long sipProfileId, Map settings) {
        try {
            Context context = appContext;
            if (context == null) { Preconditions.illegalState("Required value was null."); return; }
            String path = databasePath;
            if (path == null) { Preconditions.illegalState("Required value was null."); return; }
            List<JSONObject> fields = SipAccountDatabase.loadStandaloneSettings(context);
            nextKey:
            for (String key : (Set<String>) settings.keySet()) {
                for (JSONObject field : fields) {
                    if (Objects.equals(field.getString("key"), key)) {
                        continue nextKey;
                    }
                }
                Preconditions.reject("Unknown SIP setting.");
                return;
            }
            // The current values are needed for the premium check below and to keep EnableSipIM
            // when it is not submitted.
            LinkedHashMap current = SipAccountDatabase.loadAccountSettings(sipProfileId, context, path);
            ContentValues values = new ContentValues();
            // Domain is always rewritten, using the server address worked out from the path,
            // profile and submitted settings.
            values.put("Domain", SipAccountDatabase.getSipServerAddress(path, sipProfileId, settings));
            for (JSONObject field : fields) {
                String key = field.getString("key");
                if (!settings.containsKey(key)) continue;
                Object spec = settings.get(key);
                String type = field.getString("type");
                if (Objects.equals(type, "bool")) {
                    if (!(spec instanceof Boolean)) { Preconditions.reject("Failed requirement."); return; }
                    values.put(key, ((Boolean) spec).booleanValue() ? 1 : 0);
                } else if (Objects.equals(type, "int")) {
                    if (!(spec instanceof Number)) { Preconditions.reject("Failed requirement."); return; }
                    Number number = (Number) spec;
                    // Only whole numbers pass: 5.5 fails because its double value differs from its
                    // int value 5, while 5.0 passes.
                    if (number.doubleValue() != number.intValue()) { Preconditions.reject("Failed requirement."); return; }
                    int min = field.getInt("min");
                    int max = field.getInt("max");
                    int i = number.intValue();
                    // min and max are inclusive. With min 1 and max 10, a value of 0 gives
                    // "Invalid <key>.".
                    if (min > i || i > max) { Preconditions.reject("Invalid " + key + "."); return; }
                    values.put(key, number.intValue());
                } else {
                    // Text values must be strings of at most 1024 characters.
                    if (!(spec instanceof String) || ((String) spec).length() > 1024) { Preconditions.reject("Failed requirement."); return; }
                    String value = (String) spec;
                    // Reject line breaks and NUL characters in stored text settings.
                    if (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\0') >= 0) {
                        Preconditions.reject("Failed requirement."); return;
                    }
                    // A field with an options list only accepts one of those exact strings.
                    if (field.has("options")) {
                        boolean allowed = false;
                        JSONArray options = field.getJSONArray("options");
                        for (int i = 0; i < options.length(); i++) {
                            if (Objects.equals(options.getString(i), spec)) { allowed = true; break; }
                        }
                        if (!allowed) { Preconditions.reject("Invalid " + key + "."); return; }
                    }
                    // Keys containing Audio accept the listed audio codecs; other codec keys
                    // accept only H264. Empty entries are dropped, so "Opus,,PCMU" gives [Opus,
                    // PCMU], while "Opus,Opus" fails the duplicate check.
                    if (key.endsWith("Codecs")) {
                        Set allowed = StringsKt.contains(key, "Audio", false)
                                ? SetsKt.setOf(new String[]{"Opus", "G722", "PCMU", "PCMA", "G729", "iLBC", "AMR", "AMR-WB"})
                                : Collections.singleton("H264");
                        List<String> codecs = new ArrayList<>();
                        for (Object codec : StringsKt.split(value, new char[]{','}, false, 0)) {
                            if (((String) codec).length() > 0) {
                                codecs.add((String) codec);
                            }
                        }
                        for (String codec : codecs) {
                            if (!allowed.contains(codec)) { Preconditions.reject("Invalid codec list."); return; }
                        }
                        if (CollectionsKt.toList(new LinkedHashSet<>(codecs)).size() != codecs.size()) { Preconditions.reject("Invalid codec list."); return; }
                        if (StringsKt.contains(key, "Audio", false) && codecs.isEmpty()) { Preconditions.reject("Enable at least one audio codec."); return; }
                    }
                    // Server fields are parsed as a sip URI host with an optional port; user info,
                    // a path, a query, a fragment or a port outside 1 to 65535 is rejected, and an
                    // empty value skips the check.
                    if (SetsKt.setOf(new String[]{"Proxy", "OutboundDomain", "StunServer", "StaticIP"}).contains(key) && value.length() > 0) {
                        URI uri = new URI("sip://" + value);
                        String host = uri.getHost();
                        if (host == null || StringsKt.isBlank(host) || uri.getRawUserInfo() != null
                                || (uri.getRawPath() != null && uri.getRawPath().length() != 0)
                                || uri.getRawQuery() != null || uri.getRawFragment() != null
                                || (uri.getPort() != -1 && (1 > uri.getPort() || uri.getPort() >= 65536))) {
                            Preconditions.reject("Enter a valid server address with an optional port."); return;
                        }
                    }
                    values.put(key, value);
                }
                // In the locked edition a premium field may only be given its default or its
                // current value. The value was already added to values, but returning here skips
                // the write.
                if (field.optBoolean("premium") && !FeatureFlags.isUnlocked()
                        && !Intrinsics.areEqual(spec, field.get("default")) && !Intrinsics.areEqual(spec, current.get(key))) {
                    Preconditions.reject("Unlock Push and Business to change this setting.");
                    return;
                }
            }
            // Cross-field rules are checked against the submitted map only, so enabling the
            // outbound proxy needs OutboundDomain in the same update.
            if (Objects.equals(settings.get("OutboundEnabled"), Boolean.TRUE)
                    && StringsKt.isBlank(settings.get("OutboundDomain") instanceof String ? (String) settings.get("OutboundDomain") : "")) {
                Preconditions.reject("Enter an outbound proxy domain."); return;
            }
            if ((Objects.equals(settings.get("StunEnabled"), Boolean.TRUE) || Objects.equals(settings.get("Stun3GEnabled"), Boolean.TRUE))
                    && StringsKt.isBlank(settings.get("StunServer") instanceof String ? (String) settings.get("StunServer") : "")) {
                Preconditions.reject("Enter a STUN server."); return;
            }
            if (Objects.equals(settings.get("SipTraversal"), "Static") && StringsKt.isBlank(settings.get("StaticIP") instanceof String ? (String) settings.get("StaticIP") : "")) {
                Preconditions.reject("Enter a static address."); return;
            }
            // URISyntaxException or a database failure above is rethrown unchecked by the outer
            // catch.
            SQLiteDatabase database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            try {
                database.beginTransaction();
                try {
                    // Runs inside the transaction, so a failure here rolls back without writing.
                    SipAccountDatabase.checkStandaloneAccountEditable(database, sipProfileId, true);
                    // Makes sure the Config table has a row with Id 1.
                    database.execSQL("INSERT INTO Config(Id) SELECT 1 WHERE NOT EXISTS(SELECT 1 FROM Config)");
                    ColumnInfo columns = SipAccountDatabase.readColumnNames(database);
                    if (!columns.columns.containsKey("StandaloneSettings")) {
                        database.execSQL("ALTER TABLE SIPAccounts ADD COLUMN StandaloneSettings INTEGER NOT NULL DEFAULT 0");
                    }
                    // Marks the row as using standalone settings.
                    values.put("StandaloneSettings", 1);
                    // EnableSipIM is always written, using the stored value when it was not
                    // submitted.
                    if (!settings.containsKey("EnableSipIM"))
                        values.put("EnableSipIM", Objects.equals(current.get("EnableSipIM"), Boolean.TRUE) ? 1 : 0);
                    if (!columns.columns.containsKey("LocalVideoEnabled")) {
                        database.execSQL("ALTER TABLE SIPAccounts ADD COLUMN LocalVideoEnabled INTEGER");
                    }
                    if (settings.containsKey("EnableSipVideo")) {
                        values.put("LocalVideoEnabled", Objects.equals(settings.get("EnableSipVideo"), Boolean.TRUE) ? 1 : 0);
                    }
                    // Add columns for settings that the existing table does not have yet.
                    for (JSONObject field : fields) {
                        String key = field.getString("key");
                        if (!columns.columns.containsKey(key)) {
                            boolean integer = SetsKt.setOf(new String[]{"bool", "int"}).contains(field.getString("type"));
                            Object defaultValue = field.get("default");
                            String literal = defaultValue instanceof Boolean ? ((Boolean) defaultValue).booleanValue() ? "1" : "0" : integer ? defaultValue.toString()
                                    : "'" + defaultValue.toString().replace("'", "''") + "'";
                            database.execSQL("ALTER TABLE SIPAccounts ADD COLUMN \"" + key + "\" " + (integer ? "INTEGER" : "TEXT")
                                    + " NOT NULL DEFAULT " + literal);
                            // A newly added EnableSipIM column is filled from the EnableSipSMS
                            // column, with 0 where that is null.
                            if (Objects.equals(key, "EnableSipIM")) database.execSQL("UPDATE SIPAccounts SET EnableSipIM=coalesce(EnableSipSMS,0)");
                        }
                    }
                    // Only a disabled account with this id is updated; anything other than one
                    // changed row throws, and the transaction rolls back because it was never
                    // marked successful.
                    if (database.update("SIPAccounts", values, "Id=? AND AccountEnabled=0", new String[]{String.valueOf(sipProfileId)}) != 1)
                        throw new IllegalStateException("Check failed.");
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } catch (Throwable failure) {
                CloseableKt.closeFinally(database, failure);
                throw failure;
            }
            database.close();
            // The engine is told the video setting after the database closes; only a negative
            // status counts as failure.
            if (INSTANCE.nativeSipVideoEnabled(nativeHandle, sipProfileId,
                    Objects.equals(settings.get("EnableSipVideo"), Boolean.TRUE) ? 1 : 0) >= 0) {
                return;
            }
            Preconditions.illegalState("Unable to refresh account settings.");
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Queues setActiveAccount so that selecting the account is ordered with the other engine jobs.
     */
    public static void setActivePrivilegedExecuted(long id, Completion callback) {
        Runnable runnable = () -> setActiveAccount(id, callback);
        executor.execute(runnable);
    }

    /**
     * Completes with null when the engine does not exist.
     */
    public static void provisioningContext(Completion callback) {
        callback.complete(nativeHandle == 0L ? null : INSTANCE.nativeProvisioningContext(nativeHandle));
    }

    public static void remotePhoneBookContext(Completion callback) {
        callback.complete(nativeHandle == 0L ? null : INSTANCE.nativeRemotePhoneBookContext(nativeHandle));
    }

    public static int setContactGroups(long id, String groups) {
        long handle = nativeHandle;
        if (handle == 0L) {
            return -1;
        }
        return INSTANCE.nativeSetContactGroups(handle, id, groups);
    }

    /**
     * mode stays -1 in the locked edition. When unlocked, a null startVideo gives 0, true gives 1
     * and false keeps -1.
     */
    public static int answerCall(String call, Boolean startVideo) {
        long handle = nativeHandle;
        int mode = -1;
        if (handle == 0L) {
            return -1;
        }
        NorveLixCallService service = NorveLixCallService.instance;
        if (service != null) {
            CallIdTracker state = service.autoAnswerState;
            if (state != null) {
                state.endedCallIds.add(call);
                if (Objects.equals(state.pendingCallId, call)) {
                    state.pendingCallId = null;
                }
            }
        }
        NorveLixAudio.INSTANCE.beginCallPreparation();
        if (FeatureFlags.isUnlocked()) {
            if (startVideo == null) {
                mode = 0;
            } else if (startVideo) {
                mode = 1;
            }
        }
        return INSTANCE.nativeAnswerCall(handle, call, mode);
    }

    public static int answerIncomingVideo(String call, boolean allowVideo) {
        long handle = nativeHandle;
        if (handle == 0L) {
            return -1;
        }
        // Video is passed as allowed only when both the caller asks for it and the edition is
        // unlocked.
        return INSTANCE.nativeAnswerIncomingVideo(handle, call, allowVideo && FeatureFlags.isUnlocked());
    }

    public final int setSipVideoEnabled(int flags, long sipProfileId) {
        long handle = nativeHandle;
        if (handle == 0L) {
            return -1;
        }
        return nativeSipVideoEnabled(handle, sipProfileId, flags);
    }

    /**
     * Synchronized so that two start calls cannot both see contextInitialized as false and queue
     * two start jobs.
     */
    public final synchronized void start(Context context) {
        FeatureFlags.context = context.getApplicationContext();
        NorveLixAudio.INSTANCE.initialize(context);
        appContext = context.getApplicationContext();
        if (contextInitialized) {
            // Later starts only refresh the context and queue an attention sync; filesDir is set
            // once, on the first start.
            executor.execute(new AttentionSyncTask(context, 10));
            return;
        }
        contextInitialized = true;
        File directory = filesDir = context.getFilesDir();
        executor.execute(new DispatchTask2(21, directory));
    }

    /**
     * Returns the current calls as maps, or an empty list without an engine, when the engine
     * returns null, or when decoding fails.
     */
    public final List callsSnapshot() {
        long handle = nativeHandle;
        if (handle == 0L) {
            return Collections.EMPTY_LIST;
        }
        String json = nativeCallsSnapshot(handle);
        if (json == null) {
            return Collections.EMPTY_LIST;
        }
        Object decoded;
        try {
            CallSnapshotDecoder decoder = CallSnapshotDecoder.INSTANCE;
            Map entries;
            boolean needsDecoder;
            synchronized (decoder) {
                entries = CallSnapshotDecoder.entries;
                // The decoder is used while it has cached entries or pending work; otherwise the
                // plain parser handles the JSON.
                needsDecoder = !entries.isEmpty() || !CallSnapshotDecoder.pending.isEmpty();
            }
            if (needsDecoder) {
                boolean empty;
                synchronized (decoder) {
                    empty = entries.isEmpty();
                }
                // The full UI snapshot is fetched only when the decoder already has entries.
                decoded = CallSnapshotDecoder.decode(json, !empty ? uiSnapshotJson(true) : null);
            } else {
                decoded = CallResponseParser.parseCalls(json, null);
            }
        } catch (Throwable failure) {
            decoded = new Failure(failure);
        }
        Throwable failure = BoxedResult.exceptionOrNull(decoded);
        if (failure != null) {
            // Decode failures are logged and reported as no calls, so callers that gate on an
            // empty snapshot treat a decode error as idle.
            Log.e("NorveLix", "could not decode call snapshot", failure);
            decoded = Collections.EMPTY_LIST;
        }
        return (List) decoded;
    }

    public final boolean clearLog() {
        return nativeHandle != 0L && nativeClearLog(nativeHandle) == 0;
    }

    /** Returns the UI snapshot or metadata; messaging is reported disabled in the locked edition. */
    public final String uiSnapshotJson(boolean full) throws JSONException {
        long handle = nativeHandle;
        String snapshot;
        if (handle == 0L) {
            snapshot = null;
        } else if (full) {
            snapshot = nativeUiSnapshot(handle);
        } else {
            snapshot = nativeUiMetadata(handle);
        }
        // In the locked edition the snapshot is re-serialized with messagingEnabled false; invalid
        // snapshot JSON throws JSONException.
        return snapshot != null && !FeatureFlags.isUnlocked()
                ? new JSONObject(snapshot).put("messagingEnabled", false).toString() : snapshot;
    }

    /**
     * Returns -1 without an engine, otherwise the engine's delete status.
     */
    public final int deleteContact(long id) {
        long handle = nativeHandle;
        if (handle != 0L) {
            return nativeDeleteContact(handle, id);
        }
        return -1;
    }

    public final int deleteRecentCall(long id) {
        long handle = nativeHandle;
        if (handle != 0L) {
            return nativeDeleteRecentCall(handle, id);
        }
        return -1;
    }

    /**
     * Deletes the profile in the engine, then drops its cached policy only if the SIPAccounts row
     * is really gone.
     */
    public final void removeProfileExecuted(long profileId) {
        try {
            long handle = nativeHandle;
            if (handle == 0L) {
                return;
            }
            nativeDeleteSipAccount(handle, profileId);
            // Holding the store's lock keeps the cached map and revision consistent with readers
            // of CallSettingsStore.
            synchronized (CallSettingsStore.INSTANCE) {
                SQLiteDatabase database = CallSettingsStore.openDatabase();
                try {
                    Cursor cursor = database.rawQuery("SELECT Id FROM SIPAccounts WHERE Id=?",
                            new String[]{String.valueOf(profileId)});
                    try {
                        if (!cursor.moveToFirst()) {
                            // Drop the cached policy of the removed account.
                            LinkedHashMap copy = new LinkedHashMap<>(CallSettingsStore.accountSettings);
                            Map remaining = copy;
                            remaining.remove(Long.valueOf(profileId));
                            int size = remaining.size();
                            if (size == 0) {
                                remaining = Collections.EMPTY_MAP;
                            } else if (size == 1) {
                                Map.Entry entry = (Map.Entry) copy.entrySet().iterator().next();
                                remaining = Collections.singletonMap(entry.getKey(), entry.getValue());
                            }
                            CallSettingsStore.accountSettings = remaining;
                            // Bumping the revision lets holders of the old map see that it
                            // changed.
                            CallSettingsStore.revision += 1L;
                        }
                    } catch (Throwable cursorFailure) {
                        CloseableKt.closeFinally(cursor, cursorFailure);
                        throw cursorFailure;
                    }
                    cursor.close();
                } catch (Throwable databaseFailure) {
                    CloseableKt.closeFinally(database, databaseFailure);
                    throw databaseFailure;
                }
                database.close();
            }
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    public final boolean exportLog(String destination) {
        return nativeHandle != 0L && nativeExportLog(nativeHandle, destination) == 0;
    }

    public final String messageThread(long id) {
        long handle = nativeHandle;
        if (handle == 0L) {
            return null;
        }
        return nativeMessageThread(handle, id);
    }

    /**
     * The dropCalls flag is passed through; setNetworkPathStable sends false so calls stay up.
     */
    public final boolean networkChanged(boolean dropCalls) {
        return nativeHandle != 0L && nativeNetworkChanged(nativeHandle, dropCalls) == 0;
    }

    /**
     * Always returns the same five keys; without an engine it reports state 0, status 0,
     * "Preparing account" and no voicemail.
     */
    public final Map registrationStatus() {
        Integer zero = 0;
        long handle = nativeHandle;
        if (handle == 0L) {
            Pair[] values = new Pair[5];
            values[0] = new Pair("state", zero);
            values[1] = new Pair("statusCode", zero);
            values[2] = new Pair("detail", "Preparing account");
            values[3] = new Pair("voicemailWaiting", Boolean.FALSE);
            values[4] = new Pair("voicemailCount", zero);
            return MapsKt.mapOf(values);
        }
        Integer state = nativeRegistrationState(handle);
        Pair stateValue = new Pair("state", state);
        Integer statusCode = nativeRegistrationStatusCode(handle);
        Pair statusValue = new Pair("statusCode", statusCode);
        String detail = nativeRegistrationDetail(handle);
        Pair[] values = new Pair[5];
        values[0] = stateValue;
        values[1] = statusValue;
        // A null detail from the engine becomes an empty string.
        values[2] = new Pair("detail", detail == null ? "" : detail);
        Boolean waiting = nativeVoicemailWaiting(handle);
        values[3] = new Pair("voicemailWaiting", waiting);
        Integer count = nativeVoicemailCount(handle);
        values[4] = new Pair("voicemailCount", count);
        return MapsKt.mapOf(values);
    }

    /**
     * Counts a missing engine as pending.
     */
    public final boolean isRegistrationPending() {
        return nativeHandle == 0L
                || nativeRegistrationTransitionPending(nativeHandle) != 0;
    }

    /**
     * A second request while one runs fails through the callback and queues nothing.
     */
    public final synchronized void reset(Completion callback) {
        if (resetInProgress) {
            IllegalStateException failure = new IllegalStateException("Reset is already in progress.");
            callback.complete(new BoxedResult(new Failure(failure)));
            return;
        }
        // The flag is raised before the job is queued, so resume and commands are held off while
        // the job waits its turn.
        resetInProgress = true;
        executor.execute(new DispatchTask2(19, callback));
    }

    /**
     * Takes the set of relay-changed profile ids from applyPortalSettings and passes it to the
     * handoff request.
     */
    public final void applyAccountState(Set previousPusheableIds) {
        try {
            Context context = appContext;
            if (context != null) {
                SharedPreferences preferences = context.getSharedPreferences(
                        "norvelix_permissions", Context.MODE_PRIVATE);
                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    if (editor != null) {
                        // Any account change clears the persisted reset marker read by
                        // isResetPending.
                        SharedPreferences.Editor removed = editor.remove("was_reset");
                        if (removed != null) {
                            removed.apply();
                        }
                    }
                }
            }
            String snapshot = uiSnapshotJson(false);
            JSONArray accounts = new JSONObject(snapshot == null ? "{}" : snapshot).optJSONArray("accounts");
            // A missing accounts array skips the enabled check and goes to the handoff step.
            if (accounts != null) {
                boolean anyEnabled = false;
                int count = accounts.length();
                for (int index = 0; index < count; index++) {
                    JSONObject account = accounts.optJSONObject(index);
                    if (account != null && account.optBoolean("enabled", false)) {
                        anyEnabled = true;
                        break;
                    }
                }
                // With accounts present but none enabled, an online command is sent during a call
                // and no handoff is requested.
                if (!anyEnabled) {
                    if (NorveLixCallService.inCall && nativeHandle != 0L) {
                        nativeCommunicationCommand(nativeHandle, "{\"op\":\"online\",\"value\":true}", true);
                    }
                    return;
                }
            }
            // The handoff needs a call in progress flag, DozeChecker not busy and no calls in the
            // snapshot.
            if (NorveLixCallService.inCall && !DozeChecker.isBusy()
                    && callsSnapshot().isEmpty()) {
                Context handoffContext = appContext;
                if (handoffContext != null) {
                    ByoPushManager.requestHandoff(
                            handoffContext, "account-settings", previousPusheableIds);
                }
            }
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Returns null, not -1, when the engine does not exist.
     */
    public final Long saveContact(long id, String displayName, String value, String type) {
        long handle = nativeHandle;
        if (handle == 0L) {
            return null;
        }
        return nativeSaveContact(handle, id, displayName, value, type);
    }

    public final Long saveContactFull(String json) {
        long handle = nativeHandle;
        if (handle == 0L) {
            return null;
        }
        return nativeSaveContactFull(handle, json);
    }

    /**
     * Returns -1 without an engine, otherwise the id the engine gives back.
     */
    public final long saveGroup(long id, String name) {
        long handle = nativeHandle;
        if (handle == 0L) {
            return -1L;
        }
        return nativeSaveGroup(handle, id, name);
    }

    /**
     * Does nothing without an engine; nothing reports whether the preferences were saved.
     */
    public final void savePreferences(boolean autoAnswer,
                                      boolean autoAnswerSpeaker,
                                      String ringtoneUri,
                                      String muteRingerNumbers,
                                      String saveRecordingsUri,
                                      boolean defaultVideo,
                                      boolean showCallDuration,
                                      boolean shareSessionAddress) {
        long handle = nativeHandle;
        if (handle != 0L) {
            nativeSavePreferences(handle, autoAnswer, autoAnswerSpeaker, ringtoneUri,
                    muteRingerNumbers, saveRecordingsUri, defaultVideo, showCallDuration,
                    shareSessionAddress);
        }
    }

    /**
     * Mask 96 keeps domain, transport and port and forces disabling to false.
     */
    public final void saveSipAccountAsync(long profileId, String accountName, String username, String password,
            String domain, String transport, int sipPort, int mode, Completion callback) {
        submitTask(this, profileId, callback, domain, transport, sipPort, false,
                new SaveSipAccountWork(profileId, accountName, username, password, domain, transport, sipPort, mode), 96);
    }

    /**
     * The server address is worked out on the caller's thread before queuing, so a bad path or
     * address fails through the callback without queuing work.
     */
    public final void saveSipSettings(
            long profileId,
            Map settings,
            Completion callback) {
        Object address;
        try {
            String path = databasePath;
            if (path == null) {
                throw new IllegalStateException("Required value was null.");
            }
            address = SipAccountDatabase.getSipServerAddress(path, profileId, settings);
        } catch (Throwable failure) {
            address = new Failure(failure);
        }
        // A Failure with an exception completes the callback with it; the Preconditions branch
        // below only runs if the Failure carries none.
        if (address instanceof Failure) {
            Throwable failure = BoxedResult.exceptionOrNull(address);
            if (failure != null) {
                callback.complete(new BoxedResult(new Failure(failure)));
                return;
            }
            Preconditions.illegalState("Required value was null.");
            return;
        }
        Failures.throwIfFailed(address);
        String domain = (String) address;
        Object transport = settings.get("Transport");
        Object sipPort = settings.get("SipPort");
        // Transport and SipPort are taken from the submitted settings when they have the right
        // types, otherwise null and 0; mask 96 keeps them.
        submitTask(this, profileId, callback, domain,
                transport instanceof String ? (String) transport : null,
                sipPort instanceof Number ? ((Number) sipPort).intValue() : 0,
                false,
                new SaveSipSettingsWork(profileId, settings), 96);
    }

    /**
     * Returns whether the engine existed to receive the change, not an engine status.
     */
    public final boolean setCellularNetwork(boolean cellular) {
        long handle = nativeHandle;
        if (handle == 0L) return false;
        nativeSetCellularNetwork(handle, cellular);
        return true;
    }

    public final String accountRegistrationStatus() {
        if (nativeHandle == 0L) {
            return null;
        }
        return nativeAccountRegistrationStatus(nativeHandle);
    }

    /**
     * Mask 60 drops domain, transport and port but keeps disabling, which is true when the account
     * is being taken offline.
     */
    public final void setSipAccountEnabledAsync(long profileId, boolean online, Completion callback) {
        submitTask(this, profileId, callback, null, null, 0, !online,
                new SetAccountEnabledWork(profileId, online), 60);
    }

    public final void setVideoSending(int callIndex, boolean sending) {
        nativeSetVideoSending(callIndex, sending);
    }

    /**
     * Without an engine the log is reported as disabled with empty text.
     */
    public final Map logState() {
        long handle = nativeHandle;
        Boolean enabled = handle != 0L && nativeLoggingEnabled(handle);
        Pair enabledValue = new Pair("enabled", enabled);
        String text = "";
        if (handle != 0L) {
            String log = nativeLogText(handle);
            if (log != null) {
                text = log;
            }
        }
        return MapsKt.mapOf(enabledValue, new Pair("text", text));
    }

    /**
     * Additional accounts go through submitTask with mask 124, which nulls domain and transport,
     * zeroes the port and forces disabling to false; a first-time setup runs as a ProvisionTask.
     * Both run on the executor.
     */
    public final void provision(Completion callback, String policyJson, List accounts,
                                Map podium, boolean additional) {
        if (additional) {
            submitTask(this, 0L, callback, null, null, 0, false,
                    () -> provisionAccounts(additional, podium, accounts, policyJson), 124);
            return;
        }
        ProvisionTask task = new ProvisionTask(callback, policyJson, accounts, podium, additional);
        executor.execute(task);
    }

    /**
     * Synchronous variant of communicationCommand that sends the command without the password flag
     * and does not check resetInProgress; returns null without an engine.
     */
    public final String handleCommand(String json) {
        String blocked = checkCommandAllowed(json);
        if (blocked == null) {
            if (nativeHandle == 0L) {
                return null;
            }
            return nativeCommunicationCommand(nativeHandle, json, false);
        }
        return blocked;
    }

    /**
     * Job 20 (refreshAccountSnapshotExecuted): completes the callback with a BoxedResult of the
     * current account metadata snapshot (uiSnapshotJson(false)), or of the Failure reading it.
     */
    public static void dispatchPending(Completion callback) {
        Object snapshot;
        try {
            snapshot = INSTANCE.uiSnapshotJson(false);
        } catch (Throwable failure) {
            snapshot = new Failure(failure);
        }
        callback.complete(new BoxedResult(snapshot));
    }

    /**
     * Job 22 (startupExecuted): runs after the start job queued before it, and completes the
     * callback with a BoxedResult of Unit once the engine is up, or a Failure when it is not.
     */
    public static void dispatchDeferred(Completion callback) {
        Object started = isEngineReady() ? Unit.INSTANCE
                : new Failure(new IllegalStateException("Account storage is not ready."));
        callback.complete(new BoxedResult(started));
    }

    /** Whether the Android network path is settled (NetworkMonitor reports changes through SessionActionCallback 0). */
    public static volatile boolean networkPathStable = true;

    /**
     * A changed path parks SIP while no call is up; once the new path has settled the engine is
     * told of the network change (calls kept) and resumed. Returns true only when the state
     * changed.
     */
    public final synchronized boolean setNetworkPathStable(boolean stable) {
        // Repeating the current state does nothing and returns false.
        if (networkPathStable == stable) {
            return false;
        }
        networkPathStable = stable;
        if (stable) {
            // The network change is sent before resume, so the engine knows of the new path when
            // it comes back; resume itself still checks for a pending reset.
            networkChanged(false);
            resume();
        } else {
            park();
        }
        return true;
    }

    /**
     * T is inferred as RuntimeException at each call site and the cast is erased, so the original
     * exception, even a checked one, is thrown unchanged; the return type lets callers write throw
     * in front of the call.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
