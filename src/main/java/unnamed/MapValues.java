package unnamed;

import java.util.Map;

/** String values read from the provisioning maps: anything that is not a String reads as "". */
public final class MapValues {
    private MapValues() {
    }

    /** A value of one provisioned SIP account (accountName, username, password, domain, ...). */
    public static String accountString(String key, Map account) {
        Object value = account.get(key);
        return value instanceof String ? (String) value : "";
    }

    /** A value of the hosted ("podium") profile (apiUrl, realtimeUrl, extensionId, ...). */
    public static String hostedString(String key, Map hosted) {
        Object value = hosted.get(key);
        return value instanceof String ? (String) value : "";
    }
}
