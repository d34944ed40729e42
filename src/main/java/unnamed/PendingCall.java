package unnamed;

/** Caller details of a hosted call push; expiresAt is in monotonic milliseconds. */
public final class PendingCall {
    public final String extension;
    public final String name;
    public final String number;
    public final long expiresAt;

    public PendingCall(String extension, String name, String number, long expiresAt) {
        this.extension = extension;
        this.name = name;
        this.number = number;
        this.expiresAt = expiresAt;
    }
}
