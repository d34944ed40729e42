package unnamed;

import co.jalrizo.sessioncloud.MainActivity;
import co.jalrizo.sessioncloud.NorveLixEngine;

import io.flutter.plugin.common.MethodChannel;

/**
 * Runs one SIP SIMPLE command (JSON with "op") on a worker thread and posts the engine's JSON
 * reply, or null when the engine is not running, to the UI thread.
 */
public final class SipSimpleTask implements Runnable {
    public final String json;
    public final MainActivity activity;
    public final MethodChannel.Result result;

    public SipSimpleTask(String json, MainActivity activity, MethodChannel.Result result) {
        this.json = json;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        ReplyTask reply;
        try {
            reply = new ReplyTask(result, 27, NorveLixEngine.INSTANCE.handleCommand(json));
        } catch (Exception e) {
            // The engine rethrows a malformed command's JSONException unchecked.
            reply = new ReplyTask(result, 28, e);
        }
        activity.runOnUiThread(reply);
    }
}
