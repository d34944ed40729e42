package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/**
 * Stand-in for io.flutter.plugin.common.BinaryMessenger (the Flutter embedding is not available):
 * only its BinaryReply.
 */
public interface BinaryMessenger {
    /** Receives the encoded reply envelope of one message, or null for "not implemented". */
    interface BinaryReply {
        void reply(ByteBuffer reply);
    }
}
