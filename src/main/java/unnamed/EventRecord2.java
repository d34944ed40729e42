package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Value record whose equals and hashCode cover every field. autoMetadata is stored by reference,
 * so changing the map that was passed in changes equality and hash.
 */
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

    /**
     * A missing key reads as "" rather than null.
     */
    public final String getMetadata(String key) {
        String value = this.autoMetadata.get(key);
        return value == null ? "" : value;
    }

    /**
     * A missing key reads as 0. A stored value that is not a decimal int throws
     * NumberFormatException.
     */
    public final int getMetadataInt(String key) {
        String value = this.autoMetadata.get(key);
        if (value == null) {
            return 0;
        }
        return Integer.valueOf(value).intValue();
    }

    /**
     * Copies the fields into a builder with a fresh metadata map, so edits to the builder leave
     * this record alone. If transportName or encodedPayload is null, it reports this and returns
     * null.
     */
    public final EventRecordBuilder toBuilder() {
        EventRecordBuilder eventRecordBuilder = new EventRecordBuilder();
        String str = this.transportName;
        if (str != null) {
            eventRecordBuilder.transportName = str;
            eventRecordBuilder.code = this.code;
            EncodedPayload encodedPayload = this.encodedPayload;
            if (encodedPayload != null) {
                eventRecordBuilder.encodedPayload = encodedPayload;
                eventRecordBuilder.eventMillis = this.eventMillis;
                eventRecordBuilder.uptimeMillis = this.uptimeMillis;
                eventRecordBuilder.autoMetadata = new HashMap<>(this.autoMetadata);
                return eventRecordBuilder;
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
            EventRecord2 eventRecord2 = (EventRecord2) obj;
            if (this.transportName.equals(eventRecord2.transportName)) {
                Integer num = this.code;
                Integer num2 = eventRecord2.code;
                if ((num == null ? num2 == null : num.equals(num2)) && this.encodedPayload.equals(eventRecord2.encodedPayload) && this.eventMillis == eventRecord2.eventMillis && this.uptimeMillis == eventRecord2.uptimeMillis && this.autoMetadata.equals(eventRecord2.autoMetadata)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Multiply-xor over each field with 1000003. Long fields are folded to int by xoring their
        // high and low halves.
        int iHashCode = (this.transportName.hashCode() ^ 1000003) * 1000003;
        Integer num = this.code;
        int iHashCode2 = (((iHashCode ^ (num == null ? 0 : num.hashCode())) * 1000003) ^ this.encodedPayload.hashCode()) * 1000003;
        long j = this.eventMillis;
        long j2 = this.uptimeMillis;
        return ((((iHashCode2 ^ ((int) (j ^ (j >>> 32)))) * 1000003) ^ ((int) (j2 ^ (j2 >>> 32)))) * 1000003) ^ this.autoMetadata.hashCode();
    }

    @Override
    public final String toString() {
        return "EventInternal{transportName=" + this.transportName + ", code=" + this.code + ", encodedPayload=" + this.encodedPayload + ", eventMillis=" + this.eventMillis + ", uptimeMillis=" + this.uptimeMillis + ", autoMetadata=" + this.autoMetadata + "}";
    }
}
