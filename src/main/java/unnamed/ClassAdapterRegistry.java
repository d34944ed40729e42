/*
 * Keeps per-class adapters in two maps: serializers registered by callers and built-in
 * deserializers for String, Boolean and Date.
 */
package unnamed;

import java.util.Date;
import java.util.HashMap;

public final class ClassAdapterRegistry implements TypeAdapterFactory {
    public static final ObjectAdapter objectAdapter = new ObjectAdapter(0);
    public static final PrimitiveAdapter stringAdapter = new PrimitiveAdapter(0);
    public static final PrimitiveAdapter booleanAdapter = new PrimitiveAdapter(1);
    public static final DateAdapter dateAdapter = new DateAdapter();
    public final ObjectAdapter defaultAdapter;
    public final HashMap serializers;
    public final HashMap deserializers;
    public boolean nullsAllowed;

    /**
     * Each class sits in at most one map, so every built-in deserializer put is paired with
     * removing a serializer for that class.
     */
    public ClassAdapterRegistry() {
        HashMap<Class<?>, Consumer2> serializers = new HashMap<>();
        this.serializers = serializers;
        HashMap<Class<?>, Object> deserializers = new HashMap<>();
        this.deserializers = deserializers;
        this.defaultAdapter = objectAdapter;
        this.nullsAllowed = false;
        deserializers.put(String.class, stringAdapter);
        serializers.remove(String.class);
        deserializers.put(Boolean.class, booleanAdapter);
        serializers.remove(Boolean.class);
        deserializers.put(Date.class, dateAdapter);
        serializers.remove(Date.class);
    }

    /**
     * Registering a serializer drops any deserializer for the same class, so the newest
     * registration wins. Returns this, so calls can be chained.
     */
    @Override
    public final TypeAdapterFactory registerTypeAdapter(Class cls, Consumer2 consumer2) {
        this.serializers.put(cls, consumer2);
        this.deserializers.remove(cls);
        return this;
    }
}
