package unnamed;

import android.content.Context;

import co.jalrizo.sessioncloud.NorveLixEngine;

import kotlin.jvm.functions.Function0;

/**
 * Engine work queued on NorveLixEngine.executor, by kind:
 * 1 (Context, 1, Function0): processes the stored message pushes
 *   (PushMessageHandler.INSTANCE.drainQueued), then invokes the callback, which may count down a
 *   latch the caller waits on;
 * 2 (String json, 2, Completion): runs the JSON command with NorveLixEngine.communicationCommand,
 *   which completes the callback with the engine's reply.
 */
public final class EngineActionRunnable implements Runnable {
    public final Object subject;
    public final int kind;
    public final Object callback;

    public EngineActionRunnable(Object subject, int kind, Object callback) {
        this.subject = subject;
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                try {
                    PushMessageHandler.INSTANCE.drainQueued((Context) subject);
                } finally {
                    ((Function0) callback).invoke();
                }
                return;
            case 2:
                NorveLixEngine.communicationCommand((String) subject, (Completion) callback);
                return;
            default:
                throw new IllegalArgumentException("Unknown EngineActionRunnable kind " + kind);
        }
    }
}
