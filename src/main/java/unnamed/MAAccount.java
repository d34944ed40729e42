package unnamed;

/**
 * Push-relay preference values of the account database: the resolved push route, when it was
 * probed (UTC millis) and with which probe version.
 */
public final class MAAccount {
    public final String resolvedPush;
    public final long probeUtc;
    public final int probeVersion;

    public MAAccount(String resolvedPush, long probeUtc, int probeVersion) {
        this.resolvedPush = resolvedPush;
        this.probeUtc = probeUtc;
        this.probeVersion = probeVersion;
    }
}
