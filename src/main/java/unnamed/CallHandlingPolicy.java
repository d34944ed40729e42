package unnamed;

/**
 * An account's provisioned call handling: the administrator's IncomingPolicy values and how the
 * dnd and autoAnswer sections are managed. The default manages nothing.
 */
public final class CallHandlingPolicy {
    public final IncomingPolicy policy;
    public final ManagedSetting dnd;
    public final ManagedSetting autoAnswer;

    public CallHandlingPolicy(IncomingPolicy policy, ManagedSetting dnd, ManagedSetting autoAnswer) {
        this.policy = policy;
        this.dnd = dnd;
        this.autoAnswer = autoAnswer;
    }

    /** Only dnd may be given; mask bit 2 set means it too takes the default. */
    public CallHandlingPolicy(ManagedSetting dnd, int mask) {
        this(new IncomingPolicy(), (mask & 2) != 0 ? SettingsConverter.toManagedSetting(null) : dnd, SettingsConverter.toManagedSetting(null));
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof CallHandlingPolicy)) {
            return false;
        }
        CallHandlingPolicy other = (CallHandlingPolicy) that;
        return policy.equals(other.policy) && dnd.equals(other.dnd) && autoAnswer.equals(other.autoAnswer);
    }

    @Override
    public int hashCode() {
        return (policy.hashCode() * 31 + dnd.hashCode()) * 31 + autoAnswer.hashCode();
    }
}
