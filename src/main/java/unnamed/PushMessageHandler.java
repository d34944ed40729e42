package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.Log;

import co.jalrizo.sessioncloud.NorveLixEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushMessageHandler implements RequestParamsProvider, TaskContinuation, ComponentCreator, SessionStateListener, InstanceSupplier {

    public final int variant;

    @Override
    public boolean isActive(ActionModeWrapper actionMode) {
        return false;
    }

    @Override
    public void onStateChanged(ActionModeWrapper actionMode, boolean active) {
    }

    public static final PushMessageHandler VARIANT_ONE = new PushMessageHandler(1);
    public static final PushMessageHandler VARIANT_TWO = new PushMessageHandler(2);
    public static final PushMessageHandler VARIANT_THREE = new PushMessageHandler(3);
    public static final PushMessageHandler VARIANT_FOUR = new PushMessageHandler(4);
    public static final PushMessageHandler VARIANT_FIVE = new PushMessageHandler(5);

    public PushMessageHandler(int var) {
        this.variant = var;
    }

    @Override
    public Map buildClientParams(String id) {
        return Collections.singletonMap("client_id", id);
    }

    @Override
    public Map getAuthHeaders(String id) {
        return null;
    }

    public PushMessageHandler(JSONObject offerJson) {
        this.variant = 11;
        offerJson.optString("billingPeriod");
        offerJson.optString("priceCurrencyCode");
        offerJson.optString("formattedPrice");
        offerJson.optLong("priceAmountMicros");
        offerJson.optInt("recurrenceMode");
        offerJson.optInt("billingCycleCount");
    }

    @Override
    public Object get() {
        return new WrappedExecutor(Executors.newSingleThreadExecutor());
    }

    public synchronized void clearPendingPushes(Context context) {
        File dischargeReport = new File(context.getNoBackupFilesDir(), "sip-message-pushes");
        File[] children = dischargeReport.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isFile()) {
                    child.delete();
                }
            }
        }
    }

    @Override
    public Object createComponent(ComponentLookup container) {
        switch (this.variant) {
            case 2:
                return new ExecutorHolder((Executor) container.getQualified(new QualifiedKey(BackgroundQualifier.class, Executor.class)));
            default:
                Object shared = SdkComponent.SHARED;
                HostApp firebaseApp = (HostApp) container.getByClass(HostApp.class);
                synchronized (RegistryHolder.class) {
                    CacheKey obj = new CacheKey();
                    synchronized (RegistryHolder.class) {
                        if (RegistryHolder.cache == null) {
                            RegistryHolder.cache = new LazyCache(1);
                        }
                        CachedEntry versionCompatibility = (CachedEntry) RegistryHolder.cache.get(obj);
                    }
                }
                return new SdkComponent(0);
        }
    }

    @Override
    public Object getNotificationIntent(TaskArgs taskArgs) {
        Intent notificationIntent = (Intent) ((Bundle) taskArgs.getResult()).getParcelable("notification_data");
        if (notificationIntent != null) {
            return new NotificationPayload(notificationIntent);
        }
        return null;
    }

    public synchronized void processPendingPushes(Context context) {
        NorveLixEngine norveLixEngine = NorveLixEngine.INSTANCE;
        if (!NorveLixEngine.isLoaded()) {
            return;
        }
        if (NorveLixEngine.isPushStoreDisabled() || !FeatureFlags.isEnabled()) {
            clearPendingPushes(context);
            return;
        }
        File noBackupDir = context.getNoBackupFilesDir();
        File dischargeReport = new File(noBackupDir, "sip-message-pushes");
        File[] children = dischargeReport.listFiles();
        if (children == null) {
            children = new File[0];
        }
        ArrayList jsonFiles = new ArrayList();
        for (File child : children) {
            if (StringExtensions.substringAfterLast(child.getName(), '.', "").equals("json")) {
                jsonFiles.add(child);
            }
        }
        List sortedFiles = CollectionJoiner.sortedWith(jsonFiles, new SortComparator(2));
        Iterator iterator = sortedFiles.iterator();

        while (iterator.hasNext()) {
            File pushFile = (File) iterator.next();

            try {
                AtomicFile atomicFile = new AtomicFile(pushFile);
                String content = new String(atomicFile.readFully(), Charsets.UTF_8);
                JSONObject push = new JSONObject(content);
                String responseJson = NorveLixEngine.INSTANCE.handleMessagePush(push.toString());
                if (responseJson == null) {
                    continue;
                }

                JSONObject response = new JSONObject(responseJson);
                if (response.has("error")) {
                    continue;
                }

                if (response.optBoolean("fetchRequired")) {
                    AttentionNotifier.INSTANCE.notifyProvider(context, push);
                    ExecutorService executor = ByoSyncClient.singleThreadExecutor;
                    String path = pushFile.getAbsolutePath();
                    if (!ByoSyncClient.inFlightKeys.add(path)) {
                        continue;
                    }

                    ByoSyncClient.singleThreadExecutor.execute(new MessageNotifyTask(push, context, pushFile));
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

    public String encodeList(List list) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(list);
            oos.flush();
            byte[] data = bos.toByteArray();
            String encoded = Base64.encodeToString(data, 0);
            return encoded;
        } catch (IOException e) {
            Logger2.logException(e);
        }
        return null;
    }


    public synchronized void storePush(Context context, JSONObject push) throws IOException, NoSuchAlgorithmException,
            JSONException {
        NorveLixEngine norveLixEngine = NorveLixEngine.INSTANCE;
        if (NorveLixEngine.isPushStoreDisabled()) {
            return;
        }

        File noBackupDir = context.getNoBackupFilesDir();
        File dischargeReport = new File(noBackupDir, "sip-message-pushes");
        dischargeReport.mkdirs();

        StringBuilder keyBuilder = new StringBuilder();
        int profileId = push.getInt("profileId");
        String accountId = push.getString("");
        keyBuilder.append(profileId);
        keyBuilder.append(':');
        keyBuilder.append(accountId);

        String key = keyBuilder.toString();
        byte[] bytes = key.getBytes(Charsets.UTF_8);

        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);

        String dischargeReport2 = ArraySetsKt.joinToString(digest, "", new SessionActionCallback(1), 30);

        File pushFile = new File(dischargeReport, dischargeReport2.concat(".json"));
        AtomicFile atomicFile = new AtomicFile(pushFile);
        FileOutputStream stream = atomicFile.startWrite();

        try {
            String jsonString = push.toString();
            byte[] jsonBytes = jsonString.getBytes(Charsets.UTF_8);
            stream.write(jsonBytes);
            atomicFile.finishWrite(stream);
        } catch (Exception e) {
            atomicFile.failWrite(stream);
            throw e;
        }
    }
}
