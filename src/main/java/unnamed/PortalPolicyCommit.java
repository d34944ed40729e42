package unnamed;

import co.jalrizo.sessioncloud.NorveLixEngine;

import kotlin.jvm.functions.Function0;

/**
 * Commit step of a portal settings change (NorveLixEngine.applyPortalSettings hands it to
 * ByoPushManager.syncRegistrations): applies the new accounts to the engine with
 * NorveLixEngine.refreshProvisioning and returns whether the engine took them.
 */
public final class PortalPolicyCommit implements Function0 {
    public final String contextJson;
    public final String accountsJson;

    public PortalPolicyCommit(String contextJson, String accountsJson) {
        this.contextJson = contextJson;
        this.accountsJson = accountsJson;
    }

    @Override
    public Object invoke() {
        return NorveLixEngine.refreshProvisioning(contextJson, accountsJson);
    }
}
