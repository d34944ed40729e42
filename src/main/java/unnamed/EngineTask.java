package unnamed;

import co.jalrizo.sessioncloud.NorveLixEngine;

/**
 * Engine job the call service queues on the engine executor: 16 resumes and wakes the engine for a
 * hosted call push (the SIP INVITE follows), 18 parks it when the service stops in the background.
 */
public final class EngineTask implements Runnable {
    public final int kind;

    public EngineTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 16) {
            NorveLixEngine.resume();
        } else {
            NorveLixEngine.park();
        }
    }
}
