package unnamed;

import android.app.Activity;
import android.content.Intent;

import co.jalrizo.sessioncloud.MainActivity;
import co.jalrizo.sessioncloud.NorveLixCallService;
import co.jalrizo.sessioncloud.NorveLixEngine;

import io.flutter.plugin.common.MethodChannel;

/**
 * Which of two jobs runs depends on the constructor used: the three-argument orders differ and set
 * mode 0 or 1.
 */
public final class StopServiceTask implements Runnable
{
    public final int mode;
    public final boolean success;
    public final MainActivity activity;
    public final MethodChannel.Result result;

    public StopServiceTask(boolean success, MainActivity mainActivity, MethodChannel.Result result) {
        this.mode = 0;
        this.success = success;
        this.activity = mainActivity;
        this.result = result;
    }

    public StopServiceTask(boolean z, MethodChannel.Result result, MainActivity activity) {
        this.mode = 1;
        this.success = z;
        this.result = result;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                boolean lockoutsOnly = this.success;
                Activity activity = this.activity;
                MethodChannel.Result result = this.result;
                try {
                    // The engine call runs on this thread, and the reply is posted to the UI
                    // thread. Any exception becomes an error reply.
                    NorveLixEngine engine = NorveLixEngine.INSTANCE;
                    String status = engine.uiSnapshotJson(lockoutsOnly);
                    activity.runOnUiThread(new ResultReplyTask(result, status, 0));
                    return;
                } catch (Exception ex) {
                    activity.runOnUiThread(new ResultErrorTask(result, 0));
                    return;
                }
            default:
                boolean success = this.success;
                MethodChannel.Result result2 = this.result;
                MainActivity activity2 = this.activity;
                // Mode 1: a failed handoff only reports an error and leaves the activity and
                // service running.
                if (!success) {
                    result2.error("push_handoff_failed", "The push registration could not be completed. Please try again.", null);
                } else {
                    boolean b = NorveLixCallService.inCall;
                    // The flag is cleared before the service is stopped.
                    NorveLixCallService.inCall = false;
                    activity2.stopService(new Intent(activity2, NorveLixCallService.class));
                    // The reply is sent before the task is removed, while the activity still
                    // exists.
                    result2.success(null);
                    activity2.finishAndRemoveTask();
                }
                break;
        }
    }
}
