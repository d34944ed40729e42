/*
 * Encodes a storage snapshot by adding its storage metrics to the given encoding context under one
 * field descriptor. The descriptor's properties are built once, when the class loads, and are then
 * unmodifiable.
 */
package unnamed;

import java.io.IOException;
import java.util.HashMap;

public final class StorageMetricsEncoder implements Consumer2 {
    public static final StorageMetricsEncoder instance = new StorageMetricsEncoder();
    public static final FieldDescriptor storageMetricsDescriptor;

    static {
        HashMap properties = EncoderConfig.newPropertyMap(StorageMetrics.class, new ConstantEncoderFactory(1));

        storageMetricsDescriptor = new FieldDescriptor("storageMetrics", EncoderConfig.unmodifiableCopy(properties));
    }

    @Override
    public final void encode(Object value, Object context) throws IOException {
        // The value must be a StorageSnapshot and the context a DataEncoderContext; other types
        // throw ClassCastException.
        StorageSnapshot snapshot = (StorageSnapshot) value;
        ((DataEncoderContext) context).add(storageMetricsDescriptor, snapshot.storageMetrics);
    }
}
