/*
 * Shared Consumer2 whose fail throws the error EncoderConfig.errorFor returns for the fragment;
 * the cause argument is never used.
 */
package unnamed;

public final class UnsupportedValueAdapter implements Consumer2 {
  public static final UnsupportedValueAdapter INSTANCE = new UnsupportedValueAdapter();

  static {
    // Runs once at class initialization. ClassAdapter(1) is mapped to MarkerType, then wrapped
    // seven more times, each layer a withOrder call with orders 2 to 8 inside another MarkerType
    // mapping, and the outermost mapping is registered.
    ClassRegistry.register(
        ClassRegistry.mapping(MarkerType.class, ClassRegistry.withOrder(
            ClassRegistry.mapping(MarkerType.class, ClassRegistry.withOrder(
                ClassRegistry.mapping(MarkerType.class, ClassRegistry.withOrder(
                    ClassRegistry.mapping(MarkerType.class, ClassRegistry.withOrder(
                        ClassRegistry.mapping(MarkerType.class, ClassRegistry.withOrder(
                            ClassRegistry.mapping(MarkerType.class, ClassRegistry.withOrder(
                                ClassRegistry.mapping(MarkerType.class, ClassRegistry.withOrder(
                                    ClassRegistry.mapping(MarkerType.class, new ClassAdapter(1)),
                                    2)),
                                3)),
                            4)),
                        5)),
                    6)),
                7)),
            8)));
  }

  /**
   * Always throws, so callers never get a normal return.
   */
  @Override public final void fail(Object fragment, Object cause) {
    throw EncoderConfig.errorFor(fragment);
  }
}
