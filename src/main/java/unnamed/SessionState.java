package unnamed;

/**
 * Kotlin's Unit as CredentialsCallback's purchase flow returns it. Other code returns
 * kotlin.Unit.INSTANCE.
 */
public final class SessionState {
    public static final SessionState INSTANCE = new SessionState();

    private SessionState() {
    }
}
