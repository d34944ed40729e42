package unnamed;

import co.jalrizo.sessioncloud.NorveLixCallService;

/**
 * The call service's poll (kind 6): syncs the call state, then runs again a second later on the
 * service's handler. onDestroy removes it with the handler's callbacks.
 */
public final class PollTask implements Runnable {
    public final int kind;
    public final NorveLixCallService service;

    public PollTask(int kind, NorveLixCallService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public void run() {
        if (service.stopping) return;
        NorveLixCallService.syncCallState(service);
        if (!service.stopping) {
            service.handler.postDelayed(this, 1000L);
        }
    }
}
