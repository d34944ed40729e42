package co.jalrizo.sessioncloud.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import co.jalrizo.sessioncloud.MainActivity;
import co.jalrizo.sessioncloud.NorveLixEngine;

import io.flutter.plugin.common.MethodCall;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper that plays the Flutter UI: launches MainActivity under Robolectric (create, start,
 * resume, as Android does) and sends method calls on its channel "co.norvelix/startup" through the
 * Flutter host stand-in (FlutterActivity.channel(...).invoke), then idles the main looper until the
 * reply envelope comes back.
 *
 * Arguments are passed as the Flutter standard codec delivers them: String, Boolean, Integer/Long,
 * Double, List, Map, or null. Replies are decoded from the JSON envelope: Map, List, String,
 * Integer/Long/Double, Boolean or null.
 *
 * Usage: {@code Reply r = new ChannelDriver().call("permissionStatuses", null);}. For a reply that
 * only comes after an event (activity result, permission result, a scanned code), use
 * {@code Pending p = driver.send(...)}, deliver the event, then {@code driver.await(p)}.
 */
public final class ChannelDriver {
    public static final String CHANNEL = "co.norvelix/startup";
    /** How long await() waits for a reply by default (real time, milliseconds). */
    public static final long TIMEOUT_MS = 10_000;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private static Application providersInstalled;
    private ShadowActivity.PermissionsRequest answeredPermissions;
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;

    /** Launches MainActivity with the default launch intent. */
    public ChannelDriver() {
        this(Robolectric.buildActivity(MainActivity.class));
    }

    /** Launches MainActivity with the given launch intent (its component is set to MainActivity). */
    public ChannelDriver(Intent launchIntent) {
        this(Robolectric.buildActivity(MainActivity.class, launchIntent));
    }

    private ChannelDriver(ActivityController<MainActivity> controller) {
        installProviders(RuntimeEnvironment.getApplication());
        this.controller = controller.setup();
        this.activity = controller.get();
        drainEngine();
    }

