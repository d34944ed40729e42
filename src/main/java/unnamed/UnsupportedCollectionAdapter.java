/*
 * Shared Consumer2 whose fail throws the error EncoderConfig.errorFor builds for the fragment,
 * ignoring the cause. Class initialization registers three nested MarkerType mappings, wrapped
 * with orders 2 and 3, around ClassAdapter(1).
 */
package unnamed;

public final class UnsupportedCollectionAdapter implements Consumer2 {
  public static final UnsupportedCollectionAdapter INSTANCE = new UnsupportedCollectionAdapter();

  static {
    ClassRegistry.register(
        ClassRegistry.mapping(MarkerType.class, ClassRegistry.withOrder(
            ClassRegistry.mapping(MarkerType.class, ClassRegistry.withOrder(
                ClassRegistry.mapping(MarkerType.class, new ClassAdapter(1)),
                2)),
            3)));
  }

  @Override public final void fail(Object fragment, Object cause) {
    throw EncoderConfig.errorFor(fragment);
  }
}
