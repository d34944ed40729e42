package unnamed;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function0;

/**
 * The "open messages" notification tap. pending stays set until the UI takes it; listener, when
 * set, is told of a new tap.
 */
public final class MessageNotifications {
    public static volatile boolean pending;
    public static volatile Function0 listener;
    public static volatile MethodChannel channel;

    private MessageNotifications() {
    }
}
