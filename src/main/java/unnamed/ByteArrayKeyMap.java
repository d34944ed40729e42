/*
 * A LinkedHashMap whose writes can be turned off through the public mutable flag, and whose
 * equality and hash compare byte-array values by content. clear, put, putAll and remove each call
 * checkMutable first. put and putAll also refuse null keys and values before anything is stored.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class ByteArrayKeyMap extends LinkedHashMap {
    /**
     * A shared empty map with writes turned off, so clear, put, putAll or remove on it goes to
     * Preconditions.unsupported.
     */
    public static final ByteArrayKeyMap FROZEN_INSTANCE;
    public boolean mutable;

    static {
        ByteArrayKeyMap byteArrayKeyMap = new ByteArrayKeyMap();
        byteArrayKeyMap.mutable = false;
        FROZEN_INSTANCE = byteArrayKeyMap;
    }

    public ByteArrayKeyMap() {
        this.mutable = true;
    }

    /**
     * Byte arrays hash by content over their full length, and a content hash of 0 is turned into
     * 1. An UnhashableValue goes to Preconditions.unsupported and yields 0 only if that call
     * returns. Any other object uses its own hashCode, so null throws NullPointerException.
     */
    public static int hashValue(Object obj) {
        int hash;
        if (obj instanceof byte[]) {
            byte[] bytes = (byte[]) obj;
            hash = ArrayHashing.hash(bytes.length, bytes, 0, bytes.length);
            if (hash == 0) {
                return 1;
            }
        } else {
            if (obj instanceof UnhashableValue) {
                Preconditions.unsupported();
                return 0;
            }
            hash = obj.hashCode();
        }
        return hash;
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
        // An empty map hands back the shared immutable empty set instead of its own view.
        return isEmpty() ? Collections.EMPTY_SET : super.entrySet();
    }

    /**
     * The maps are equal when sizes match and the other map holds every key here with an equal
     * value. Byte-array values on both sides are compared by content with Arrays.equals, and other
     * values with equals.
     */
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
                    if (!map.containsKey(entry.getKey())) {
                        return false;
                    }
                    Object value = entry.getValue();
                    Object otherValue = map.get(entry.getKey());
                    if ((value instanceof byte[]) && (otherValue instanceof byte[])) {
                        if (!Arrays.equals((byte[]) value, (byte[]) otherValue)) {
                            return false;
                        }
                    } else if (!value.equals(otherValue)) {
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
        int hash = 0;
        // Summing per-entry hashes makes the result independent of order, and overflow wraps. For
        // example, entries (key hash 3, value hash 5) and (1, 1) give (5^3)+(1^1)=6+0=6.
        for (Map.Entry entry : (Set<Map.Entry>) entrySet()) {
            hash += hashValue(entry.getValue()) ^ hashValue(entry.getKey());
        }
        return hash;
    }

    @Override
    public final Object put(Object key, Object value) {
        checkMutable();
        // getClass throws NullPointerException on a null key or value, before the map changes.
        key.getClass();
        value.getClass();
        return super.put(key, value);
    }

    @Override
    public final void putAll(Map map) {
        checkMutable();
        // All entries are null-checked before super.putAll, so a null anywhere leaves this map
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
