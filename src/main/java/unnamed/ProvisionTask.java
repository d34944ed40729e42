package unnamed;

import java.util.List;
import java.util.Map;

import co.jalrizo.sessioncloud.NorveLixEngine;

/**
 * Runs a provisioning request (NorveLixEngine.provisionAccounts) on the engine executor and
 * completes the callback with a BoxedResult: the number of accounts, or the Failure that stopped it.
 */
public final class ProvisionTask implements Runnable {
    public final Completion callback;
    public final String policyJson;
    public final List accounts;
    public final Map podium;
    public final boolean additional;

    public ProvisionTask(Completion callback, String policyJson, List accounts, Map podium, boolean additional) {
        this.callback = callback;
        this.policyJson = policyJson;
        this.accounts = accounts;
        this.podium = podium;
        this.additional = additional;
    }

    @Override
    public void run() {
        Object outcome;
        try {
            outcome = NorveLixEngine.provisionAccounts(additional, podium, accounts, policyJson);
        } catch (Throwable failure) {
            outcome = new Failure(failure);
        }
        callback.complete(new BoxedResult(outcome));
    }
}
