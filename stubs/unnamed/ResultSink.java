package unnamed;

import java.nio.ByteBuffer;

/**
 * Stand-in for io.flutter.plugin.common.BinaryMessenger.BinaryReply (the Flutter embedding is not
 * available): receives the encoded reply envelope of one message, or null for "not implemented".
 */
public interface ResultSink {
    void reply(ByteBuffer reply);
}
