package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import co.jalrizo.sessioncloud.NorveLixEngine;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BYO push relay manager. While the app is away, SIP profiles are left to the push relay
 * (https://<relayHost>/parse/functions/...), which wakes the device for calls; in the foreground
 * the engine registers directly again. The profiles and relay hosts come from the account
 * database (settings), the push token from Firebase. Relay registrations of disabled or removed
 * profiles are kept in the "disabled_account_push_cleanup" list until the relay confirms their
 * removal.
 */
public final class ByoPushManager {
    public static final ByoPushManager INSTANCE = new ByoPushManager();
    /** Serialises relay requests and handoffs (BackgroundTask kind 2 takes it too). */
    public static final ReentrantLock stateLock = new ReentrantLock();
    /** Single thread for push work, so handoffs and cleanups run one at a time off the caller. */
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set while push is configured (licensed, push profiles and a relay host), so the call
     * service may stop and leave incoming calls to the relay.
     */
    public static volatile boolean hasPendingPush;

    private ByoPushManager() {
    }

    /** The engine database: the engine's own path, or where the engine keeps it under filesDir. */
    private static File databaseFile(Context context) {
        String path = NorveLixEngine.databasePath;
        if (path != null) {
            return new File(path);
        }
        if (context == null) {
            context = NorveLixEngine.appContext;
        }
        return context == null ? null : new File(context.getFilesDir(), "norvelix/norvelix-v2.sqlite3");
    }

    public static HostedStatus getHostedStatus(Context context, long profileId) {
        File file = databaseFile(context);
        if (file == null || !file.isFile()) {
            return HostedStatus.UNAVAILABLE;
        }
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            String[] args = {String.valueOf(profileId)};
            try (Cursor hosted = database.rawQuery("SELECT count(*) FROM HostedProfiles WHERE Active=1 AND SipProfileId=?", args)) {
                if (hosted.moveToFirst() && hosted.getInt(0) > 0) {
                    return HostedStatus.HOSTED;
                }
            }
            try (Cursor account = database.rawQuery("SELECT AccountEnabled FROM SIPAccounts WHERE Id=? AND Config=0", args)) {
                if (!account.moveToFirst()) {
                    return HostedStatus.REMOVED;
                }
                return account.getInt(0) != 0 ? HostedStatus.ENABLED : HostedStatus.DISABLED;
            }
        } catch (RuntimeException e) {
            Log.w("NorveLixPush", "Account storage unavailable for push status (" + e.getClass().getSimpleName() + ")");
            return HostedStatus.UNAVAILABLE;
        }
    }

    /**
     * Reads the push configuration. With requireLicence (the default, defaults bit 0) an
     * unlicensed app gets an empty one, so nothing is handed to the relay without Push and
     * Business. Unreadable storage also gives an empty configuration.
     */
    public static SessionRequest loadPushConfig(ByoPushManager manager, boolean requireLicence, int defaults) {
        if ((defaults & 1) != 0) {
            requireLicence = true;
        }
        boolean licensed = FeatureFlags.isEnabled();
        ArrayList profiles = new ArrayList();
        List relayHosts = Collections.EMPTY_LIST;
        File file = databaseFile(null);
        if (file != null && file.isFile() && (licensed || !requireLicence)) {
            try (SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
                try (Cursor cursor = database.rawQuery("SELECT Id FROM SIPAccounts WHERE Config=0 AND AccountEnabled=1 AND Id NOT IN (SELECT SipProfileId FROM HostedProfiles WHERE Active=1 AND SipProfileId IS NOT NULL)", null)) {
                    while (cursor.moveToNext()) {
                        profiles.add(new ProfileEntry(cursor.getLong(0)));
                    }
                }
                JSONArray hosts = new JSONArray();
                try (Cursor cursor = database.rawQuery("SELECT * FROM Config LIMIT 1", null)) {
                    if (cursor.moveToFirst()) {
                        int privatePush = cursor.getColumnIndex("privatePush");
                        int pushserverIP = cursor.getColumnIndex("pushserverIP");
                        if (privatePush >= 0 && pushserverIP >= 0 && cursor.getInt(privatePush) == 1 && !cursor.isNull(pushserverIP)) {
                            hosts.put(cursor.getString(pushserverIP).trim());
                        }
                        int pushservers = cursor.getColumnIndex("pushservers");
                        if (pushservers >= 0 && !cursor.isNull(pushservers)) {
                            JSONArray listed = new JSONArray(cursor.getString(pushservers));
                            for (int i = 0; i < listed.length(); i++) {
                                hosts.put(listed.opt(i));
                            }
                        }
                    }
                }
                try (Cursor cursor = database.rawQuery("SELECT * FROM Preferences LIMIT 1", null)) {
                    int resolved = cursor.moveToFirst() ? cursor.getColumnIndex("resolvedpush") : -1;
                    if (resolved >= 0 && !cursor.isNull(resolved)) {
                        hosts.put(cursor.getString(resolved).trim());
                    }
                }
                // Host names are validated and made distinct; a list past the parser's limits
                // names no relay at all.
                relayHosts = DomainListParser.parseDomains(hosts.toString());
            } catch (Exception e) {
                Log.w("NorveLixPush", "Push configuration unavailable (" + e.getClass().getSimpleName() + ")");
                profiles.clear();
                relayHosts = Collections.EMPTY_LIST;
            }
        }
        hasPendingPush = licensed && !profiles.isEmpty() && !relayHosts.isEmpty();
        return new SessionRequest(profiles, relayHosts);
    }

    /**
     * The relay host to use: the one chosen before while the settings still name it, else the
     * first named one, which is then kept. Null when no relay is configured.
     */
    public static String selectRelayHost(Context context, SessionRequest config) {
        SharedPreferences preferences = context.getSharedPreferences("byo_push", Context.MODE_PRIVATE);
        if (config == null || config.relayHosts.isEmpty()) {
            preferences.edit().remove("relayHost").apply();
            return null;
        }
        String stored = preferences.getString("relayHost", null);
        if (stored != null && config.relayHosts.contains(stored)) {
            return stored;
        }
        String host = (String) config.relayHosts.get(0);
        preferences.edit().putString("relayHost", host).apply();
        return host;
    }

    /**
     * The Firebase token the relay pushes to: the one saved on the last token refresh, else asked
     * from Firebase (at most 10 s, so not on the main thread). Null when none can be had.
     */
    public static String getPushToken(Context context) {
        String token = PushTokenStore.getFcmToken(context);
        if (token != null && !StringsKt.isBlank(token)) {
            return token;
        }
        try {
            if (FirebaseApp.getApps(context).isEmpty() && FirebaseApp.initializeApp(context) == null) {
                return null;
            }
            token = Tasks.await(FirebaseMessaging.getInstance().getToken(), 10L, TimeUnit.SECONDS);
            if (token != null) {
                PushTokenStore.saveFcmToken(context, token);
            }
            return token;
        } catch (Exception e) {
            Log.w("NorveLixPush", "Push token unavailable (" + e.getClass().getSimpleName() + ")");
            return null;
        }
    }

    /**
     * POSTs body to the relay function and returns the HTTP status, or -1 when no relay host is
     * known. identifiers only name the profiles in the log.
     */
    public static int postRelayRequest(String host, String function, JSONObject body, List identifiers) {
        if (host == null || StringsKt.isBlank(host)) {
            Log.w("NorveLixPush", "Push relay " + function + " skipped: no relay host");
            return -1;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://" + host + "/parse/functions/" + function).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(15000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                Log.i("NorveLixPush", "Push relay " + function + " host=" + host + " profiles=" + identifiers + " status=" + status);
                return status;
            } finally {
                connection.disconnect();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Hands the registrations to the push relay: the engine stops for push when no call is up.
     * cb gets Boolean.TRUE once it stopped, FALSE otherwise.
     */
    public static void dispatchHandoff(Context context, String reason, Completion cb) {
        scheduler.execute(() -> {
            stateLock.lock();
            try {
                NorveLixEngine.stopForPush(stopped -> {
                    Log.i("NorveLixPush", "Push handoff reason=" + reason + " stopped=" + stopped);
                    cb.complete(stopped);
                });
            } catch (Exception e) {
                Log.w("NorveLixPush", "Push handoff reason=" + reason + " failed (" + e.getClass().getSimpleName() + ")");
                cb.complete(Boolean.FALSE);
            } finally {
                stateLock.unlock();
            }
        });
    }

    /**
     * Takes the registrations back from the relay (direct PBX registration). While the engine is
     * not ready yet, it is tried again each second, attempts times in all.
     */
    public static void requestForegroundHandoff(int attempts, Context context, String reason) {
        scheduler.execute(() -> {
            if (!NorveLixEngine.isEngineReady()) {
                if (attempts > 1) {
                    scheduler.schedule(() -> requestForegroundHandoff(attempts - 1, context, reason), 1L, TimeUnit.SECONDS);
                }
                return;
            }
            stateLock.lock();
            try {
                NorveLixEngine.resumeDirect();
                Log.i("NorveLixPush", "Foreground handoff reason=" + (reason != null ? reason : "foreground"));
            } finally {
                stateLock.unlock();
            }
        });
    }

    /** Re-reads the push configuration and retries the pending relay cleanups, now. */
    public static void flushNow(Context context) {
        scheduler.execute(() -> {
            stateLock.lock();
            try {
                loadPushConfig(INSTANCE, true, 1);
                processPendingCleanups(context);
            } catch (Exception e) {
                Log.w("NorveLixPush", "Push flush deferred (" + e.getClass().getSimpleName() + ")");
            } finally {
                stateLock.unlock();
            }
        });
    }

    /**
     * After a licence check. Without a licence every profile is removed from the relay
     * (BackgroundTask kind 2, UnregisterAllProfiles); with one the configuration is re-read.
     */
    public static void onLicenseChecked(Context context, boolean licensed) {
        scheduler.execute(() -> {
            try {
                SessionRequest config = loadPushConfig(INSTANCE, licensed, 0);
                if (!licensed) {
                    ArrayList ids = new ArrayList();
                    for (Object entry : config.profiles) {
                        ids.add(((ProfileEntry) entry).id);
                    }
                    if (!ids.isEmpty()) {
                        new BackgroundTask(context, config, ids, 2).run();
                    }
                }
            } catch (Exception e) {
                Log.w("NorveLixPush", "Push removal after licence check deferred (" + e.getClass().getSimpleName() + ")");
            }
        });
    }

    /**
     * After the account settings changed: profiles that were pushable before and are no longer
     * are queued for removal at the relay, the queue is worked off, and the registrations are
     * taken back to direct with the new settings.
     */
    public static void requestHandoff(Context context, String reason, Set previousPusheableIds) {
        scheduler.execute(() -> {
            stateLock.lock();
            try {
                SessionRequest config = loadPushConfig(INSTANCE, true, 1);
                Set current = new LinkedHashSet();
                for (Object entry : config.profiles) {
                    current.add(((ProfileEntry) entry).id);
                }
                String host = selectRelayHost(context, config);
                ChannelHandler cleanups = cleanups(context);
                ArrayList pending = cleanups.loadPendingCleanups();
                for (Object id : previousPusheableIds) {
                    long profileId = ((Number) id).longValue();
                    if (!current.contains(profileId)) {
                        PushRequest request = new PushRequest(profileId, host, getHostedStatus(context, profileId) == HostedStatus.REMOVED);
                        if (!pending.contains(request)) {
                            pending.add(request);
                        }
                    }
                }
                cleanups.savePendingCleanups(pending);
                processPendingCleanups(context);
            } catch (Exception e) {
                Log.w("NorveLixPush", "Push cleanup deferred (" + e.getClass().getSimpleName() + ")");
            } finally {
                stateLock.unlock();
            }
            requestForegroundHandoff(4, context, reason);
        });
    }

    /**
     * Portal settings change: the engine pauses (pause), the previous relay registrations of the
     * pushable and endpoint-changed profiles are removed, then the new settings are committed
     * (commit, whose Boolean is returned). relayHost, pushToken and identifiers default (null) to
     * the configured host, the saved token and those profiles; attempts (0 = once) bounds the
     * relay tries. defaults is the caller's Kotlin default-argument mask; the defaults are already
     * in the arguments. A removal the relay does not confirm throws, and nothing is committed.
     */
    public static Object syncRegistrations(Context context, String relayHost, boolean permanent, Set previousPusheableIds,
            Set relayChanges, String pushToken, List identifiers, int attempts, Function0 pause, Function0 commit,
            int defaults) {
        stateLock.lock();
        try {
            pause.invoke();
            List ids = identifiers;
            if (ids == null) {
                LinkedHashSet distinct = new LinkedHashSet();
                distinct.addAll(previousPusheableIds);
                distinct.addAll(relayChanges);
                ids = new ArrayList(distinct);
            }
            if (!ids.isEmpty()) {
                String host = relayHost != null ? relayHost : selectRelayHost(context, loadPushConfig(INSTANCE, true, 1));
                String token = pushToken != null ? pushToken : getPushToken(context);
                // Without a relay host or a token the device was never registered at the relay.
                if (host != null && token != null) {
                    JSONObject body = new JSONObject().put("identifiers", new JSONArray(ids)).put("deviceToken", token)
                            .put("nonVoIPdeviceToken", "").put("permanent", permanent);
                    int status = -1;
                    for (int attempt = 0; attempt < Math.max(1, attempts) && status != 200; attempt++) {
                        status = postRelayRequest(host, "UnregisterProfilesConfirmed", body, ids);
                    }
                    if (status != 200) {
                        throw new IllegalStateException("The previous push registration could not be removed.");
                    }
                }
            }
            return commit.invoke();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * App reset: handler (PushTaskHandler operation 2) gets the task that removes every push
     * profile from the relay, and runs it before the storage is cleared. The configuration is
     * read again afterwards.
     */
    public static void reloadConfig(Context context, Function handler) {
        stateLock.lock();
        try {
            String host = selectRelayHost(context, loadPushConfig(INSTANCE, true, 1));
            handler.apply(new RegistrationTask(INSTANCE, context, host));
            loadPushConfig(INSTANCE, true, 1);
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * The relay candidates of one SIP account, compared before and after a settings change: the
     * proxy and the domain as host:port;transport=t, port from sipPort or the transport's default.
     */
    public static ArrayList buildRelayCandidates(int sipPort, String domain, String proxy, String transport) {
        String protocol = transport == null || StringsKt.isBlank(transport) ? "udp" : transport.trim().toLowerCase(Locale.ROOT);
        int port = sipPort > 0 ? sipPort : protocol.equals("tls") ? 5061 : 5060;
        ArrayList candidates = new ArrayList();
        for (String name : new String[]{proxy, domain}) {
            if (name == null || StringsKt.isBlank(name)) {
                continue;
            }
            String host = StringsKt.removePrefix(StringsKt.removePrefix(name.trim().toLowerCase(Locale.ROOT), "sip:"), "sips:");
            int parameters = host.indexOf(';');
            if (parameters >= 0) {
                host = host.substring(0, parameters);
            }
            // A name that carries its own port (host:port or [v6]:port) keeps it.
            boolean hasPort = host.startsWith("[") ? host.contains("]:") : host.indexOf(':') >= 0;
            String candidate = (hasPort ? host : host + ":" + port) + ";transport=" + protocol;
            if (!candidates.contains(candidate)) {
                candidates.add(candidate);
            }
        }
        return candidates;
    }

    /** The pending relay removals ("disabled_account_push_cleanup") kept in the "byo_push" preferences. */
    private static ChannelHandler cleanups(Context context) {
        return new ChannelHandler(0, context.getSharedPreferences("byo_push", Context.MODE_PRIVATE));
    }

    /**
     * Works off the pending removals: an enabled or hosted profile needs none, a disabled or
     * removed one stays queued until the relay confirms (PushTaskHandler operations 0 and 1), and
     * one whose status is unavailable is kept for the next pass.
     */
    private static void processPendingCleanups(Context context) {
        cleanups(context).processPendingCleanups(new PushTaskHandler(context, 0), new PushTaskHandler(context, 1));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
