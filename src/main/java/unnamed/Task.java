package unnamed;

import co.jalrizo.sessioncloud.NorveLixEngine;

/**
 * Engine jobs without arguments, run on NorveLixEngine.executor, by kind:
 * 15 re-applies the standalone policy after the licence state changed
 *    (NorveLixEngine.refreshStandalonePolicy); 17 resumes and wakes the engine (NorveLixEngine.resume).
 */
public final class Task implements Runnable {
    public final int kind;

    public Task(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 15:
                NorveLixEngine.refreshStandalonePolicy();
                return;
            case 17:
                NorveLixEngine.resume();
                return;
            default:
                throw new IllegalArgumentException("Unknown Task kind " + kind);
        }
    }
}
