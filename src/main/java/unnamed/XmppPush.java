package unnamed;

/** An XMPP message push: bare JIDs, the sender's display name, the preview text, a wake flag. */
public final class XmppPush {
    public final String recipient;
    public final String sender;
    public final String displayName;
    public final String preview;
    public final boolean wake;

    public XmppPush(String recipient, String sender, String displayName, String preview, boolean wake) {
        this.recipient = recipient;
        this.sender = sender;
        this.displayName = displayName;
        this.preview = preview;
        this.wake = wake;
    }
}
