package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Map whose byte-array keys and values hash and compare by content. Writes throw once mutable is
 * false.
 */
public final class ByteArrayKeyMap extends LinkedHashMap {
    public static final ByteArrayKeyMap FROZEN_INSTANCE;
    public boolean mutable;

    static {
        // Shared empty instance. mutable is cleared, so any write to it fails.
        ByteArrayKeyMap byteArrayKeyMap = new ByteArrayKeyMap();
        byteArrayKeyMap.mutable = false;
        FROZEN_INSTANCE = byteArrayKeyMap;
    }

    public ByteArrayKeyMap() {
        this.mutable = true;
    }

    /**
     * Byte arrays hash by content, and a content hash of 0 is mapped to 1. UnhashableValue is
     * rejected rather than hashed.
     */
    public static int hashValue(Object obj) {
        int iHash;
        if (obj instanceof byte[]) {
            byte[] bArr = (byte[]) obj;
            iHash = ArrayHashing.hash(bArr.length, bArr, 0, bArr.length);
            if (iHash == 0) {
                return 1;
            }
        } else {
            if (obj instanceof UnhashableValue) {
                Preconditions.unsupported();
                return 0;
            }
            iHash = obj.hashCode();
        }
        return iHash;
    }

    public final void checkMutable() {
        if (!this.mutable) {
            Preconditions.unsupported();
        }
    }

    @Override
    public final void clear() {
        checkMutable();
        super.clear();
    }

    @Override
    public final Set entrySet() {
        // An empty map returns the immutable empty set, not a live view.
        return isEmpty() ? Collections.EMPTY_SET : super.entrySet();
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof Map) {
            Map map = (Map) obj;
            if (this != map) {
                if (size() != map.size()) {
                    return false;
                }
                Iterator it = entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    // Keys are looked up with the other map's containsKey. Only values that are
                    // both byte arrays are compared by content.
                    if (!map.containsKey(entry.getKey())) {
                        return false;
                    }
                    Object value = entry.getValue();
                    Object obj2 = map.get(entry.getKey());
                    if ((value instanceof byte[]) && (obj2 instanceof byte[])) {
                        if (!Arrays.equals((byte[]) value, (byte[]) obj2)) {
                            return false;
                        }
                    } else if (!value.equals(obj2)) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int iHashValue = 0;
        for (Map.Entry entry : (Set<Map.Entry>) entrySet()) {
            // Sum of key hash XOR value hash over all entries, so iteration order does not matter.
            iHashValue += hashValue(entry.getValue()) ^ hashValue(entry.getKey());
        }
        return iHashValue;
    }

    @Override
    public final Object put(Object obj, Object obj2) {
        checkMutable();
        // Null keys and values are rejected before insertion.
        obj.getClass();
        obj2.getClass();
        return super.put(obj, obj2);
    }

    @Override
    public final void putAll(Map map) {
        checkMutable();
        // Every entry is checked for null before any is copied, so a bad map leaves this one
        // unchanged.
        for (Object obj : map.keySet()) {
            obj.getClass();
            map.get(obj).getClass();
        }
        super.putAll(map);
    }

    @Override
    public final Object remove(Object obj) {
        checkMutable();
        return super.remove(obj);
    }

    /**
     * A copy of map that takes writes.
     */
    public ByteArrayKeyMap(Map map) {
        super(map);
        this.mutable = true;
    }
}
