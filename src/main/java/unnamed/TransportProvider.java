/*
 * Each get() asks the factory for a transport under one fixed name. Variant 0 uses json encoding
 * with SdkComponent.JSON_TRANSFORM; any other variant uses proto encoding with
 * ProtoTransforms.PROTO_TRANSFORM.
 */
package unnamed;

public final class TransportProvider implements LazyProvider {
    public final int variant;
    public final TransportSource factory;

    public TransportProvider(TransportSource factory, int variant) {
        this.variant = variant;
        this.factory = factory;
    }

    @Override
    public final Object get() {
        switch (variant) {
            case 0:
                return factory.getTransport("FIREBASE_ML_SDK", new TransportEncoding("json"), SdkComponent.JSON_TRANSFORM);
            default:
                return factory.getTransport("FIREBASE_ML_SDK", new TransportEncoding("proto"), ProtoTransforms.PROTO_TRANSFORM);
        }
    }
}