    /** Idles the main looper until the engine's executor has run what is queued now (the start included). */
    public static void drainEngine() {
        Future<?> done = NorveLixEngine.executor.submit(() -> { });
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!done.isDone() && System.currentTimeMillis() < deadline) {
            idle();
            Thread.yield();
        }
        idle();
    }

    /**
     * As Android does when the app's process starts, creates the content providers its manifest
     * declares (Robolectric creates them only on first use; MlKitInitProvider, which the QR
     * scanner needs, is never used directly). Once per application.
     */
    @SuppressWarnings("unchecked")
    public static void installProviders(Application app) {
        if (app == providersInstalled) {
            return;
        }
        providersInstalled = app;
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
            if (info.providers == null) {
                return;
            }
            ProviderInfo[] providers = info.providers.clone();
            Arrays.sort(providers, (a, b) -> Integer.compare(b.initOrder, a.initOrder));
            for (ProviderInfo provider : providers) {
                // MlKitContext is static: it outlives one test's application in this JVM, and
                // MlKitInitProvider refuses a second start.
                if (provider.name.equals("com.google.mlkit.common.internal.MlKitInitProvider") && mlKitStarted()) {
                    continue;
                }
                Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name))
                        .create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean mlKitStarted() {
        try {
            com.google.mlkit.common.sdkinternal.MlKitContext.getInstance();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /** Sends the call and waits for its reply; fails the test if none comes within TIMEOUT_MS. */
    public Reply call(String method, Object arguments) {
        return await(send(method, arguments));
    }

    /** Sends the call on the channel (from the main thread, as the Flutter host does) without waiting. */
    public Pending send(String method, Object arguments) {
        Pending pending = new Pending(method);
        activity.channel(CHANNEL).invoke(new MethodCall(method, arguments), pending::deliver);
        return pending;
    }

    public Reply await(Pending pending) {
        return await(pending, TIMEOUT_MS);
    }

    /** Idles the main looper (and waits for worker threads to post) until the reply is there. */
    public Reply await(Pending pending, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            Reply reply = pending.reply();
            if (reply != null) {
                return reply;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("No reply to " + pending.method + " within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError("Interrupted waiting for " + pending.method);
            }
        }
    }

    /**
     * The user answers the activity's last permission request (Robolectric records it), as Android
     * does: each permission is granted or denied (after a denial the rationale is offered), and
     * the result is dispatched to the activity. False when no request is waiting.
     */
    public boolean answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answeredPermissions) {
            return false;
        }
        answeredPermissions = request;
        Application app = activity.getApplication();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            if (grant) {
                shadowOf(app).grantPermissions(permission);
                results[i] = PackageManager.PERMISSION_GRANTED;
            } else {
                shadowOf(app).denyPermissions(permission);
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        Intent data = new Intent("android.content.pm.action.REQUEST_PERMISSIONS")
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, data));
        idle();
        return true;
    }

    /** Starts the services the program started (Robolectric only records them): created once, onStartCommand each time. */
    public void startRecordedServices() {
        startRecordedServices(null);
    }

    /** As startRecordedServices(); prints each service created to log. True when a start was recorded. */
    @SuppressWarnings("unchecked")
    public boolean startRecordedServices(PrintStream log) {
        idle();
        boolean started = false;
        Intent intent;
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            started = true;
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, service);
                if (log != null) {
                    log.println("service started: " + service.get().getClass().getSimpleName());
                }
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        idle();
        return started;
    }

    /** Destroys the services stopped with stopService or stopSelf; prints each to log. */
    public void stopRecordedServices(PrintStream log) {
        Intent intent;
        while ((intent = shadowOf(activity.getApplication()).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
            if (service != null) {
                service.get().stopSelf();
            }
        }
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> service = it.next();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                it.remove();
                service.destroy();
                if (log != null) {
                    log.println("service stopped: " + service.get().getClass().getSimpleName());
                }
            }
        }
    }

    /** Runs everything queued on the main looper now (no clock advance). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A sent call whose reply may not have come yet. */
    public static final class Pending {
        public final String method;
        private volatile Reply reply;

        Pending(String method) {
            this.method = method;
        }

        void deliver(ByteBuffer envelope) {
            if (reply != null) {
                throw new IllegalStateException("Second reply to " + method);
            }
            reply = Reply.decode(envelope);
        }

        /** The reply, or null while none has come. */
        public Reply reply() {
            return reply;
        }
    }

    /** One reply: success with a value, an error with code/message/details, or not implemented. */
    public static final class Reply {
        public static final int SUCCESS = 0;
        public static final int ERROR = 1;
        public static final int NOT_IMPLEMENTED = 2;

        public final int kind;
        public final Object value;
        public final String code;
        public final String message;
        public final Object details;
        /** The JSON envelope as sent back, or null for not implemented. */
        public final String envelope;

        private Reply(int kind, Object value, String code, String message, Object details, String envelope) {
            this.kind = kind;
            this.value = value;
            this.code = code;
            this.message = message;
            this.details = details;
            this.envelope = envelope;
        }

        static Reply decode(ByteBuffer buffer) {
            if (buffer == null) {
                return new Reply(NOT_IMPLEMENTED, null, null, null, null, null);
            }
            ByteBuffer copy = buffer.duplicate();
            if (copy.position() != 0) {
                copy.flip();
            }
            byte[] bytes = new byte[copy.remaining()];
            copy.get(bytes);
            String text = new String(bytes, StandardCharsets.UTF_8);
            try {
                JSONArray array = new JSONArray(text);
                if (array.length() == 1) {
                    return new Reply(SUCCESS, toJava(array.get(0)), null, null, null, text);
                }
                Object code = toJava(array.get(0));
                Object message = toJava(array.get(1));
                return new Reply(ERROR, null, code == null ? null : code.toString(),
                        message == null ? null : message.toString(), toJava(array.get(2)), text);
            } catch (JSONException e) {
                throw new AssertionError("Bad reply envelope: " + text, e);
            }
        }

        public boolean isSuccess() {
            return kind == SUCCESS;
        }

        public boolean isError() {
            return kind == ERROR;
        }

        public boolean isNotImplemented() {
            return kind == NOT_IMPLEMENTED;
        }

        /** The success value as a Map (fails if not a success). */
        @SuppressWarnings("unchecked")
        public Map<String, Object> map() {
            return (Map<String, Object>) successValue();
        }

        @SuppressWarnings("unchecked")
        public List<Object> list() {
            return (List<Object>) successValue();
        }

        public Object successValue() {
            if (kind != SUCCESS) {
                throw new AssertionError("Expected success, got " + this);
            }
            return value;
        }

        /** One line: "success <json>", "error <code>: <message>" or "not implemented". */
        @Override
        public String toString() {
            switch (kind) {
                case SUCCESS:
                    // org.json escapes '/' as "\/"; shown plain.
                    return "success " + envelope.substring(1, envelope.length() - 1).replace("\\/", "/");
                case ERROR:
                    return "error " + code + ": " + message + (details == null ? "" : " (" + details + ")");
                default:
                    return "not implemented";
            }
        }
    }

    /** JSON value to plain Java: JSONObject to Map, JSONArray to List, JSONObject.NULL to null. */
    public static Object toJava(Object json) throws JSONException {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        return json;
    }

    /**
     * Parses JSON text into call arguments as the standard codec delivers them (Map, List, String,
     * Boolean, Integer/Long/Double, null); "" or blank gives null.
     */
    public static Object parseArguments(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return toJava(new JSONTokener(text.trim()).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad JSON arguments: " + text, e);
        }
    }
}
