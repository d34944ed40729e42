package unnamed;

/**
 * Stand-in for io.flutter.plugin.common.MethodChannel.Result (the Flutter embedding is not
 * available): the reply to one method call from the UI layer. Exactly one of the three is called.
 */
public interface ChannelResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
