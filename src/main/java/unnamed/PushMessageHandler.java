/*
 * Queues incoming message pushes as JSON files in the app's no-backup directory and later feeds
 * them to NorveLixEngine.handleCommand. storePush writes each push atomically under a
 * SHA-256-derived name. drainQueued reads the .json files in sorted order and, depending on the
 * response, notifies, schedules a background fetch or deletes the file. The methods are
 * synchronized per instance.
 */
package unnamed;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import co.jalrizo.sessioncloud.NorveLixEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushMessageHandler {

    public final int variant;

    public static final PushMessageHandler INSTANCE = new PushMessageHandler(1);
    public static final PushMessageHandler VARIANT_TWO = new PushMessageHandler(2);
    public static final PushMessageHandler VARIANT_THREE = new PushMessageHandler(3);
    public static final PushMessageHandler VARIANT_FOUR = new PushMessageHandler(4);
    public static final PushMessageHandler VARIANT_FIVE = new PushMessageHandler(5);

    public PushMessageHandler(int variant) {
        this.variant = variant;
    }

    public synchronized void clearPendingPushes(Context context) {
        // Only regular files are deleted. A missing directory makes listFiles return null, so
        // nothing happens.
        File pushDir = new File(context.getNoBackupFilesDir(), "sip-message-pushes");
        File[] children = pushDir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isFile()) {
                    child.delete();
                }
            }
        }
    }

    public synchronized void drainQueued(Context context) {
        // When the engine is not ready, the queue is kept for a later drain. A pending reset or a
        // disabled flag discards it instead.
        if (!NorveLixEngine.isEngineReady()) {
            return;
        }
        if (NorveLixEngine.isResetPending() || !FeatureFlags.isEnabled()) {
            clearPendingPushes(context);
            return;
        }
        File noBackupDir = context.getNoBackupFilesDir();
        File pushDir = new File(noBackupDir, "sip-message-pushes");
        File[] children = pushDir.listFiles();
        if (children == null) {
            children = new File[0];
        }
        ArrayList jsonFiles = new ArrayList();
        for (File child : children) {
            // The text after the last dot must be exactly json: a.json qualifies, while notes.txt
            // or a name without a dot (empty default) is skipped.
            if (StringsKt.substringAfterLast(child.getName(), '.', "").equals("json")) {
                jsonFiles.add(child);
            }
        }
        List sortedFiles = CollectionsKt.sortedWith(jsonFiles, new SortComparator(2));
        Iterator iterator = sortedFiles.iterator();

        while (iterator.hasNext()) {
            File pushFile = (File) iterator.next();

            try {
                AtomicFile atomicFile = new AtomicFile(pushFile);
                String content = new String(atomicFile.readFully(), StandardCharsets.UTF_8);
                JSONObject push = new JSONObject(content);
                String responseJson = NorveLixEngine.INSTANCE.handleCommand(push.toString());
                // A null response, or one with an error key, leaves the file in place, so the push
                // is retried on the next drain.
                if (responseJson == null) {
                    continue;
                }

                JSONObject response = new JSONObject(responseJson);
                if (response.has("error")) {
                    continue;
                }

                // The provider is notified on every drain. inFlightKeys.add returns false for a
                // path already present, so a file gets only one BackgroundTask while its path is
                // in the set. The file is not deleted here.
                if (response.optBoolean("fetchRequired")) {
                    AttentionNotifier.INSTANCE.notifyProvider(context, push);
                    String path = pushFile.getAbsolutePath();
                    if (!ByoSyncClient.inFlightKeys.add(path)) {
                        continue;
                    }

                    ByoSyncClient.singleThreadExecutor.execute(new BackgroundTask(push, context, pushFile));
                    continue;
                }

                if (response.optBoolean("discarded")) {
                    Log.w("NorveLixPush", "BYO message push rejected by account policy");
                    pushFile.delete();
                    continue;
                }

                AttentionNotifier.INSTANCE.notifyMessage(context, push, response);
                pushFile.delete();
                Log.i("NorveLixPush", "BYO message push stored profile=" + push.getInt("profileId"));
            } catch (Exception e) {
                Log.w("NorveLixPush", "BYO message push deferred until storage is ready");
            }
        }
    }

    public synchronized void storePush(Context context, JSONObject push) throws IOException, NoSuchAlgorithmException,
            JSONException {
        // While a reset is pending, new pushes are dropped instead of written.
        if (NorveLixEngine.isResetPending()) {
            return;
        }

        File noBackupDir = context.getNoBackupFilesDir();
        File pushDir = new File(noBackupDir, "sip-message-pushes");
        pushDir.mkdirs();

        StringBuilder keyBuilder = new StringBuilder();
        // A missing profileId or id throws JSONException before any file is written.
        int profileId = push.getInt("profileId");
        String messageId = push.getString("id");
        keyBuilder.append(profileId);
        keyBuilder.append(':');
        keyBuilder.append(messageId);

        // For example, profile 7 with id abc gives the key 7:abc. The same pair always gives the
        // same digest and file name, so a repeated push overwrites its file instead of queuing
        // twice.
        String key = keyBuilder.toString();
        byte[] bytes = key.getBytes(StandardCharsets.UTF_8);

        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);

        // Each digest byte is converted by SessionActionCallback(1) and joined with no separator;
        // limit -1 means the name is never truncated.
        String fileName = ArraysKt.joinToString(digest, "", "", "", -1, "...", new SessionActionCallback(1));

        File pushFile = new File(pushDir, fileName.concat(".json"));
        AtomicFile atomicFile = new AtomicFile(pushFile);
        // AtomicFile replaces the target only in finishWrite, so drainQueued never reads
        // half-written JSON. On failure, failWrite drops the partial write and the exception is
        // rethrown.
        FileOutputStream stream = atomicFile.startWrite();

        try {
            String jsonString = push.toString();
            byte[] jsonBytes = jsonString.getBytes(StandardCharsets.UTF_8);
            stream.write(jsonBytes);
            atomicFile.finishWrite(stream);
        } catch (Exception e) {
            atomicFile.failWrite(stream);
            throw e;
        }
    }
}
