package unnamed;

/**
 * Push status of one SIP profile, as ByoPushManager.getHostedStatus reads it from the account
 * database. Only an ENABLED profile may be woken through the push relay. DISABLED and REMOVED
 * profiles still have a relay registration to clean up; a HOSTED profile is served by its hosted
 * account, never by the relay; UNAVAILABLE means the account storage could not be read yet.
 */
public enum HostedStatus {
    ENABLED,
    DISABLED,
    REMOVED,
    HOSTED,
    UNAVAILABLE
}
