/*
 * Runnable that runs one of several actions chosen by an integer kind, each reading the single
 * payload as a different type. It refreshes a network monitor, releases a tone generator, cancels
 * a pending call wake, resets push configuration, hands completions to the engine, initializes the
 * engine from a file, or re-enables a button.
 */
package unnamed;

import android.content.Context;
import android.media.ToneGenerator;
import android.util.Log;
import android.widget.ImageButton;

import co.jalrizo.sessioncloud.NorveLixCallService;
import co.jalrizo.sessioncloud.NorveLixEngine;

import java.io.File;
import java.util.Objects;

import kotlin.Unit;


public final class DispatchTask2 implements Runnable {
    /**
     * Selects the branch in run; the payload must have the type that branch casts to, or run
     * throws ClassCastException.
     */
    public final int kind;
    public final Object payload;

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                ((NetworkMonitor) this.payload).refresh();
                return;
            // Kind 10 is accepted but does nothing.
            case 10:
                return;
            case 16: {
                ToneGenerator toneGenerator = (ToneGenerator) this.payload;
                toneGenerator.release();
                return;
            }
            case 17: {
                String callId = (String) this.payload;
                NorveLixCallService service = NorveLixCallService.instance;
                // Only cancels when the service exists and its pending push call id equals the
                // payload, so a stale cancel for an older call leaves a newer pending wake intact.
                if (service != null && Objects.equals(service.lastPushCallId, callId)) {
                    // Clearing the id and zeroing the wake deadline stops a later cancel for the
                    // same call from matching again.
                    service.lastPushCallId = "";
                    service.wakeUntil = 0L;
                    service.stopRingtone();
                    Log.i("NorveLixPush", "Pending hosted wake canceled");
                    return;
                } else {
                    return;
                }
            }
            case 19: {
                Completion callback = (Completion) this.payload;
                Object outcome;

                // Any error from the checks or the reload becomes a Failure outcome instead of
                // escaping run.
                try {
                    Context context = NorveLixEngine.appContext;
                    if (context == null) {
                        throw new IllegalStateException("Account storage is not ready.");
                    }

                    // A zero native handle means the engine is not set up, so the reset fails with
                    // the same message as a missing context.
                    if (NorveLixEngine.nativeHandle == 0L) {
                        throw new IllegalStateException("Account storage is not ready.");
                    }

                    ByoPushManager.reloadConfig(context, new PushTaskHandler(context));
                    Log.i("NorveLix", "App reset completed");
                    outcome = Unit.INSTANCE;
                } catch (Throwable error) {
                    outcome = new Failure(error);
                }

                // The in-progress flag is cleared whether the reset succeeded or failed, before
                // the callback runs.
                NorveLixEngine.resetInProgress = false;
                if (outcome instanceof Failure) {
                    Log.w("NorveLix", "App reset failed", BoxedResult.exceptionOrNull(outcome));
                }

                // The callback always gets a BoxedResult, holding Unit.INSTANCE on success or the
                // Failure carrying the thrown error.
                callback.complete(new BoxedResult(outcome));
                return;
            }
            case 20:
                NorveLixEngine.dispatchPending((Completion) this.payload);
                return;
            case 21:
                NorveLixEngine.initialize((File) this.payload);
                return;
            case 22:
                NorveLixEngine.dispatchDeferred((Completion) this.payload);
                return;
            case 23:
                ((ImageButton) this.payload).setEnabled(true);
                return;
        }
    }

    /**
     * Kinds 1, 10, 16, 17 and 19 to 23 select a branch in run; any other value does nothing.
     */
    public DispatchTask2(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }
}
