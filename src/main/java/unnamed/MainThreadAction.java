package unnamed;

import co.jalrizo.sessioncloud.NorveLixEngine;

/**
 * Work a push posts to the main thread. Kind 1 (hosted message wake) queues the engine's resume
 * and wake, so the hosted connection comes up and the conversation syncs.
 */
public final class MainThreadAction implements Runnable {
    public final int kind;

    public MainThreadAction(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        NorveLixEngine.executor.execute(new EngineTask(16));
    }
}
