package unnamed;

/**
 * Push-relay preference values of the account database: the resolved push route, when it was
 * probed (UTC millis) and with which probe version.
 */
public final class PushRelayPreferences {
    public final String resolvedPush;
    public final long probeUtc;
    public final int probeVersion;

    public PushRelayPreferences(String resolvedPush, long probeUtc, int probeVersion) {
        this.resolvedPush = resolvedPush;
        this.probeUtc = probeUtc;
        this.probeVersion = probeVersion;
    }
}
