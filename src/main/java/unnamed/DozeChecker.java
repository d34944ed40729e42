package unnamed;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import co.jalrizo.sessioncloud.NorveLixCallService;
import co.jalrizo.sessioncloud.NorveLixEngine;

/** Questions about incoming-call set-up asked by the UI, the engine and the call service. */
public final class DozeChecker {
    private DozeChecker() {
    }

    /** True while a push wake window is open: an incoming call is on its way to the engine. */
    public static boolean isBusy() {
        NorveLixCallService service = NorveLixCallService.instance;
        return service != null && service.wakeUntil > SystemClock.elapsedRealtime();
    }

    /** True while the device is in doze (idle) mode, when network access is deferred. */
    public static boolean isDozing() {
        Context context = NorveLixEngine.appContext;
        PowerManager power = context == null ? null : context.getSystemService(PowerManager.class);
        return power != null && power.isDeviceIdleMode();
    }

    /**
     * Auto-answer state of one call for the UI: "pending" is true while the call is due to be
     * answered automatically, "remainingMs" is the time left until then (0 otherwise).
     */
    public static Map<String, Object> autoAnswerStatus(String callId) {
        NorveLixCallService service = NorveLixCallService.instance;
        CallIdTracker tracker = service == null ? null : service.autoAnswerState;
        boolean pending = tracker != null && callId.equals(tracker.pendingCallId);
        Map<String, Object> status = new HashMap<>();
        status.put("pending", pending);
        status.put("remainingMs", pending
                ? Math.max(0L, tracker.pendingDeadline - SystemClock.elapsedRealtime()) : 0L);
        return status;
    }
}
