/*
 * Sends byte buffers on named channels, with or without a reply handler, and registers a request
 * handler per channel name.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
    PushMessageHandler createChannel(ContextKey contextKey);
    void send(String channel, ByteBuffer buffer);
    void sendWithReply(String channel, ByteBuffer buffer, ReplyHandler reply);
    void setHandler(String channel, RequestHandler handler);

    void setHandlerWithCleanup(String channel, RequestHandler handler, PushMessageHandler onCleanup);

}
