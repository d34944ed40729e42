package unnamed;

import io.flutter.plugin.common.MethodChannel;

/**
 * The "open messages" notification tap. pending stays set until the UI takes it; listener, when
 * set, is told of a new tap.
 */
public final class MessageNotifications {
    public static volatile boolean pending;
    public static volatile ServiceListener listener;
    public static volatile MethodChannel channel;

    private MessageNotifications() {
    }
}
