package unnamed;

import android.util.Log;

import co.jalrizo.sessioncloud.NorveLixCallService;

/**
 * Result of ByoPushManager.dispatchHandoff for the call service: kind 0 from the background idle
 * stop, kind 1 from the task being removed. Once the relay holds the registrations the service
 * stops; otherwise it keeps running, and after a task removal the idle stop may try again.
 */
public final class HandoffCallback implements Completion {
    public final NorveLixCallService service;
    public final int kind;

    public HandoffCallback(NorveLixCallService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void complete(Object value) {
        boolean stopped = Boolean.TRUE.equals(value);
        service.handler.post(() -> {
            if (stopped) {
                service.stopping = true;
                NorveLixCallService.foregroundRunning = false;
                service.stopSelf();
                return;
            }
            Log.w("NorveLixPush", "Push handoff " + (kind == 0 ? "background" : "task-removed")
                    + " not accepted; call service keeps running");
            if (kind == 1) {
                service.backgroundStopPending = false;
            }
        });
    }
}
