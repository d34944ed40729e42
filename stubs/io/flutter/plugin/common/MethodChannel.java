package io.flutter.plugin.common;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger.BinaryReply;

import unnamed.RestorationChannelResult;

/**
 * Stand-in for io.flutter.plugin.common.MethodChannel (the Flutter embedding is not available): a
 * named channel whose handler answers method calls from the UI layer. invoke() delivers one call,
 * as the engine's messenger does for a message from Dart.
 */
public final class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The reply to one method call from the UI layer. Exactly one of the three is called. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    /**
     * Runs the channel's handler for one call and turns an exception thrown by it into an "error"
     * reply.
     */
    public static final class IncomingMethodCallHandler {
        public final MethodChannel channel;
        public final MethodCallHandler handler;

        public IncomingMethodCallHandler(MethodChannel channel, MethodCallHandler handler) {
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

    public final String name;
    public final JSONMethodCodec codec;
    private IncomingMethodCallHandler incoming;

    public MethodChannel(String name) {
        this.name = name;
        this.codec = JSONMethodCodec.INSTANCE;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.incoming = handler == null ? null : new IncomingMethodCallHandler(this, handler);
    }

    /** A call to a channel without a handler is answered with a null reply (not implemented). */
    public void invoke(MethodCall call, BinaryReply reply) {
        IncomingMethodCallHandler handler = this.incoming;
        if (handler == null) {
            reply.reply(null);
            return;
        }
        handler.onMessage(call, reply);
    }
}
