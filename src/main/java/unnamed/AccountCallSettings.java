package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One account's call settings: the user's own values, the sections ("dnd", "autoAnswer") that
 * follow the administrator's values (a reset puts a section here, a save of own values takes it
 * out; none stored means both), and the provisioned policy.
 */
public final class AccountCallSettings {
    public final IncomingPolicy settings;
    public final Set overrides;
    public final CallHandlingPolicy policy;

    public AccountCallSettings(IncomingPolicy settings, Set overrides, CallHandlingPolicy policy) {
        this.settings = settings;
        this.overrides = overrides;
        this.policy = policy;
    }

    /** Mask bits 1 and 2 put the defaults in place of settings and overrides; policy is always the default. */
    public AccountCallSettings(IncomingPolicy settings, Set overrides, int mask) {
        this((mask & 1) != 0 ? new IncomingPolicy() : settings,
                (mask & 2) != 0 ? new LinkedHashSet(Arrays.asList("dnd", "autoAnswer")) : overrides,
                new CallHandlingPolicy(null, 7));
    }

    /** Mask bits 1, 2 and 4 keep the source's settings, overrides and policy. */
    public static AccountCallSettings copy(AccountCallSettings source, IncomingPolicy settings, Set overrides, CallHandlingPolicy policy, int mask) {
        return new AccountCallSettings((mask & 1) != 0 ? source.settings : settings,
                (mask & 2) != 0 ? source.overrides : overrides,
                (mask & 4) != 0 ? source.policy : policy);
    }

    /**
     * The policy in force: a managed section that allows no override, or that the user left to
     * the administrator, takes the administrator's values with its managed on/off state; every
     * other section keeps the user's values.
     */
    public IncomingPolicy toPolicy() {
        boolean dndManaged = policy.dnd.managed && (!policy.dnd.allowsOverride() || overrides.contains("dnd"));
        boolean answerManaged = policy.autoAnswer.managed && (!policy.autoAnswer.allowsOverride() || overrides.contains("autoAnswer"));
        IncomingPolicy dnd = dndManaged ? policy.policy : settings;
        IncomingPolicy answer = answerManaged ? policy.policy : settings;
        return new IncomingPolicy(dndManaged ? policy.dnd.enabled : settings.dndEnabled, dnd.dndUntil, dnd.dndRules,
                answerManaged ? policy.autoAnswer.enabled : settings.autoAnswer, answer.delay, answer.route, answer.requireHeadset, answer.tone);
    }

    /**
     * The policy in force as version-1 JSON, plus the revision to send back with a save, the
     * sections that follow the administrator and how each section is managed.
     */
    public JSONObject toJson(long revision) throws JSONException {
        JSONObject managed = new JSONObject()
                .put("dnd", sectionJson(policy.dnd))
                .put("autoAnswer", sectionJson(policy.autoAnswer));
        return toPolicy().toJson()
                .put("revision", revision)
                .put("overrides", new JSONArray(new ArrayList(overrides)))
                .put("callHandlingPolicy", managed);
    }

    private static JSONObject sectionJson(ManagedSetting setting) throws JSONException {
        return new JSONObject()
                .put("managed", setting.managed)
                .put("enabled", setting.enabled)
                .put("allowOverride", setting.allowsOverride());
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof AccountCallSettings)) {
            return false;
        }
        AccountCallSettings other = (AccountCallSettings) that;
        return settings.equals(other.settings) && overrides.equals(other.overrides) && policy.equals(other.policy);
    }

    @Override
    public int hashCode() {
        return (settings.hashCode() * 31 + overrides.hashCode()) * 31 + policy.hashCode();
    }
}
