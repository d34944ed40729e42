/*
 * Background task with two modes chosen by the constructor. Mode 0 unregisters all stored push
 * profiles at a relay host and returns true on success or when there are none. Mode 1 forwards or
 * transfers a call through NorveLixEngine and returns its int result. The fields are shared
 * between modes, so payload and extra hold different types in each.
 */
package unnamed;

import android.content.Context;

import co.jalrizo.sessioncloud.NorveLixEngine;

import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RegistrationTask implements Function0 {
    public final int mode;
    public final Object payload;
    /** The call to forward or transfer (mode 1), or the relay host to unregister at (mode 0). */
    public final String callId;
    public final Object extra;

    /**
     * Mode 0 stores the manager in payload and the Context in extra.
     */
    public RegistrationTask(ByoPushManager manager, Context context, String relayHost) {
        this.mode = 0;
        this.payload = manager;
        this.extra = context;
        this.callId = relayHost;
    }

    @Override
    public final Object invoke() {
        try {
            switch (mode) {
                case 0: {
                    ByoPushManager manager = (ByoPushManager) payload;
                    String token = ByoPushManager.getPushToken((Context) extra);
                    boolean success = true;
                    // Profiles are loaded through loadPushConfig, and only their ids are kept.
                    Iterable profiles = ByoPushManager.loadPushConfig(manager, true, 5).profiles;
                    ArrayList ids = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(profiles, 10));
                    for (ProfileEntry entry : (Iterable<ProfileEntry>) profiles) {
                        ids.add(Long.valueOf(entry.id));
                    }
                    // distinct profile ids, first occurrence order kept
                    List distinctIds = CollectionsKt.optimizeReadOnlyList(
                            CollectionsKt.toMutableList(new LinkedHashSet<>(ids)));
                    // With ids 3, 5, 3 the list becomes 3, 5; with no profiles nothing is sent and
                    // the result stays true.
                    if (!distinctIds.isEmpty()) {
                        // A missing push token fails the whole run without contacting the relay.
                        if (token != null) {
                            JSONObject body = new JSONObject().put("identifiers", new JSONArray(distinctIds))
                                    .put("deviceToken", token).put("nonVoIPdeviceToken", "").put("permanent", true);
                            // Any status other than 200 counts as failure, and no retry is made.
                            if (ByoPushManager.postRelayRequest(callId, "UnregisterProfilesConfirmed", body,
                                    distinctIds) != 200) {
                                success = false;
                            }
                        } else {
                            success = false;
                        }
                    }
                    return success;
                }
                default: {
                    MethodCall params = (MethodCall) payload;
                    String target = (String) extra;
                    int result;
                    // Only the method name forwardCall forwards; any other method name transfers.
                    if (Objects.equals(params.method, "forwardCall")) {
                        result = NorveLixEngine.forwardCall(callId, target);
                    } else {
                        result = NorveLixEngine.transferCall(callId, target);
                    }
                    return result;
                }
            }
        } catch (Throwable thrown) {
            // Any Throwable, checked ones included, leaves unchanged; the throw keyword is there
            // only for the compiler, since rethrow never returns.
            throw rethrow(thrown);
        }
    }

    /**
     * Mode 1 stores the MethodCall in payload and the target in extra.
     */
    public RegistrationTask(MethodCall params, String callId, String target) {
        this.mode = 1;
        this.payload = params;
        this.callId = callId;
        this.extra = target;
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates as is.
        throw (T) thrown;
    }
}
