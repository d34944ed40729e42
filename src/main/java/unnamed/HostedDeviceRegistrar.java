/*
 * Registers this device's push token with a hosted API, as one step of a retry chain run through
 * SyncScheduler.handler. Action 0 does the work under SyncScheduler.lock: it reads the engine's UI
 * snapshot JSON, picks a hosted profile, reads that profile's member token and POSTs the token to
 * the profile's devices endpoint. Actions 1, 2 and any other value only call
 * SyncScheduler.schedule with attempt plus one. The result goes into the shared
 * SyncScheduler.registered and syncActive flags. startedAt ties a chain to
 * SyncScheduler.startMarker, so a chain from an earlier start does nothing.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import co.jalrizo.sessioncloud.NorveLixEngine;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;

import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HostedDeviceRegistrar implements Runnable {

    public final Context context;
    /**
     * Selects what run does: 0 registers, and any other value only hands off to
     * SyncScheduler.schedule.
     */
    public final int action;

    /**
     * Identifies the chain; the work is skipped once SyncScheduler.startMarker no longer equals
     * it.
     */
    public final long startedAt;
    /**
     * Retry count. The limit is below 10 while the snapshot is missing and below 3 after a failed
     * request.
     */
    public final int attempt;
    public final String pushToken;

    /**
     * Builds a retry step; the action records which path posted it: 1 for a missing snapshot, 2
     * for a non-2xx status, 3 for an exception.
     */
    public HostedDeviceRegistrar(Context context, String pushToken, int attempt, long startedAt, int action) {
        this.action = action;
        this.context = context;
        this.pushToken = pushToken;
        this.attempt = attempt;
        this.startedAt = startedAt;
    }

    /**
     * Builds the registration step itself, with action 0.
     */
    public HostedDeviceRegistrar(int attempt, long startedAt, Context context, String pushToken) {
        this.action = 0;
        this.startedAt = startedAt;
        this.attempt = attempt;
        this.pushToken = pushToken;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
            {
                ReentrantLock lock = SyncScheduler.lock;
                // The lock is held for the whole step, including the network call with its two 10
                // second timeouts, so other holders of this lock wait until the step ends.
                lock.lock();
                try {
                    // No work is done while a reset is in progress or after a newer start has
                    // replaced the marker; no retry is posted, so the chain ends here.
                    if (!NorveLixEngine.resetInProgress && startedAt == SyncScheduler.startMarker) {
                        try {
                            String configJson = NorveLixEngine.INSTANCE.uiSnapshotJson(true);
                            // A null snapshot retries after 1 second; at attempt 10 or above the
                            // chain stops without a log.
                            if (configJson == null) {
                                if (attempt < 10) {
                                    SyncScheduler.handler.postDelayed(new HostedDeviceRegistrar(context, pushToken, attempt, startedAt, 1), 1000L);
                                }
                            } else {
                                JSONObject config = new JSONObject(configJson);
                                JSONArray profiles = config.optJSONArray("hostedProfiles");
                                if (profiles != null) {
                                    int length = profiles.length();
                                    // The first profile is used unless one is marked active
                                    JSONObject profile = null;
                                    // With profiles [A, B active, C], A is kept first, then B
                                    // replaces it and the loop stops. With none active, A stays.
                                    // An empty array leaves profile null, and nothing is sent.
                                    for (int i = 0; i < length; i++) {
                                        JSONObject candidate = profiles.getJSONObject(i);
                                        if (profile == null || candidate.optBoolean("active")) {
                                            profile = candidate;
                                        }
                                        if (candidate.optBoolean("active")) {
                                            break;
                                        }
                                    }
                                    if (profile != null) {
                                        // getString throws if the key is missing, which lands in
                                        // the catch below and posts a retry.
                                        String extensionId = profile.getString("extensionId");
                                        String memberToken = NorveLixEngine.readToken(extensionId);
                                        // Without a stored member token the step ends with no
                                        // request and no retry.
                                        if (memberToken != null) {
                                            String apiUrl = profile.getString("apiUrl");
                                            // trimEnd removes every trailing slash, so an apiUrl
                                            // ending in v1// becomes v1/devices.
                                            String devicesUrl = StringsKt.trimEnd(apiUrl, '/') + "/devices";
                                            URL url = new URL(devicesUrl);
                                            // Only https passes; any other protocol throws and
                                            // takes the exception retry path.
                                            if (!Objects.equals(url.getProtocol(), "https")) {
                                                throw new IllegalArgumentException("Failed requirement.");
                                            }
                                            URLConnection urlConnection = url.openConnection();
                                            urlConnection.getClass();
                                            // The cast holds because the protocol was just checked
                                            // to be https.
                                            HttpsURLConnection connection = (HttpsURLConnection) urlConnection;
                                            try {
                                                connection.setRequestMethod("POST");
                                                // Redirects are not followed, so a 3xx answer is
                                                // read as the status itself and counts as not
                                                // registered.
                                                connection.setInstanceFollowRedirects(false);
                                                connection.setConnectTimeout(10000);
                                                connection.setReadTimeout(10000);
                                                connection.setDoOutput(true);
                                                connection.setRequestProperty("Content-Type", "application/json");
                                                connection.setRequestProperty("X-SC-Member-Token", memberToken);
                                                // The body carries the platform, the push token and
                                                // the package name as appId.
                                                JSONObject body = (new JSONObject()).put("platform", "android").put("pushToken", pushToken).put("appId", context.getPackageName()).put("voipToken", "");
                                                OutputStream outputStream = connection.getOutputStream();
                                                try {
                                                    String json = body.toString();
                                                    json.getClass();
                                                    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
                                                    outputStream.write(bytes);
                                                } catch (Throwable e) {
                                                    // On a write failure the stream is closed with the
                                                    // error attached, and the error is rethrown to the
                                                    // outer catch.
                                                    CloseableKt.closeFinally(outputStream, e);
                                                    throw e;
                                                }
                                                // The stream is closed to finish the request body
                                                // before getResponseCode sends the request and reads
                                                // the status.
                                                outputStream.close();
                                                int responseCode = connection.getResponseCode();
                                                // Only 200 to 299 counts as registered: 204 gives
                                                // true, while 301 or 500 gives false.
                                                SyncScheduler.registered = 200 <= responseCode && responseCode < 300;
                                                // Hosted calls reach a registered device by push.
                                                SyncScheduler.syncActive = SyncScheduler.registered;
                                                Log.i("NorveLixPush", "Hosted device registration status=" + responseCode);
                                                // A non-2xx status retries after 10 seconds while
                                                // attempt is below 3.
                                                if (!SyncScheduler.registered && attempt < 3) {
                                                    SyncScheduler.handler.postDelayed(new HostedDeviceRegistrar(context, pushToken, attempt, startedAt, 2), 10000L);
                                                }
                                            } finally {
                                                // The connection is disconnected on every way out of
                                                // the request, including thrown exceptions.
                                                connection.disconnect();
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Only the exception's class name is logged.
                            Log.w("NorveLixPush", "Hosted device registration failed: " + e.getClass().getSimpleName());
                            // Any exception in the step, whether from JSON parsing, the URL check
                            // or I/O, retries after 10 seconds while attempt is below 3.
                            if (attempt < 3) {
                                SyncScheduler.handler.postDelayed(new HostedDeviceRegistrar(context, pushToken, attempt, startedAt, 3), 10000L);
                            }
                        }
                    }
                }
                finally {
                    // The lock is released even when an Error escapes the catch.
                    lock.unlock();
                }
                break;
            }

            case 1: {
                // Retry steps do no work of their own. schedule starts the next step with attempt
                // one higher, which is how the limits above are eventually reached.
                SyncScheduler.schedule(attempt + 1, startedAt, context, pushToken);
                break;
            }

            case 2: {
                SyncScheduler.schedule(attempt + 1, startedAt, context, pushToken);
                break;
            }

            default: {
                SyncScheduler.schedule(attempt + 1, startedAt, context, pushToken);
                break;
            }

        }
    }
}
