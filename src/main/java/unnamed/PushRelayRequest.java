package unnamed;

/** A push-relay probe result to store: MultiTask kind 0 writes its preferences into the Preferences table. */
public final class PushRelayRequest {
    public final PushRelayPreferences preferences;

    public PushRelayRequest(PushRelayPreferences preferences) {
        this.preferences = preferences;
    }
}
