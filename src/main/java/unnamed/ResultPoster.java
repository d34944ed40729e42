/*
 * Hands XMPP accounts between the app's engine and a push relay over HTTPS. A request sends
 * pushHandoffLocal false to the engine and reads enabled profiles from the app database. Each
 * profile gets a stored record holding a random push key, a relay host and a rising revision, and
 * the relay is sent each profile's push state. In foreground mode, messages queued at the relay
 * are forwarded to the engine and acknowledged, and pushHandoffLocal true is sent at the end. A
 * shared counter lets each new request make older ones stop, and any failure reschedules the same
 * request after three seconds.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import co.jalrizo.sessioncloud.NorveLixCallService;
import co.jalrizo.sessioncloud.NorveLixEngine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResultPoster {
    /**
     * Handoff tasks submitted here run one at a time on a single thread, and retries queue behind
     * them.
     */
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Holds the newest request token. A handoff whose token no longer matches stops at its next
     * check, so only the latest request finishes.
     */
    public static final AtomicLong requestCounter = new AtomicLong();

    /**
     * Each call takes a fresh token, which makes any earlier handoff stop at its next check.
     * Background mode is the opposite of the inCall flag at the moment of the call.
     */
    public static void scheduleHandoff(final Context context) {
        final long requestToken = requestCounter.incrementAndGet();
        boolean includeBackgroundAccounts = !NorveLixCallService.inCall;
        scheduler.execute(new HandoffTask(context, requestToken, includeBackgroundAccounts, 0));
    }

    /**
     * Returns null when the database path is unset. Returns an empty list when an active hosted
     * profile exists, XMPP is off in Config, the feature flag is off or a reset is pending.
     * Otherwise it returns one JSON object per account that has both AccountEnabled and
     * PushEnabled set.
     */
    public static List loadActiveXmppProfiles() throws IOException, JSONException {
        String databasePath = NorveLixEngine.databasePath;
        if (databasePath == null) {
            Preconditions.logWarning("Account storage unavailable");
            return null;
        }

        // The database is opened read-only. The outer catch closes it on any throw, and the normal
        // path closes it just before returning.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
        try {
            Cursor cursor = database.rawQuery("SELECT count(*) FROM HostedProfiles WHERE Active=1", null);
            boolean hasActiveHostedProfile;
            try {
                // An empty result counts as having no active profile. On a throw, the finally
                // below closes the cursor and the error is rethrown.
                hasActiveHostedProfile = cursor.moveToFirst() && cursor.getInt(0) > 0;
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    CloseableKt.closeFinally(cursor, e);
                }
            }
            cursor.close();

            cursor = database.rawQuery("SELECT xmppEnabled FROM Config LIMIT 1", null);
            boolean xmppEnabled;
            try {
                // A missing Config row means XMPP counts as disabled.
                xmppEnabled = cursor.moveToFirst() && cursor.getInt(0) == 1;
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    CloseableKt.closeFinally(cursor, e);
                }
            }
            cursor.close();

            List result;
            if (hasActiveHostedProfile || !xmppEnabled || !FeatureFlags.isEnabled() || NorveLixEngine
                    .isResetPending()) {
                result = Collections.EMPTY_LIST;
            } else {
                ArrayList profiles = new ArrayList();
                result = profiles;
                cursor = database.rawQuery("SELECT Id,Jid,Domain,Server,Port,Password,UseTLS,VerifyCert FROM XmppProfiles WHERE AccountEnabled=1 AND PushEnabled=1", null);
                try {
                    while (cursor.moveToNext()) {
                        String rawJid = cursor.getString(1);
                        String jid = StringUtils.substringBefore(rawJid, '/');
                        String domain = cursor.getString(2);
                        if (domain == null) {
                            domain = "";
                        }

                        // Without a configured domain, use the part of the JID after '@'
                        if (StringsKt.isBlank(domain)) {
                            int atIndex = StringsKt.indexOf(jid, '@', 0, false);
                            if (atIndex == -1) {
                                domain = jid;
                            } else {
                                int domainStart = atIndex + 1;
                                domain = jid.substring(domainStart, jid.length());
                            }
                        }

                        JSONArray rooms = new JSONArray();
                        // Only rooms marked for rejoin and not left by the user are included,
                        // matched on the profile's Id column.
                        Cursor roomCursor = database.rawQuery("SELECT Jid FROM XmppRooms WHERE ProfileId=? AND Rejoin=1 AND LeftByUser=0", new String[]{String.valueOf(cursor.getInt(0))});
                        try {
                            while (roomCursor.moveToNext()) {
                                rooms.put(roomCursor.getString(0));
                            }
                        } catch (Throwable e) {
                            try {
                                throw e;
                            } finally {
                                CloseableKt.closeFinally(roomCursor, e);
                            }
                        }
                        roomCursor.close();

                        JSONObject profile = new JSONObject().put("profileId",
                                cursor.getInt(0)).put("jid", jid).put("domain", domain);
                        String server = cursor.getString(3);
                        if (server == null) {
                            server = "";
                        }

                        // The server falls back to the domain when none is configured
                        if (!StringsKt.isBlank(server)) {
                            // The domain has already been stored under "domain", so overwriting
                            // the variable changes only the server value.
                            domain = server;
                        }

                        JSONObject profileWithServer = profile.put("server", domain);
                        int port = cursor.getInt(4);
                        // A port of 0 or less counts as unset and becomes 5222, the standard XMPP
                        // client port.
                        Integer configuredPort = port > 0 ? port : null;
                        // JSONObject.put with a null value removes the name, so a null password
                        // leaves no password key. useTLS and verifyCert are true for any nonzero
                        // column value.
                        profiles.add(profileWithServer.put("port", configuredPort != null ? configuredPort : 5222)
                                .put("password", cursor.getString(5)).put("useTLS",
                                cursor.getInt(6) != 0).put("verifyCert",
                                cursor.getInt(7) != 0).put("rooms", rooms));
                    }
                } catch (Throwable e) {
                    try {
                        throw e;
                    } finally {
                        CloseableKt.closeFinally(cursor, e);
                    }
                }
                cursor.close();
            }

            database.close();
            return result;
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                CloseableKt.closeFinally(database, e);
            }
        }
    }

    /**
     * Returns at once if a newer request exists or the engine is not ready. In background mode it
     * first makes sure every loaded profile has a record. It then sends the relay a state for
     * every stored record.
     */
    public static void handoffAccounts(Context context, long requestToken, boolean background) {
        if (requestToken != requestCounter.get() || !NorveLixEngine.isEngineReady()) return;

        try {
            sendNativeXmppOperation(new JSONObject().put("op", "pushHandoffLocal")
                    .put("value", false));
            SharedPreferences sharedPreferences = context.getSharedPreferences("xmpp_account_handoff", Context.MODE_PRIVATE);
            List profiles = loadActiveXmppProfiles();

            String storedRecords = sharedPreferences.getString("records", "{}");

            // Records form one JSON object keyed by the profile id as a string. Each record holds
            // pushKey, host, profileId and revision, and a missing preference starts from an empty
            // object.
            JSONObject records = new JSONObject(storedRecords != null ? storedRecords : "{}");
            if (background) {
                for (JSONObject profile : (List<JSONObject>) profiles) {
                    String profileKey = String.valueOf(profile.getInt("profileId"));
                    // Records are created only in background mode and are never removed here. A
                    // record whose profile is no longer loaded is later sent with background
                    // false.
                    if (!records.has(profileKey)) {
                        JSONObject record = new JSONObject().put("pushKey",
                                UUID.randomUUID().toString());
                        // The relay host is chosen once, when the record is created, and kept from
                        // then on. A null host throws into the retry path.
                        String host = ByoPushManager.selectRelayHost(context, ByoPushManager.loadPushConfig(ByoPushManager.INSTANCE, true, 5));
                        if (host == null) {
                            throw new IllegalStateException("Required value was null.");
                        }
                        records.put(profileKey, record.put("host", host)
                                .put("profileId", profile.getInt("profileId"))
                                .put("revision", 0));
                    }
                }
            }

            Iterator<String> keys = records.keys();

            for (String profileKey : SequencesKt.toList(SequencesKt.asSequence(keys))) {
                JSONObject matchingProfile = null;
                // The token is checked again before each profile, so a newer request cuts this one
                // off partway through.
                if (requestToken != requestCounter.get()) return;

                JSONObject record = records.getJSONObject(profileKey);
                Iterator profileIterator = profiles.iterator();
                while (true) {
                    if (!profileIterator.hasNext()) break;

                    JSONObject profile = (JSONObject) profileIterator.next();
                    if (Objects.equals(String.valueOf(profile.getInt("profileId")),
                            profileKey)) {
                        matchingProfile = profile;
                        break;
                    }
                }

                // A profile is in background only in background mode and only while it is still
                // loaded. Otherwise the state carries just its profileId.
                boolean inBackground = background && matchingProfile != null;
                // The matching profile is copied through its text form, so the fields added below
                // do not change the loaded list.
                JSONObject state = inBackground ? new JSONObject(matchingProfile.toString()) : new JSONObject().put(
                        "profileId", Integer.parseInt(profileKey));
                // The revision must grow even if the clock goes back
                long revision = Math.max(record.optLong("revision") + 1, System.currentTimeMillis() * 10000L);
                record.put("revision", revision);
                // The new revision is committed synchronously before it is sent, so a later
                // failure never reuses it. A failed commit throws into the retry path.
                if (!sharedPreferences.edit().putString("records", records.toString())
                        .commit()) {
                    throw new IllegalStateException("Check failed.");
                }

                state.put("pushKey", record.getString("pushKey"))
                        .put("revision", revision)
                        .put("background", inBackground).put("platform", "android");

                if (inBackground) {
                    // Only background states carry the device push token, and a null token throws
                    // into the retry path.
                    String pushToken = ByoPushManager.getPushToken(context);
                    if (pushToken == null) {
                        throw new IllegalStateException("Required value was null.");
                    }
                    state.put("deviceToken", pushToken);
                }

                String host = record.getString("host");
                // A non-2xx relay status throws here, which sends the whole request to the retry
                // path with the same token.
                postParseFunction(host, "SetXmppPushState", state);
                if (!inBackground) {
                    // In foreground mode, messages the relay queued for this profile are drained
                    // into the engine.
                    pollInboxMessages(record);
                }

                Log.i("NorveLixPush", "XMPP account handoff profile=" + profileKey + " background=" + inBackground + " accepted");
            }

            // The closing pushHandoffLocal true is sent only in foreground mode and only if no
            // newer request has arrived.
            if (!background && requestToken == requestCounter.get()) {
                sendNativeXmppOperation(new JSONObject().put("op", "pushHandoffLocal")
                        .put("value", true));
            }
        } catch (Exception e) {
            Log.w("NorveLixPush", "XMPP handoff background=" + background + " failed (" + e.getClass().getSimpleName() + "); retrying");

            // The same token is retried after 3 s. If a newer request has taken the counter by
            // then, the retry returns at its first check.
            scheduler.schedule(new HandoffTask(context, requestToken, background, 1), 3L, TimeUnit.SECONDS);
        }
    }

    /**
     * Repeats fetch, forward and acknowledge until the relay returns an empty batch, or one with a
     * message the engine did not take. A failed ack throws before the next fetch.
     */
    public static void pollInboxMessages(JSONObject record) throws IOException, InterruptedException, JSONException {
        while (true) {
            // The same body object is reused for the acknowledgement, which adds the ids to it.
            JSONObject requestBody = new JSONObject().put("pushKey", record.getString("pushKey"));
            String host = record.getString("host");
            String responseBody = postParseFunction(host, "ReadXmppPushMessages", requestBody);
            int length = responseBody.length();

            // Skip leading whitespace to tell a bare array from a wrapped result
            CharSequence subSequence = "";
            // For example, a reply starting with spaces and then '[' is parsed as a bare array.
            // Any other reply is parsed as an object and its array is read from the result field.
            for (int index = 0; index < length; index++) {
                if (!CharsKt.isWhitespace(responseBody.charAt(index))) {
                    subSequence = responseBody.subSequence(index, responseBody.length());
                    break;
                }
            }

            String trimmed = subSequence.toString();
            boolean isArray = trimmed.startsWith("[");
            JSONArray messages = isArray ? new JSONArray(responseBody) : new JSONObject(responseBody).getJSONArray("result");
            int messageCount = messages.length();
            if (messageCount == 0) {
                return;
            }

            JSONArray ackIds = new JSONArray();
            int index = 0;
            while (index < messageCount) {
                int nextIndex = index + 1;
                JSONObject message = messages.getJSONObject(index);
                JSONObject operation = new JSONObject().put("op", "pushInboxMessage")
                        .put("profileId", record.getInt("profileId"))
                        .put("message", message);
                // Each message is forwarded before its id is acknowledged. One the engine did not
                // take stays queued at the relay.
                if (sendNativeXmppOperation(operation)) {
                    // A message without an id string throws a JSONException, which aborts the
                    // poll.
                    ackIds.put(message.getString("id"));
                }
                index = nextIndex;
            }

            String ackHost = record.getString("host");
            postParseFunction(ackHost, "AckXmppPushMessages", requestBody.put("ids", ackIds));
            // What stayed queued would come back in every batch; it waits for the next handoff.
            if (ackIds.length() < messageCount) return;
        }
    }

    /**
     * Blocks for up to 30 s. A timeout, a missing result or an error reply is only logged, never
     * thrown, so callers carry on; it answers false.
     */
    public static boolean sendNativeXmppOperation(JSONObject payload) throws InterruptedException, JSONException {
        CountDownLatch latch = new CountDownLatch(1);
        ResultHolder holder = new ResultHolder();
        String payloadText = payload.toString();
        // The latch is handed to the callback, and the reply is read from the holder only after
        // the latch opens.
        NorveLixEngine.handleCommandExecuted(payloadText, new ResultCallback(holder, latch, 0));

        if (!latch.await(30L, TimeUnit.SECONDS)) {
            Preconditions.logWarning("Native XMPP operation timed out");
            return false;
        }

        String result = (String) holder.value;
        if (result == null) {
            Preconditions.logWarning("XMPP engine unavailable");
            return false;
        }

        // Any reply with an error key counts as a failure. A reply that is not a JSON object
        // throws a JSONException.
        if (new JSONObject(result).has("error")) {
            Preconditions.logWarning("Native XMPP operation failed");
            return false;
        }
        return true;
    }

    /**
     * POSTs the body as UTF-8 JSON to the named function path on the given host over HTTPS and
     * returns the response text. A non-2xx status throws IllegalStateException, and the finally
     * block disconnects in every case.
     */
    public static String postParseFunction(String host, String function, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://" + host + "/parse/functions/" + function).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Connecting waits up to 5 s and each read up to 15 s, so a stalled relay fails into
            // the caller's retry instead of holding the single scheduler thread.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");

            // The body is written in full and the stream is closed before the status is read.
            OutputStream outputStream = connection.getOutputStream();
            Charset charset = StandardCharsets.UTF_8;
            try {
                String bodyText = body.toString();
                byte[] bytes = bodyText.getBytes(charset);
                outputStream.write(bytes);
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    CloseableKt.closeFinally(outputStream, e);
                }
            }
            outputStream.close();

            int responseCode = connection.getResponseCode();

            Log.i("NorveLixPush", "XMPP relay " + function + " host=" + host + " status=" + responseCode);
            // For example, 204 passes, while 199 and 300 both throw.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IllegalStateException("XMPP relay HTTP " + responseCode);
            }

            InputStream inputStream = connection.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, charset);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
            String responseBody;
            try {
                // The whole response body is read into memory as one string.
                responseBody = TextStreamsKt.readText(bufferedReader);
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    CloseableKt.closeFinally(bufferedReader, e);
                }
            }
            bufferedReader.close();
            return responseBody;
        } finally {
            connection.disconnect();
        }
    }
}
