package unnamed;

import co.jalrizo.sessioncloud.NorveLixEngine;

/**
 * Saves the remote phone book identity on the engine executor (kind 2, the only one used):
 * NorveLixEngine.savePhoneBookIdentity completes the callback with TRUE or FALSE.
 */
public final class PhoneBookIdentityTask implements Runnable {
    public final Completion callback;
    public final String apiUrl;
    public final String userId;
    public final String username;
    public final int kind;

    public PhoneBookIdentityTask(Completion callback, String apiUrl, String userId, String username, int kind) {
        this.callback = callback;
        this.apiUrl = apiUrl;
        this.userId = userId;
        this.username = username;
        this.kind = kind;
    }

    @Override
    public void run() {
        NorveLixEngine.savePhoneBookIdentity(callback, apiUrl, userId, username);
    }
}
