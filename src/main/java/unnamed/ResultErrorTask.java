package unnamed;

import io.flutter.plugin.common.MethodChannel;

/**
 * Sends an error on the method-channel result, posted to the UI thread (kind 0: the uiSnapshot
 * request of StopServiceTask failed).
 */
public final class ResultErrorTask implements Runnable {
    public final MethodChannel.Result result;
    public final int kind;

    public ResultErrorTask(MethodChannel.Result result, int kind) {
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        result.error("ui_snapshot_failed", "Unable to read the account snapshot.", null);
    }
}
