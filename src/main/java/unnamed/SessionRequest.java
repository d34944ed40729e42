package unnamed;

import java.util.List;

/**
 * The BYO push configuration ByoPushManager.loadPushConfig reads from the account database: the
 * SIP profiles whose calls may come through the push relay (ProfileEntry, one per SIPAccounts
 * row) and the relay hosts the settings name, in the order they are tried.
 */
public final class SessionRequest {
    public final List profiles;
    public final List relayHosts;

    public SessionRequest(List profiles, List relayHosts) {
        this.profiles = profiles;
        this.relayHosts = relayHosts;
    }
}
