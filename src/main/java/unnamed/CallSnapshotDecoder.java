package unnamed;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Call snapshot decoding with caller names: NorveLixEngine.callsSnapshot uses it instead of a
 * plain CallResponseParser.parseCalls while it holds names or numbers waiting for one. entries
 * maps a remote number to the display name found for it; pending holds the numbers for which
 * none has been found yet. Both are guarded by INSTANCE.
 */
public final class CallSnapshotDecoder {
    public static final CallSnapshotDecoder INSTANCE = new CallSnapshotDecoder();
    public static final Map entries = new LinkedHashMap();
    public static final Collection pending = new LinkedHashSet();

    private CallSnapshotDecoder() {
    }

    /**
     * Parses the calls JSON like CallResponseParser.parseCalls and adds "displayName" to each call
     * whose remote number has a name: from entries, else from the "contacts" of uiSnapshot (when
     * given; a contact has "name" and "number" or "numbers"), which is then remembered. Numbers
     * without a name go to pending. Returns the list of call maps, or a Failure.
     */
    public static Object decode(String calls, String uiSnapshot) {
        try {
            JSONArray contacts = uiSnapshot != null ? new JSONObject(uiSnapshot).optJSONArray("contacts") : null;
            return CallResponseParser.parseCalls(calls, (call, attributes) -> {
                String number = String.valueOf(attributes.get("remoteNumber"));
                Object name;
                synchronized (INSTANCE) {
                    name = entries.get(number);
                    if (name == null && contacts != null) {
                        name = findName(contacts, number);
                        if (name != null) {
                            entries.put(number, name);
                        }
                    }
                    if (name == null) {
                        pending.add(number);
                    } else {
                        pending.remove(number);
                    }
                }
                if (name == null) {
                    return attributes;
                }
                Map named = new LinkedHashMap(attributes);
                named.put("displayName", name);
                return named;
            });
        } catch (Throwable failure) {
            return new Failure(failure);
        }
    }

    private static String findName(JSONArray contacts, String number) {
        String wanted = PhoneNumbers.normalize(number);
        if (wanted.length() == 0) {
            return null;
        }
        for (int index = 0; index < contacts.length(); index++) {
            JSONObject contact = contacts.optJSONObject(index);
            if (contact == null || contact.optString("name").length() == 0) {
                continue;
            }
            JSONArray numbers = contact.optJSONArray("numbers");
            if (PhoneNumbers.normalize(contact.optString("number")).equals(wanted)) {
                return contact.optString("name");
            }
            for (int i = 0; numbers != null && i < numbers.length(); i++) {
                if (PhoneNumbers.normalize(numbers.optString(i)).equals(wanted)) {
                    return contact.optString("name");
                }
            }
        }
        return null;
    }
}
