/*
 * Credential option for a token request that carries a server client id, an account name and two
 * boolean settings.
 */
package unnamed;

import java.util.Collections;

public final class TokenRequest extends CredentialOptionBase {
    public final boolean forceRefresh;
    public final boolean offline;
    public final String serverClientId;
    public final String accountName;

    public TokenRequest(String serverClientId, String accountName, boolean forceRefresh, boolean offline) {
        // The same four values are turned into a bundle twice, once for each of the first two
        // base-class arguments.
        super(GoogleIdOptionData.toBundle(serverClientId, accountName, forceRefresh, offline), GoogleIdOptionData.toBundle(serverClientId, accountName, forceRefresh, offline), offline, Collections.EMPTY_SET, 500);
        this.serverClientId = serverClientId;
        this.accountName = accountName;
        this.forceRefresh = forceRefresh;
        this.offline = offline;
        // The check runs after the fields are set; throw null raises NullPointerException if fail
        // ever returns.
        if (serverClientId.length() <= 0) {
            ArgumentCheck.fail("serverClientId should not be empty");
            throw null;
        }
    }
}
