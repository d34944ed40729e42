/*
 * Holds one event's transport name, optional integer code, encoded payload, event and uptime
 * timestamps, and a string metadata map, with value equality over all six fields and a way back to
 * a builder. Metadata reads fall back to "" or 0 for absent keys.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class EventRecord2 {
    public final String transportName;
    public final Integer code;
    public final EncodedPayload encodedPayload;
    public final long eventMillis;
    public final long uptimeMillis;
    public final Map<String, String> autoMetadata;

    public EventRecord2(String transportName, Integer code, EncodedPayload encodedPayload, long eventMillis, long uptimeMillis, HashMap<String, String> autoMetadata) {
        this.transportName = transportName;
        this.code = code;
        this.encodedPayload = encodedPayload;
        this.eventMillis = eventMillis;
        this.uptimeMillis = uptimeMillis;
        this.autoMetadata = autoMetadata;
    }

    public final String getMetadata(String key) {
        String value = this.autoMetadata.get(key);
        return value == null ? "" : value;
    }

    public final int getMetadataInt(String key) {
        String value = this.autoMetadata.get(key);
        if (value == null) {
            return 0;
        }
        // A value that is present but not numeric makes Integer.valueOf throw
        // NumberFormatException.
        return Integer.valueOf(value).intValue();
    }

    public final EventRecordBuilder toBuilder() {
        EventRecordBuilder builder = new EventRecordBuilder();
        // transportName and encodedPayload must be non-null; if either is missing, a message goes
        // to Logger2.reportNull and null is returned instead of a builder.
        if (transportName != null) {
            builder.transportName = transportName;
            builder.code = this.code;
            if (encodedPayload != null) {
                builder.encodedPayload = encodedPayload;
                builder.eventMillis = this.eventMillis;
                builder.uptimeMillis = this.uptimeMillis;
                // The metadata map is copied, so changes made through the builder don't reach this
                // record.
                builder.autoMetadata = new HashMap<>(this.autoMetadata);
                return builder;
            }
            Logger2.reportNull("Null encodedPayload");
            return null;
        }
        Logger2.reportNull("Null transportName");
        return null;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof EventRecord2) {
            EventRecord2 other = (EventRecord2) obj;
            if (this.transportName.equals(other.transportName)) {
                Integer otherCode = other.code;
                // code is the only field compared null-safely; the others are dereferenced
                // directly.
                if ((code == null ? otherCode == null : code.equals(otherCode)) && this.encodedPayload.equals(other.encodedPayload) && this.eventMillis == other.eventMillis && this.uptimeMillis == other.uptimeMillis && this.autoMetadata.equals(other.autoMetadata)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Each field is XOR-ed into the running value, which is multiplied by 1000003 between
        // fields; each long is folded to an int by XOR-ing its high and low 32 bits, so equal
        // records give equal hashes.
        int hash = (this.transportName.hashCode() ^ 1000003) * 1000003;
        int hashWithPayload = (((hash ^ (code == null ? 0 : code.hashCode())) * 1000003) ^ this.encodedPayload.hashCode()) * 1000003;
        return ((((hashWithPayload ^ ((int) (eventMillis ^ (eventMillis >>> 32)))) * 1000003) ^ ((int) (uptimeMillis ^ (uptimeMillis >>> 32)))) * 1000003) ^ this.autoMetadata.hashCode();
    }

    @Override
    public final String toString() {
        return "EventInternal{transportName=" + this.transportName + ", code=" + this.code + ", encodedPayload=" + this.encodedPayload + ", eventMillis=" + this.eventMillis + ", uptimeMillis=" + this.uptimeMillis + ", autoMetadata=" + this.autoMetadata + "}";
    }
}
