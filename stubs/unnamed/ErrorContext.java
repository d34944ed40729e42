package unnamed;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger.BinaryReply;
import io.flutter.plugin.common.MethodCall;

/**
 * Stand-in for io.flutter.plugin.common.MethodChannel.IncomingMethodCallHandler (the Flutter
 * embedding is not available): runs the channel's handler for one call and turns an exception
 * thrown by it into an "error" reply.
 */
public final class ErrorContext {
    public final MessageChannel channel;
    public final MessageChannel.Handler handler;

    public ErrorContext(MessageChannel channel, MessageChannel.Handler handler) {
        this.channel = channel;
        this.handler = handler;
    }

    public void onMessage(MethodCall call, BinaryReply reply) {
        try {
            handler.onMethodCall(call, new RestorationChannelResult(this, 0, reply));
        } catch (RuntimeException e) {
            Log.e("MethodChannel#" + channel.name, "Failed to handle method call", e);
            reply.reply(channel.codec.encodeErrorEnvelope("error", e.getMessage(), Log.getStackTraceString(e)));
        }
    }
}
