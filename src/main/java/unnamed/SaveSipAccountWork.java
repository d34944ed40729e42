/*
 * Keeps the eight arguments of one SIP account save until invoke runs, then passes them to the
 * engine in one call. Nothing happens at construction, so the save takes place only when the
 * holder of this EngineWork calls invoke.
 */
package unnamed;

import co.jalrizo.sessioncloud.NorveLixEngine;

/** Saves a SIP account through NorveLixEngine.saveSipAccount; the result is the account id. */
public final class SaveSipAccountWork implements EngineWork {
    public final long profileId;
    public final String accountName;
    public final String username;
    public final String password;
    public final String domain;
    public final String transport;
    public final int sipPort;
    public final int mode;

    public SaveSipAccountWork(long profileId, String accountName, String username, String password,
            String domain, String transport, int sipPort, int mode) {
        this.profileId = profileId;
        this.accountName = accountName;
        this.username = username;
        this.password = password;
        this.domain = domain;
        this.transport = transport;
        this.sipPort = sipPort;
        this.mode = mode;
    }

    @Override
    public Object invoke() {
        // The arguments go to the engine in the constructor's order, and sipPort and mode are
        // passed exactly as given, with no range check here.
        return NorveLixEngine.saveSipAccount(profileId, accountName, username, password, domain, transport,
                sipPort, mode);
    }
}
