package unnamed;

import android.widget.ImageButton;
import android.widget.Toast;

import co.jalrizo.sessioncloud.NorveLixEngine;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The click action of one video-overlay button, chosen by kind: 0 Mute, 1 Hold, 2 Pause, 3 Video
 * off, 4 End. Mute and Hold ask the engine for the opposite of the current state and mark it
 * pending until a call snapshot reports it (or 30 s pass); the other kinds act at once.
 */
public final class OverlayAction implements Function1 {
    public final CallControls controls;
    public final int kind;

    public OverlayAction(CallControls controls, int kind) {
        this.controls = controls;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object value) {
        ImageButton button = (ImageButton) value;
        switch (kind) {
            case 0: {
                if (controls.mutePending != null) {
                    break;
                }
                boolean mute = !controls.muted;
                if (((Number) controls.muteAction.invoke(controls.callId, mute)).intValue() != 0) {
                    Toast.makeText(controls.activity, "Unable to change Mute", Toast.LENGTH_SHORT).show();
                    break;
                }
                controls.mutePending = mute;
                controls.scheduleTimeout(button, false);
                break;
            }
            case 1: {
                if (controls.holdPending != null) {
                    break;
                }
                boolean hold = !controls.held;
                if (((Number) controls.holdAction.invoke(controls.callId, hold)).intValue() != 0) {
                    Toast.makeText(controls.activity, "Unable to change Hold", Toast.LENGTH_SHORT).show();
                    break;
                }
                controls.holdPending = hold;
                controls.scheduleTimeout(button, true);
                break;
            }
            case 2:
                // videoSending is the outgoing video; the Pause button shows as active while it
                // is paused.
                controls.videoSending = !controls.videoSending;
                NorveLixEngine.INSTANCE.setVideoSending(controls.surfaceId, controls.videoSending);
                controls.refreshControls();
                break;
            case 3:
                NorveLixEngine.startVideoCall(controls.callId, false);
                break;
            default:
                NorveLixEngine.endCall(controls.callId);
                break;
        }
        return Unit.INSTANCE;
    }
}
