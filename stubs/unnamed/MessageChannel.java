package unnamed;

import io.flutter.plugin.common.BinaryMessenger.BinaryReply;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;

/**
 * Stand-in for io.flutter.plugin.common.MethodChannel (the Flutter embedding is not available): a
 * named channel whose handler answers method calls from the UI layer. invoke() delivers one call,
 * as the engine's messenger does for a message from Dart.
 */
public final class MessageChannel {
    /** Stand-in for MethodChannel.MethodCallHandler. */
    public interface Handler {
        void onMethodCall(MethodCall call, RestorationChannelResult result);
    }

    public final String name;
    public final JSONMethodCodec codec;
    private ErrorContext incoming;

    public MessageChannel(String name) {
        this.name = name;
        this.codec = JSONMethodCodec.INSTANCE;
    }

    public void setMethodCallHandler(Handler handler) {
        this.incoming = handler == null ? null : new ErrorContext(this, handler);
    }

    /** A call to a channel without a handler is answered with a null reply (not implemented). */
    public void invoke(MethodCall call, BinaryReply reply) {
        ErrorContext handler = this.incoming;
        if (handler == null) {
            reply.reply(null);
            return;
        }
        handler.onMessage(call, reply);
    }
}
