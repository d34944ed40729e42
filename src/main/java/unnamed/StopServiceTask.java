package unnamed;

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

    public StopServiceTask(boolean success, MethodChannel.Result result, MainActivity activity) {
        this.mode = 1;
        this.success = success;
        this.result = result;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                boolean lockoutsOnly = this.success;
                try {
                    // The engine call runs on this thread, and the reply is posted to the UI
                    // thread. Any exception becomes an error reply.
                    String status = NorveLixEngine.INSTANCE.uiSnapshotJson(lockoutsOnly);
                    activity.runOnUiThread(new ResultReplyTask(result, status, 0));
                    return;
                } catch (Exception ex) {
                    activity.runOnUiThread(new ResultErrorTask(result, 0));
                    return;
                }
            default:
                // Mode 1: a failed handoff only reports an error and leaves the activity and
                // service running.
                if (!success) {
                    result.error("push_handoff_failed", "The push registration could not be completed. Please try again.", null);
                } else {
                    // The flag is cleared before the service is stopped.
                    NorveLixCallService.inCall = false;
                    activity.stopService(new Intent(activity, NorveLixCallService.class));
                    // The reply is sent before the task is removed, while the activity still
                    // exists.
                    result.success(null);
                    activity.finishAndRemoveTask();
                }
                break;
        }
    }
}
