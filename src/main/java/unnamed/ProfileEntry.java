package unnamed;

/** One push profile of the push configuration (ByoPushManager.loadPushConfig): its SIPAccounts id. */
public final class ProfileEntry {
    public final long id;

    public ProfileEntry(long id) {
        this.id = id;
    }
}
