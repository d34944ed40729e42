package unnamed;

import io.flutter.plugin.common.MethodChannel;

/**
 * Sends a reply on the method-channel result, posted to the UI thread (kind 0: StopServiceTask's
 * uiSnapshot reply, the snapshot JSON).
 */
public final class ResultReplyTask implements Runnable {
    public final MethodChannel.Result result;
    public final Object value;
    public final int kind;

    public ResultReplyTask(MethodChannel.Result result, Object value, int kind) {
        this.result = result;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        result.success(value);
    }
}
