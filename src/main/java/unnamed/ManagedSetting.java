package unnamed;

/**
 * An administrator's hold on one call-settings section (dnd or autoAnswer). An unmanaged section
 * leaves the user's own values in force; a managed one forces enabled unless it allows override.
 */
public final class ManagedSetting {
    public final boolean managed;
    public final boolean enabled;
    public final boolean allowOverride;

    public ManagedSetting(boolean managed, boolean enabled, boolean allowOverride) {
        this.managed = managed;
        this.enabled = enabled;
        this.allowOverride = allowOverride;
    }

    public boolean allowsOverride() {
        return !managed || allowOverride;
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof ManagedSetting)) {
            return false;
        }
        ManagedSetting other = (ManagedSetting) that;
        return managed == other.managed && enabled == other.enabled && allowOverride == other.allowOverride;
    }

    @Override
    public int hashCode() {
        return (Boolean.hashCode(managed) * 31 + Boolean.hashCode(enabled)) * 31 + Boolean.hashCode(allowOverride);
    }
}
