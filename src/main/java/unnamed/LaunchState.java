package unnamed;

/** Whether the launch intent has been handled; a reset starts over from false. */
public final class LaunchState {
    public static volatile boolean handled;

    private LaunchState() {
    }
}
