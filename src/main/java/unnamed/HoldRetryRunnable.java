package unnamed;

import android.widget.FrameLayout;
import android.widget.Toast;

/**
 * Fires 30 s after a hold or mute request. If the overlay is still the same and no newer request
 * of that kind was made, a request still pending has timed out: it is dropped, the controls are
 * redrawn and a short toast says so.
 */
public final class HoldRetryRunnable implements Runnable {
    public final CallControls controls;
    public final FrameLayout container;
    public final int retryId;
    public final boolean isHold;

    public HoldRetryRunnable(CallControls controls, FrameLayout container, int retryId, boolean isHold) {
        this.controls = controls;
        this.container = container;
        this.retryId = retryId;
        this.isHold = isHold;
    }

    @Override
    public void run() {
        if (controls.containerView != container) {
            return;
        }
        if (isHold) {
            if (controls.holdCount != retryId || controls.holdPending == null) {
                return;
            }
            controls.holdPending = null;
        } else {
            if (controls.muteCount != retryId || controls.mutePending == null) {
                return;
            }
            controls.mutePending = null;
        }
        controls.refreshControls();
        Toast.makeText(controls.activity, isHold ? "Unable to change Hold" : "Unable to change Mute", Toast.LENGTH_SHORT).show();
    }
}
