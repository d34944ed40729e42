package unnamed;

import org.json.JSONObject;

public abstract class SettingsConverter {
    /**
     * Reads one provisioned callHandlingPolicy section. No section means unmanaged. A section with
     * available false holds the feature off with no override; enabled and allowOverride default
     * to false.
     */
    public static ManagedSetting toManagedSetting(JSONObject section) {
        if (section == null) {
            return new ManagedSetting(false, false, true);
        }
        boolean available = section.optBoolean("available", true);
        return new ManagedSetting(true, available && section.optBoolean("enabled", false), available && section.optBoolean("allowOverride", false));
    }
}
