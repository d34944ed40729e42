package unnamed;

/** Kotlin's Unit: the single value a callback returns when it has nothing to return. */
public final class SessionState {
    public static final SessionState INSTANCE = new SessionState();

    private SessionState() {
    }
}
