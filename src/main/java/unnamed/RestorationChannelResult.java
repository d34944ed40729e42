/*
 * Implements MethodChannel.Result with two behaviors picked by kind. Kind 0 answers a binary
 * message: success and error are encoded with the handler's channel codec and sent through the
 * BinaryReply, and notImplemented replies null. Any other kind logs errors and, on success, stores
 * the bytes given at construction as the RestorationChannel's restoration data.
 */
package unnamed;

import android.util.Log;

import io.flutter.embedding.engine.systemchannels.RestorationChannel;
import io.flutter.plugin.common.BinaryMessenger.BinaryReply;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.IncomingMethodCallHandler;

public final class RestorationChannelResult implements MethodChannel.Result {
    public final int kind;
    public final Object first;
    public final Object second;

    public RestorationChannelResult(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void error(String code, String message, Object details) {
        switch (this.kind) {
            case 0:
                ((BinaryReply) this.second).reply(((IncomingMethodCallHandler) this.first).channel.codec
                        .encodeErrorEnvelope(code, message, details));
                return;
            default: {
                Log.e("RestorationChannel", "Error " + code + " while sending restoration data to framework: " + message);
                return;
            }
        }
    }

    @Override
    public final void notImplemented() {
        switch (this.kind) {
            case 0:
                ((BinaryReply) this.second).reply(null);
                return;
            default:
                return;
        }
    }

    @Override
    public final void success(Object result) {
        switch (this.kind) {
            case 0:
                ((BinaryReply) second).reply(((IncomingMethodCallHandler) first).channel.codec
                        .encodeSuccessEnvelope(result));
                return;
            default:
                ((RestorationChannel) first).restorationData = (byte[]) second;
                return;
        }
    }
}
