package unnamed;

import java.util.Collections;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import co.jalrizo.sessioncloud.NorveLixEngine;

/**
 * Runs account work queued by NorveLixEngine.submitTask on the engine executor and completes the
 * callback with a BoxedResult (the work's value, or the Failure it threw).
 *
 * The push relay is guarded around the work: before it runs, the account's current relay
 * candidates are read from the provisioning context; after it succeeded,
 * NorveLixEngine.applyAccountState gets the account's id when the change moves its relay
 * endpoint (another domain, transport or port) or disables it, and an empty set otherwise, so the
 * registration handoff follows the change. A null domain or transport, or port 0, means "not
 * changed".
 */
public final class GuardedTask implements Runnable {
    public final Completion callback;
    public final long sipProfileId;
    public final boolean disabling;
    public final String domain;
    public final String transport;
    public final int sipPort;
    public final EngineWork work;

    public GuardedTask(Completion callback, long sipProfileId, boolean disabling, String domain, String transport,
            int sipPort, EngineWork work) {
        this.callback = callback;
        this.sipProfileId = sipProfileId;
        this.disabling = disabling;
        this.domain = domain;
        this.transport = transport;
        this.sipPort = sipPort;
        this.work = work;
    }

    @Override
    public void run() {
        Object outcome;
        try {
            boolean relayChanged = relayChanged(currentAccount());
            outcome = work.invoke();
            Set changed = relayChanged ? Collections.singleton(sipProfileId) : Collections.EMPTY_SET;
            NorveLixEngine.INSTANCE.applyAccountState(changed);
        } catch (Throwable failure) {
            outcome = new Failure(failure);
        }
        callback.complete(new BoxedResult(outcome));
    }

    /** The account's entry in the engine's provisioning context, or null when it has none. */
    private JSONObject currentAccount() throws Exception {
        if (sipProfileId <= 0L) {
            return null;
        }
        String[] context = new String[1];
        NorveLixEngine.provisioningContext(value -> context[0] = (String) value);
        if (context[0] == null) {
            return null;
        }
        JSONArray accounts = new JSONObject(context[0]).optJSONArray("accounts");
        int count = accounts != null ? accounts.length() : 0;
        for (int index = 0; index < count; index++) {
            JSONObject account = accounts.optJSONObject(index);
            if (account != null && account.optLong("profileId") == sipProfileId) {
                return account;
            }
        }
        return null;
    }

    private boolean relayChanged(JSONObject previous) throws Exception {
        if (previous == null) {
            return false;
        }
        if (disabling) {
            return true;
        }
        JSONObject next = new JSONObject(previous.toString());
        if (domain != null) {
            next.put("domain", domain);
        }
        if (transport != null) {
            next.put("transport", transport);
        }
        if (sipPort != 0) {
            next.put("sipPort", sipPort);
        }
        return !NorveLixEngine.relayCandidates(previous).equals(NorveLixEngine.relayCandidates(next));
    }
}
